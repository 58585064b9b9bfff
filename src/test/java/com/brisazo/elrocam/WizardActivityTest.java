/*
 * Robolectric tests of the add-camera wizard and its password-change view. Every route for getting
 * a camera's DID into the wizard is covered: typed, LAN search list, QR scan, smart config and
 * AP-mode Wi-Fi setup. For the first four, saveAndCheck then names the camera and stores it,
 * checking the success box, the last database row and the last entry in the app's list. Child
 * screens are started by the wizard, and returnTo passes their result back by hand, because
 * Robolectric does not. Simulated cameras and the stub server record show what each flow sent. The
 * last tests cover password rules and the wizard's back stack.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.whiftec.util.DatabaseHelper;
import com.whiftec.wftl.SearchInfo;
import com.whiftec.wftl.SimCameras;
import com.whiftec.wftl.WLANInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static com.brisazo.elrocam.WizardActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WizardActivityTest extends AppTest {
    /** Row id's text: the EditText of an EditTextView, or the value of a label row (child 1 both). */
    private static TextView field(Activity a, int id) {
        // Both kinds of row keep the text view as child 1, so one cast serves input and label
        // rows.
        return (TextView) ((ViewGroup) a.findViewById(id)).getChildAt(1);
    }

    private static void apply(Activity a) {
        a.findViewById(R.id.apply).performClick();
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hands the finished child's result to the activity that started it. */
    private static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The wizard as main's add button opens it. */
    private static WizardActivity wizard() {
        return start(WizardActivity.class, new Intent().putExtra("focused", -1).putExtra("view", 0));
    }

    /** Names the camera shown in the view, gives its password, saves: success box, DB row, list entry. */
    private static void saveAndCheck(WizardActivity w, String did, String name, String pwd) {
        // The last row and the last list entry are read, so this relies on a new camera being
        // appended after any saved earlier.
        assertEquals(did, field(w, VIEW_CTLID_DID).getText().toString());
        field(w, VIEW_CTLID_NAME).setText(name);
        field(w, VIEW_CTLID_PWD).setText(pwd);
        apply(w);
        assertEquals(str(R.string.add_camera_success), message(dialog()));
        List<ContentValues> rows = DatabaseHelper.query(app(), "TabCameras");
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals(Arrays.asList(did, pwd, name), Arrays.asList(row.getAsString("cam_did"), row.getAsString("cam_pwd"), row.getAsString("cam_name")));
        List<JCamera> list = app().GetCameraList();
        assertEquals(did, list.get(list.size() - 1).getDID());
    }

    /** Feeds the scanner's camera a 640x480 NV21 frame whose Y plane holds a QR code of text. */
    private static void scanQr(ScanActivity s, String text) throws Exception {
        // A 640x480 NV21 frame is 640*480*3/2 = 460800 bytes. The first 307200 bytes are the Y
        // plane, filled white here, and dark modules are written as 0.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                if (m.get(x, y))
                    frame[(y + 40) * 640 + x + 120] = 0;
        // The scanner's camera object is read through reflection so its preview callback can be
        // fired with the frame.
        Camera camera = ReflectionHelpers.getField(s, "mCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    private static int position(ListView list, String did) {
        for (int i = 0; i < list.getCount(); i++)
            if (((SearchInfo) list.getItemAtPosition(i)).getDID().equals(did))
                return i;
        // A DID missing from the list fails the test with the DID named in the message.
        throw new AssertionError(did + " not listed");
    }

    @Test
    public void addTypedCamera() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btn_add).performClick();
        WizardActivity w = next(main, WizardActivity.class);
        w.findViewById(VIEW_CTLID_INPUT).performClick();
        field(w, VIEW_CTLID_DID).setText(HALLWAY);
        saveAndCheck(w, HALLWAY, "Hallway", "hall4321");
        // Main's list already counts the new camera before the success box is confirmed.
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
        // Confirming finishes the wizard with RESULT_OK and the new DID in the "did" extra.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
        assertEquals(HALLWAY, shadowOf(w).getResultIntent().getStringExtra("did"));
        returnTo(main, w);
    }

    @Test
    public void typedCameraNeedsDidPasswordAndName() {
        WizardActivity w = wizard();
        w.findViewById(VIEW_CTLID_INPUT).performClick();
        // Apply checks the DID first, then the password, then the name, each with its own toast,
        // and stores nothing until all three are given.
        apply(w);
        assertEquals(str(R.string.invalid_camera_info), toast());
        field(w, VIEW_CTLID_DID).setText(HALLWAY);
        apply(w);
        assertEquals(str(R.string.password_cantbenull), toast());
        field(w, VIEW_CTLID_PWD).setText("hall4321");
        apply(w);
        assertEquals(str(R.string.name_cantbenull), toast());
        assertTrue(DatabaseHelper.query(app(), "TabCameras").isEmpty());
    }

    @Test
    public void addCameraFoundOnLan() {
        saveCamera(GARDEN, "garden2024", "Garden");
        app().LoadCameraListIfNecessary();
        WizardActivity w = wizard();
        w.findViewById(VIEW_CTLID_LANSEARCH).performClick();
        DevListActivity d = next(w, DevListActivity.class);
        // 3100 ms of looper time lets the first search finish before the list is read.
        idle(3100);
        ListView list = d.findViewById(R.id.strlist);
        // searching again clears the old hits from the list at once
        d.findViewById(R.id.btn_right).performClick();
        // Searching again clears the list at once, and idle(100) then refills it.
        assertEquals(0, list.getCount());
        idle(100);
        // Rows are looked up by DID because the list order is not fixed.
        int garden = position(list, GARDEN), garage = position(list, GARAGE);
        TextView gardenRow = list.getAdapter().getView(garden, null, list).findViewById(R.id.text_label);
        // Garden is already saved, so its row is drawn in the disabled colour, and tapping it
        // gives a camera_exist toast while the screen stays open.
        assertEquals(d.getResources().getColor(R.color.text_disabled), gardenRow.getCurrentTextColor());
        list.performItemClick(null, garden, garden);
        assertEquals(str(R.string.camera_exist), toast());
        assertFalse(d.isFinishing());
        // Picking Garage finishes the list, and the wizard then shows Garage's DID.
        list.performItemClick(null, garage, garage);
        returnTo(w, d);
        saveAndCheck(w, GARAGE, "Garage", "garage77");
    }

    @Test
    public void addCameraFromQrCode() throws Exception {
        WizardActivity w = wizard();
        w.findViewById(VIEW_CTLID_QRSCAN).performClick();
        ScanActivity s = next(w, ScanActivity.class);
        // A code holding the DID plus a suffix is refused with invalid_camera_info once the result
        // is back; a fresh scanner then reads the bare DID.
        scanQr(s, NURSERY + "-0123456789ABCDEF");
        returnTo(w, s);
        assertEquals(str(R.string.invalid_camera_info), toast());
        w.findViewById(VIEW_CTLID_QRSCAN).performClick();
        s = next(w, ScanActivity.class);
        scanQr(s, NURSERY);
        returnTo(w, s);
        saveAndCheck(w, NURSERY, "Nursery", "nursery1");
    }

    /** Connects the phone to Wi-Fi ssid, opens the wizard's smart config view and starts it with key. */
    private static WizardActivity startSmartConfig(String ssid, String key) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadowed WifiManager reports ssid as the phone's network, and the smart config view
        // fills it in.
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        WizardActivity w = wizard();
        w.findViewById(VIEW_CTLID_SMARTCFG).performClick();
        assertEquals(ssid, field(w, VIEW_CTLID_WIFIAPNAME).getText().toString());
        field(w, VIEW_CTLID_WIFIAPPWD).setText(key);
        apply(w);
        return w;
    }

    @Test
    public void addCameraBySmartConfig() {
        WizardActivity w = startSmartConfig("HomeNet", "homepass1");
        // After 3000 ms of looper time the simulated Nursery camera holds the network and key sent
        // by smart config.
        idle(3000);
        SimCameras.Camera c = SimCameras.camera(NURSERY);
        assertEquals(Arrays.asList("HomeNet", "homepass1"), Arrays.asList(c.network, c.networkKey));
        saveAndCheck(w, NURSERY, "Nursery", "nursery1");
    }

    @Test
    public void smartConfigFindingNothingSaysSo() {
        // With Nursery not answering smart config, after 60000 ms a no_camera_found toast appears
        // and the key view is still shown.
        SimCameras.camera(NURSERY).smartconfig = false;
        WizardActivity w = startSmartConfig("HomeNet", "homepass1");
        idle(60000);
        assertEquals(str(R.string.no_camera_found), toast());
        assertNotNull(w.findViewById(VIEW_CTLID_WIFIAPPWD));
    }

    @Test
    public void setUpCameraWifiInApMode() throws Exception {
        WizardActivity w = wizard();
        // AP mode is chosen through the menu, and apply opens the list of the setup camera's APs.
        w.onMenuItemSelected(VIEW_CTLID_APMODE);
        apply(w);
        ApListActivity a = next(w, ApListActivity.class);
        ListView list = a.findViewById(R.id.strlist);
        waitFor(() -> list.getCount() == 3, 10000);
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            ssids.add(((WLANInfo) list.getItemAtPosition(i)).GetSSID());
        assertEquals(Arrays.asList("HomeNet", "GuestOpen", "Neighbour"), ssids);
        list.performItemClick(null, 0, 0);
        ((TextView) dialog().findViewById(R.id.edittextpwd)).setText("home 2025&x+y");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing, 10000);
        Map<String, String> set = StubServer.received("/api.cgi", "set_wifi").get(0);
        assertEquals(Arrays.asList("HomeNet", "4", "home 2025&x+y"), Arrays.asList(set.get("ssid"), set.get("security_mode"), set.get("wpa_key")));
        assertTrue(SimCameras.setupCamera().online);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        returnTo(w, a);
        // Once the result is back, the wizard shows its wait-green hint view.
        assertNotNull(w.findViewById(VIEW_CTLID_HINTOFWAITGREEN));
    }

    @Test
    public void changeDefaultPasswordFromLiveView() throws Exception {
        long id = saveCamera(OFFICE, "000000", "Office");
        app().LoadCameraListIfNecessary();
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("focused", 0)).setup();
        // For a camera still on 000000, the live screen finishes by itself and starts the wizard,
        // which is taken from it here.
        waitFor(() -> live.get().isFinishing(), 10000);
        live.pause();
        WizardActivity w = next(live.get(), WizardActivity.class);
        live.stop().destroy();
        field(w, VIEW_CTLID_NEWPWD).setText("office2024");
        field(w, VIEW_CTLID_CONFIRM).setText("office2024");
        // changed meanwhile on the camera, so the camera refuses the old one: nothing is stored
        SimCameras.camera(OFFICE).password = "elsewhere1";
        apply(w);
        waitFor(() -> message(dialog()).equals(str(R.string.failed_change_pwd)), 10000);
        // The failed change leaves both the stored row and the in-memory camera on the old
        // password.
        assertEquals("000000", DatabaseHelper.query(app(), "TabCameras").get(0).getAsString("cam_pwd"));
        assertEquals("000000", app().GetCamera(0).getPassword());
        ok();
        // Restoring the camera's password lets the second apply succeed, and the same _id row is
        // updated in place.
        SimCameras.camera(OFFICE).password = "000000";
        apply(w);
        waitFor(() -> message(dialog()).equals(str(R.string.modify_camera_success)), 10000);
        assertEquals("office2024", SimCameras.camera(OFFICE).password);
        ContentValues row = DatabaseHelper.query(app(), "TabCameras").get(0);
        assertEquals(id, (long) row.getAsLong("_id"));
        assertEquals("office2024", row.getAsString("cam_pwd"));
    }

    @Test
    public void newPasswordRules() {
        saveCamera(OFFICE, "000000", "Office");
        app().LoadCameraListIfNecessary();
        WizardActivity w = start(WizardActivity.class, new Intent().putExtra("focused", 0).putExtra("view", WIZARD_VIEW_TYPE_CHANGEPWD));
        // The security hint box is shown as soon as the view opens.
        assertEquals(str(R.string.make_pwd_security), message(dialog()));
        String[][] cases = { { "000000", "000000" }, { "abcdefgh", "abcdefgh" }, { "office2024", "office2025" } };
        // Each case maps to the box at the same index: reuse of the default, letters only, and a
        // confirmation that differs.
        int[] boxes = { R.string.cannotbedefpwd, R.string.make_pwd_security, R.string.invalid_pwd };
        for (int i = 0; i < cases.length; i++) {
            field(w, VIEW_CTLID_NEWPWD).setText(cases[i][0]);
            field(w, VIEW_CTLID_CONFIRM).setText(cases[i][1]);
            apply(w);
            assertEquals(cases[i][0], str(boxes[i]), message(dialog()));
        }
        // These cases show that checkPassword accepts 8 to 16 characters mixing letters and
        // digits, and rejects digits only, letters only, an underscore, 7 characters and 17
        // characters.
        for (String ok : new String[] { "abc12345", "A1b2C3d4E5f6G7h8" })
            assertTrue(ok, w.checkPassword(ok));
        for (String bad : new String[] { "12345678", "abcdefgh", "abc_1234", "abc1234", "A1b2C3d4E5f6G7h8i" })
            assertFalse(bad, w.checkPassword(bad));
    }

    @Test
    public void backWalksTheViewStack() {
        WizardActivity w = wizard();
        w.findViewById(VIEW_CTLID_SMARTCFG).performClick();
        // The key view is switched to directly, with false as the second argument.
        w.switchView(WIZARD_VIEW_TYPE_ENTERWIFIPWD, false);
        w.onBackPressed();
        // One back press from there lands on the view holding the LAN search control, and a second
        // finishes the wizard.
        assertNotNull(w.findViewById(VIEW_CTLID_LANSEARCH));
        assertFalse(w.isFinishing());
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }
}
