/*
 * Robolectric tests of the main camera list screen. Each test saves cameras into the TabCameras
 * table before starting MainActivity, so the list is built from those rows. It then drives the
 * screen through its row menu, the scan menu, swipe refresh, back presses, the exit popup and a
 * background stop. The results are checked in four places: the adapter's rows, the database, the
 * app's camera list and the simulated camera sessions. Push registration is checked through the
 * /apns.php requests the stub server records. The binds, row, contextItem, update and fcmClients
 * helpers read that shared state for the tests.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.whiftec.util.DatabaseHelper;
import com.whiftec.util.Util;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SimCameras;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * One day in milliseconds, used to backdate the stored registration time by 6 and 8 days.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void startShowsSavedCamerasAndRegisters() throws Exception {
        // Cameras must be in the database before start, since the activity loads them on launch;
        // every test here keeps that order.
        saveCamera(GARDEN, "garden2024", "Garden");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(str(R.string.activity_name), ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        // Registration runs off the main thread, so the test polls the stub server's record for up
        // to 10000 ms before counting.
        waitFor(() -> StubServer.received("/apns.php", "reg_bind").size() >= 2, 10000);
        assertEquals(2, StubServer.received("/apns.php", "reg_client").size());
        // the P2P user listens with this install's own password, not one every install shares
        String key = Util.getSharedString(app(), JCameraApp.getPushAppID(2) + "_regid");
        assertFalse(key.isEmpty());
        assertEquals(-1, JniIntf.native_listen(key, "123456"));
    }

    /** The reg_bind requests of this test's app (its P2P key as token). */
    static List<Map<String, String>> binds() {
        // The token is this install's stored P2P key, and requests carrying any other token are
        // dropped from the list.
        String token = Util.getSharedString(app(), JCameraApp.getPushAppID(2) + "_regid");
        List<Map<String, String>> list = StubServer.received("/apns.php", "reg_bind");
        list.removeIf(r -> !token.equals(r.get("token")));
        return list;
    }

    /** A text view of row i as the list's adapter draws it. */
    static String row(MainActivity main, int i, int id) {
        ListView list = main.findViewById(R.id.list_view);
        // Passing a null convert view makes the adapter build a fresh row, so the text reflects
        // the adapter's data at the moment of the call.
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
    }

    /** Clicks row i's edit button and picks item of the context menu. */
    static void contextItem(MainActivity main, int i, int item) {
        ListView list = main.findViewById(R.id.list_view);
        // The edit button opens a dialog of row actions; in these tests item 1 leads to the wizard
        // and item 2 to a delete confirmation.
        list.getAdapter().getView(i, null, list).findViewById(R.id.btn_edit).performClick();
        shadowOf(dialog()).clickOnItem(item);
    }

    @Test
    public void modifyCameraUpdatesRowAndList() {
        saveCamera(GARDEN, "garden2024", "Garden");
        long id = saveCamera(HALLWAY, "hall4321", "Hallway");
        MainActivity main = start(MainActivity.class, null);
        // Row 1 is Hallway, the second saved camera, whose id the final loop compares against.
        contextItem(main, 1, 1);
        WizardActivity wiz = next(main, WizardActivity.class);
        ((EditText) ((ViewGroup) wiz.findViewById(WizardActivity.VIEW_CTLID_NAME)).getChildAt(1)).setText("Stairs");
        wiz.findViewById(R.id.apply).performClick();
        ok();
        assertTrue(wiz.isFinishing());
        // Robolectric does not deliver an activity result by itself, so the wizard's code and
        // intent are handed to main here; only then does row 1 show the new name.
        shadowOf(main).receiveResult(wiz.getIntent(), shadowOf(wiz).getResultCode(), shadowOf(wiz).getResultIntent());
        assertEquals("Stairs", row(main, 1, R.id.cam_name));
        for (ContentValues v : DatabaseHelper.query(app(), "TabCameras"))
            assertEquals(v.getAsLong("_id") == id ? "Stairs" : "Garden", v.getAsString("cam_name"));
    }

    @Test
    public void scannedListedCameraUpdatesItsRow() {
        long id = saveCamera(GARDEN, "garden2024", "Garden");
        MainActivity main = start(MainActivity.class, null);
        main.onMenuItemSelected(MainActivity.MENU_ID_SCAN);
        // The faked scanner result carries Garden's DID, a camera already in the list, so the
        // dialog that follows edits that entry.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("qrcode", GARDEN));
        ((EditText) dialog().findViewById(R.id.editTextName)).setText("Lawn");
        ((EditText) dialog().findViewById(R.id.editTextpwd)).setText("garden2025");
        ok();
        assertEquals(str(R.string.add_camera_success), toast());
        // The edit replaces the existing entry instead of adding one: one camera, and one row with
        // the old _id, the new name and the new password.
        assertEquals(1, app().GetCameraList().size());
        List<ContentValues> rows = DatabaseHelper.query(app(), "TabCameras");
        assertEquals(1, rows.size());
        assertEquals(id, (long) rows.get(0).getAsLong("_id"));
        assertEquals("Lawn", rows.get(0).getAsString("cam_name"));
        assertEquals("garden2025", rows.get(0).getAsString("cam_pwd"));
    }

    @Test
    public void deleteCameraClosesSessionAndRebinds() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        MainActivity main = start(MainActivity.class, null);
        JCamera cam = app().GetCamera(0);
        // Waiting for both a session and a first bind lets the test see the session close and a
        // later bind for the remaining camera.
        waitFor(() -> cam.getSessionId() >= 0 && !binds().isEmpty(), 10000);
        int sid = cam.getSessionId();
        // Menu item 2 on row 0 deletes Garden, and ok() confirms the question.
        contextItem(main, 0, 2);
        ok();
        assertNull(SimCameras.session(sid));
        assertEquals(str(R.string.del_camera_success), toast());
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
        assertEquals("Hallway", row(main, 0, R.id.cam_name));
        List<ContentValues> rows = DatabaseHelper.query(app(), "TabCameras");
        assertEquals(1, rows.size());
        assertEquals(HALLWAY, rows.get(0).getAsString("cam_did"));
        // A new bind must follow the delete, listing the remaining Hallway DID.
        waitFor(() -> binds().stream().anyMatch(r -> HALLWAY.equals(r.get("did"))), 10000);
    }

    @Test
    public void swipeRefreshShowsEachCameraState() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        // The simulated Hallway camera refuses this password, giving state 4 and the wrong
        // password text, while Nursery ends in state 2 and shows offline.
        saveCamera(HALLWAY, "wrong123", "Hallway");
        saveCamera(NURSERY, "nursery1", "Nursery");
        MainActivity main = start(MainActivity.class, null);
        main.onRefresh();
        // The refresh spinner turns on and row 0 reads connecting at once, before any session
        // result arrives.
        assertTrue(((SwipeRefreshLayout) main.findViewById(R.id.layout_swipe_refresh)).isRefreshing());
        assertEquals(str(R.string.connting2yourcamera), row(main, 0, R.id.cam_state));
        List<JCamera> cams = app().GetCameraList();
        waitFor(() -> cams.get(0).getState() == 3 && cams.get(1).getState() == 4 && cams.get(2).getState() == 2, 10000);
        assertEquals(str(R.string.connected), row(main, 0, R.id.cam_state));
        assertEquals(str(R.string.wrong_password), row(main, 1, R.id.cam_state));
        assertEquals(str(R.string.cam_state_offline), row(main, 2, R.id.cam_state));
    }

    @Test
    public void backTwiceExitsAllScreens() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> app().GetCamera(0).getSessionId() >= 0, 10000);
        int sid = app().GetCamera(0).getSessionId();
        // btn_right opens the about screen over main, and the second back press must finish that
        // screen as well.
        main.findViewById(R.id.btn_right).performClick();
        PrefrenceActivity about = next(main, PrefrenceActivity.class);
        // The first back press only warns with a toast; the second finishes main and the about
        // screen and closes the camera's session.
        main.onBackPressed();
        assertEquals(str(R.string.warningexit2), toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing() && about.isFinishing());
        assertNull(SimCameras.session(sid));
    }

    @Test
    public void exitDialogExits() {
        MainActivity main = start(MainActivity.class, null);
        // The popup is shown at offset 180, 120; its exit button asks for confirmation in a
        // dialog, and ok() accepts it.
        main.showPopupMenu(main.findViewById(R.id.btn_right), 180, 120);
        main.popupMenu.getContentView().findViewById(R.id.btn_exit).performClick();
        assertEquals(str(R.string.warningexit), shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(main.isFinishing());
    }

    @Test
    @Config(instrumentedPackages = "com.brisazo.uicontrols")  // BaseActivity's System.currentTimeMillis follows the looper clock
    public void twoMinutesInBackgroundExits() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        waitFor(() -> app().GetCamera(0).getSessionId() >= 0, 10000);
        int sid = app().GetCamera(0).getSessionId();
        // The shadowed ActivityManager is given an empty process list. Stopping the activity then
        // closes the session at once, and after 120000 ms of looper time main finishes.
        shadowOf(main.getSystemService(ActivityManager.class)).setProcesses(new ArrayList<>());
        c.pause().stop();
        assertNull(SimCameras.session(sid));
        idle(120000);
        waitFor(main::isFinishing, 10000);
    }

    @Test
    public void updateCameraStateMapsSessionChecks() {
        saveCamera(GARDEN, "garden2024", "Garden");
        saveCamera(HALLWAY, "wrong123", "Hallway");
        saveCamera(NURSERY, "nursery1", "Nursery");
        saveCamera(OFFICE, "000000", "Office");
        MainActivity main = start(MainActivity.class, null);
        // The periodic timer is stopped so that only the explicit update calls below change
        // states; idle(100) runs what is already queued.
        main.stopTimer();
        idle(100);
        List<JCamera> cams = app().GetCameraList();
        int[] sids = new int[4];
        for (int i = 0; i < 3; i++)
            sids[i] = JniIntf.native_open_session(cams.get(i).getDID(), cams.get(i).getPassword());
        idle(100);
        // session 3 stays connecting: its notifications are not handled yet
        sids[3] = JniIntf.native_open_session(OFFICE, "000000");
        // checks give 1, -2, -1, 0
        assertArrayEquals(new int[]{3, 4, 2, 1}, update(main, false, false, sids, 1, 1, 1, 1));
        // With session -1 the fourth camera drops to state 0, and the other three keep 3, 4 and 2.
        assertArrayEquals(new int[]{3, 4, 2, 0}, update(main, false, false, new int[]{sids[0], sids[1], sids[2], -1}, 3, 4, 2, 1));
        // A second call with nothing changed returns false; update asserts true for every other
        // call.
        assertFalse(main.updateCameraState(false, false));
        // With auto set, starting states of 1 or of 3 both give 3, 4, 2, 1, the same result as the
        // first call.
        assertArrayEquals(new int[]{3, 4, 2, 1}, update(main, false, true, sids, 1, 1, 1, 1));
        assertArrayEquals(new int[]{3, 4, 2, 1}, update(main, false, true, sids, 3, 3, 3, 3));
        // Camera 0, set to 2, stays 2, and the still-connecting camera 3 stays 2, while camera 2
        // without a session falls to 0.
        assertArrayEquals(new int[]{2, 4, 0, 2}, update(main, false, true, new int[]{sids[0], sids[1], -1, sids[3]}, 2, 4, 3, 2));
        // With force set, cameras 1 to 3 end in state 1 and have sessions again: camera 1 gets a
        // different id and camera 2 gets one of at least 0. Camera 0 stays 3.
        assertArrayEquals(new int[]{3, 1, 1, 1}, update(main, true, false, new int[]{sids[0], sids[1], -1, sids[3]}, 0, 0, 0, 0));
        assertNotEquals(sids[1], cams.get(1).getSessionId());
        assertTrue(cams.get(2).getSessionId() >= 0);
    }

    /** Sets each camera's session and state, runs updateCameraState and returns the states. */
    static int[] update(MainActivity main, boolean force, boolean auto, int[] sids, int... states) {
        List<JCamera> cams = app().GetCameraList();
        // states.length sets how many cameras are changed; sids must be at least that long.
        for (int i = 0; i < states.length; i++) {
            cams.get(i).setSessionId(sids[i]);
            cams.get(i).setState(states[i]);
        }
        // A false return fails the test here, before any state is read back.
        assertTrue(main.updateCameraState(force, auto));
        int[] out = new int[states.length];
        for (int i = 0; i < states.length; i++)
            out[i] = cams.get(i).getState();
        return out;
    }

    @Test
    public void clientIsRegisteredAgainAfterSevenDays() throws Exception {
        String key = JCameraApp.getPushAppID(1) + "_regtime";
        MainActivity main = start(MainActivity.class, null);
        // The stored registration time for push id 1 becomes non-zero once the first registration
        // is done, and the test waits for that point.
        waitFor(() -> Util.getSharedLong(app(), key) != 0, 10000);
        // Backdated by six days, registerFCM sends no new reg_client; idle(10) runs anything it
        // queued.
        Util.setSharedLong(app(), key, Util.getSystemTick() - 6 * DAY);
        main.registerFCM();
        idle(10);
        // Backdated by eight days, past the seven-day limit, registerFCM sends a second reg_client
        // for the same app id.
        Util.setSharedLong(app(), key, Util.getSystemTick() - 8 * DAY);
        main.registerFCM();
        waitFor(() -> fcmClients() >= 2, 10000);
        // This real-time pause lets a stray extra request arrive, so that the exact count of 2
        // rules out a duplicate.
        Thread.sleep(300);
        assertEquals(2, fcmClients());
    }

    static int fcmClients() {
        int n = 0;
        // Only reg_client requests whose appid is push id 1 are counted, so registrations for push
        // id 2 do not add to n.
        for (Map<String, String> r : StubServer.received("/apns.php", "reg_client"))
            if (JCameraApp.getPushAppID(1).equals(r.get("appid")))
                n++;
        return n;
    }

    @Test
    public void bindingSkipsEmptyDidsAndEncodesAliases() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden & Yard");
        // The camera with an empty DID stays in the app list at index 1 but is left out of the
        // bind. Each of did, alias and dev_keys holds only cameras 0 and 2, in list order.
        saveCamera("", "nothing1", "Ghost");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        start(MainActivity.class, null);
        waitFor(() -> !binds().isEmpty(), 10000);
        Map<String, String> r = binds().get(0);
        List<JCamera> cams = app().GetCameraList();
        assertEquals(GARDEN + "," + HALLWAY, r.get("did"));
        // The ampersand arrives inside the parsed alias value, so it was not read as a separator
        // between request parameters.
        assertEquals("Garden & Yard,Hallway", r.get("alias"));
        assertEquals(cams.get(0).getSha1Key() + "," + cams.get(2).getSha1Key(), r.get("dev_keys"));
    }
}
