/*
 * Robolectric tests of the per-camera settings screens, all working against the simulated Garden
 * camera. hub() saves Garden and opens the settings hub at position 0, and the screens reached
 * from the hub load Wi-Fi APs and light timers from the simulated camera. Tests then check what
 * was written back to it. Row and dialog helpers read adapter rows, fill key boxes and time
 * pickers, and pass child results back by hand, because Robolectric does not. The tests also cover
 * timer text formatting, select-mode deletion, the about screen and the event date selector.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.whiftec.wftl.LightTimer;
import com.whiftec.wftl.SimCameras;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.brisazo.elrocam.PrefrenceActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings screens: camera Wi-Fi, light timers, settings hub, about and event selector. */
public class SettingsTest extends AppTest {
    @Test
    public void wifiListedAndSetWithKey() throws Exception {
        WLANListActivity wlan = next(click(hub(), VIEW_CTLID_WLAN), WLANListActivity.class);
        ListView list = wlan.findViewById(R.id.strlist);
        // The AP list fills asynchronously from the simulated camera, so the test polls until all
        // four rows are present.
        waitFor(() -> list.getAdapter().getCount() == 4, 5000);
        assertEquals("HomeNet", text(list, 0, R.id.text_label));
        // Row 2 is the Neighbour AP; pickAp returns the security text its key dialog shows.
        assertEquals("WPA-PSK AES", pickAp(list, 2, "n3ighb0ur"));
        // Success arrives as a message box. The simulated camera then holds the chosen network and
        // key, and confirming the box finishes the screen.
        waitFor(() -> str(R.string.set_wifi_ok2).equals(message()), 5000);
        assertEquals("Neighbour", SimCameras.camera(GARDEN).network);
        assertEquals("n3ighb0ur", SimCameras.camera(GARDEN).networkKey);
        ok();
        assertTrue(wlan.isFinishing());
        // opened for a position with no camera, the screen's timer ticks without one
        WLANListActivity none = start(WLANListActivity.class, new Intent().putExtra("focused", 5));
        // Real time has to pass for the screen's timer to fall due; idle(0) then runs the due work
        // on the main looper.
        Thread.sleep(1300);
        idle(0);
        assertFalse(none.isFinishing());
    }

    @Test
    public void wifiWrongKeyGivesErrorBox() throws Exception {
        WLANListActivity wlan = next(click(hub(), VIEW_CTLID_WLAN), WLANListActivity.class);
        ListView list = wlan.findViewById(R.id.strlist);
        waitFor(() -> list.getAdapter().getCount() == 4, 5000);
        // The simulated camera refuses key 54321 for row 3. An error box appears, no network is
        // stored, and confirming leaves the screen open.
        pickAp(list, 3, "54321");
        waitFor(() -> str(R.string.set_wifi_error).equals(message()), 5000);
        assertNull(SimCameras.camera(GARDEN).network);
        ok();
        assertFalse(wlan.isFinishing());
    }

    @Test
    public void timersReadEditedAddedSwitchedDeletedAndSaved() throws Exception {
        TimerListActivity timers = next(click(hub(), VIEW_CTLID_TIMERS), TimerListActivity.class);
        ListView list = timers.findViewById(R.id.strlist);
        // The camera starts with two timers, and row 0 reads 07:00 to 08:00.
        waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        assertEquals("07:00 ~ 08:00", text(list, 0, R.id.timer_name));
        // Tapping row 1 opens its editor, where the stop time becomes 23:30, which is 84600
        // seconds.
        list.performItemClick(null, 1, 1);
        PrefrenceActivity edit = next(timers, PrefrenceActivity.class);
        setTime(edit, VIEW_CTLID_STOP, 23, 30);
        save(timers, edit);
        // The add button opens an empty editor. 20:30 to 22:00 is 73800 to 79200 seconds.
        click(timers, R.id.btn_add);
        PrefrenceActivity add = next(timers, PrefrenceActivity.class);
        setTime(add, VIEW_CTLID_START, 20, 30);
        setTime(add, VIEW_CTLID_STOP, 22, 0);
        click(add, VIEW_CTLID_REPEAT);
        // Repeat items 1 and 6 are Monday and Saturday, shown as "Mon Sat" and saved as bits 0 and
        // 5 (0x21, i.e. 33) together with 0x80.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getListView().performItemClick(null, 6, 6);
        ok();
        save(timers, add);
        assertEquals("Mon Sat", text(list, 2, R.id.timer_repeat));
        // Row 1's on/off switch is toggled before saving.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_onoff).performClick();
        // The first btn_right enters select mode and row 0, the 07:00 timer, is picked; the second
        // btn_right deletes it, leaving the edited timer and the added one.
        click(timers, R.id.btn_right);
        list.performItemClick(null, 0, 0);
        click(timers, R.id.btn_right);
        click(timers, R.id.apply);
        waitFor(() -> str(R.string.success_apply_settings).equals(message()), 5000);
        List<LightTimer> saved = SimCameras.camera(GARDEN).timers;
        assertEquals(2, saved.size());
        // The edited timer runs from 18:00 (64800) to 23:30. Its mask 65 is bits 0 and 6, Monday
        // and Sunday, the same days as the 0xc1 case shown as "Sun Mon" below.
        assertTimer(64800, 84600, 0x80 | 65, saved.get(0));
        assertTimer(73800, 79200, 0x80 | 33, saved.get(1));
    }

    @Test
    public void hubAboutAndEventSelectorOpenTheirScreens() {
        saveCamera(GARDEN, "garden2024", "Garden");
        MainActivity main = start(MainActivity.class, null);
        PrefrenceActivity about = next(click(main, R.id.btn_right), PrefrenceActivity.class);
        // On the about screen, the app name is child 0 of its row and the version text is child 1
        // of its row.
        assertEquals(str(R.string.app_name), cell(about, VIEW_CTLID_APPNAME, 0));
        assertEquals("1.0", cell(about, VIEW_CTLID_VERSION, 1));
        main.onMenuItemSelected(R.id.btn_edit, 0);
        // Menu item 3 on camera 0 opens the settings hub titled "More".
        dialog().getListView().performItemClick(null, 3, 3);
        PrefrenceActivity hub = next(main, PrefrenceActivity.class);
        assertEquals("More", ((TextView) hub.findViewById(R.id.text_title)).getText().toString());
        // Each hub row starts its own screen: the Wi-Fi list, the timer list, and the wizard in
        // its password-change view.
        assertEquals(WLANListActivity.class.getName(), started(click(hub, VIEW_CTLID_WLAN)).getComponent().getClassName());
        assertEquals(TimerListActivity.class.getName(), started(click(hub, VIEW_CTLID_TIMERS)).getComponent().getClassName());
        Intent pwd = started(click(hub, VIEW_CTLID_CHANGEPWD));
        assertEquals(WizardActivity.class.getName(), pwd.getComponent().getClassName());
        assertEquals(WizardActivity.WIZARD_VIEW_TYPE_CHANGEPWD, pwd.getIntExtra("view", -1));
        PrefrenceActivity sel = next(click(hub, VIEW_CTLID_EVENTS), PrefrenceActivity.class);
        click(sel, VIEW_CTLID_FROM);
        ((DatePickerDialog) dialog()).updateDate(2024, 4, 1);
        ok();
        assertEquals("2024-05-01 00:00", cell(sel, VIEW_CTLID_FROM, 1));
        // Apply starts the event list with the chosen start as a Date in "from" and finishes the
        // selector.
        Intent evt = started(click(sel, R.id.apply));
        assertEquals(EvtListActivity.class.getName(), evt.getComponent().getClassName());
        assertEquals(new GregorianCalendar(2024, 4, 1).getTime(), evt.getSerializableExtra("from"));
        assertTrue(sel.isFinishing());
    }

    @Test
    public void timerRepeatAndTitleTexts() {
        TimerListActivity t = start(TimerListActivity.class, new Intent());
        // These assertions fix bits 0 to 6 as Monday to Sunday, with texts listing Sunday first.
        // For example, 0x1e is bits 1 to 4 (Tue to Fri), 0x60 is bits 5 and 6 (shown "Sun Sat"),
        // 0x9f holds bits 0 to 4 (weekdays), and 0x80 without a day bit is never.
        assertEquals(str(R.string.never), t.buildTimerRepeat(timer(0, 0, 0x80)));
        assertEquals(str(R.string.every_day), t.buildTimerRepeat(timer(0, 0, 0xff)));
        assertEquals(str(R.string.weekdays), t.buildTimerRepeat(timer(0, 0, 0x9f)));
        assertEquals("Sun Mon", t.buildTimerRepeat(timer(0, 0, 0xc1)));
        assertEquals("Sun Sat", t.buildTimerRepeat(timer(0, 0, 0x60)));
        assertEquals("Tue Wed Thu Fri", t.buildTimerRepeat(timer(0, 0, 0x1e)));
        // Times are seconds since midnight, shown as HH:mm. 27000 is 7.5 hours, giving 07:30, and
        // 86399 drops its last 59 seconds, giving 23:59.
        assertEquals("07:30 ~ 08:30", t.buildTimerTitle(timer(27000, 30600, 0)));
        assertEquals("00:00 ~ 23:59", t.buildTimerTitle(timer(0, 86399, 0)));
    }

    @Test
    public void timerEditModeSelectsDeletesAndLeaves() throws Exception {
        TimerListActivity timers = next(click(hub(), VIEW_CTLID_TIMERS), TimerListActivity.class);
        ListView list = timers.findViewById(R.id.strlist);
        waitFor(() -> list.getAdapter().getCount() == 2, 5000);
        View del = timers.findViewById(R.id.btn_right), bar = timers.findViewById(R.id.btm_bar);
        // The first press enters select mode: delete stays disabled until a row is picked, and the
        // bottom bar is hidden.
        del.performClick();
        assertFalse(del.isEnabled());
        assertEquals(View.GONE, bar.getVisibility());
        list.performItemClick(null, 0, 0);
        assertTrue(del.isEnabled());
        // Back leaves select mode instead of finishing the screen, and the bar returns.
        timers.onBackPressed();
        assertFalse(timers.isFinishing());
        assertEquals(View.VISIBLE, bar.getVisibility());
        del.performClick();
        assertFalse(del.isEnabled());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // Deleting both selected rows empties the list and ends select mode; a further press with
        // no rows leaves the bar shown.
        del.performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, bar.getVisibility());
        del.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void wifiRowsOpenApAndEmptyKey() throws Exception {
        // Changing the states of AP entries 2 and 3 changes the text those rows show; shown gives
        // each row's index into wlan_ap_state.
        SimCameras.camera(GARDEN).wifi.get(2).state = 2;
        SimCameras.camera(GARDEN).wifi.get(3).state = 4;
        WLANListActivity wlan = next(click(hub(), VIEW_CTLID_WLAN), WLANListActivity.class);
        ListView list = wlan.findViewById(R.id.strlist);
        waitFor(() -> list.getAdapter().getCount() == 4, 5000);
        String[] states = wlan.getResources().getStringArray(R.array.wlan_ap_state);
        int[] shown = {1, 0, 3, 2};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(states[shown[i]], ((TextView) row.findViewById(R.id.text_value)).getText().toString());
            // Only row 1 shows its accessory view.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, row.findViewById(R.id.accessory).getVisibility());
        }
        // An empty key for row 2 is refused with an invalid_pwd toast, and the key box stays the
        // current dialog.
        pickAp(list, 2, "");
        assertEquals(str(R.string.invalid_pwd), toast());
        AlertDialog keyBox = dialog();
        // Tapping row 1 (GuestOpen) opens no key box, since the current dialog is still the old
        // one, and the network is set directly.
        list.performItemClick(null, 1, 1);
        assertSame(keyBox, dialog());
        waitFor(() -> str(R.string.set_wifi_ok2).equals(message()), 5000);
        assertEquals("GuestOpen", SimCameras.camera(GARDEN).network);
    }

    /** The settings hub (view 0) of the Garden camera. */
    private static PrefrenceActivity hub() {
        // Saving and loading the list first puts Garden at position 0, the position the hub is
        // opened for.
        saveCamera(GARDEN, "garden2024", "Garden");
        app().LoadCameraListIfNecessary();
        return start(PrefrenceActivity.class, new Intent().putExtra("focused", 0).putExtra("view", PREF_VIEW_TYPE_SETTINGS));
    }

    private static <T extends Activity> T click(T a, int id) {
        a.findViewById(id).performClick();
        return a;
    }

    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static String cell(Activity a, int row, int idx) {
        return ((TextView) ((ViewGroup) a.findViewById(row)).getChildAt(idx)).getText().toString();
    }

    private static String text(ListView list, int pos, int id) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
    }

    /** Taps an AP, types the key into its box and saves; returns the security shown. */
    private static String pickAp(ListView list, int pos, String key) {
        list.performItemClick(null, pos, pos);
        AlertDialog d = dialog();
        ((TextView) d.findViewById(R.id.edittextpwd)).setText(key);
        d.getButton(BUTTON_POSITIVE).performClick();
        // idle(10) lets the save click's queued work run before the security field is read.
        idle(10);
        return ((TextView) d.findViewById(R.id.editsecurity)).getText().toString();
    }

    private static void setTime(PrefrenceActivity pref, int row, int hour, int minute) {
        click(pref, row);
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        ok();
    }

    /** Saves the timer editor and hands its result to the list, as the platform would. */
    private static void save(TimerListActivity timers, PrefrenceActivity pref) {
        click(pref, R.id.apply);
        assertTrue(pref.isFinishing());
        // Only the result code is passed to the list; the result intent is given as null.
        shadowOf(timers).receiveResult(pref.getIntent(), shadowOf(pref).getResultCode(), null);
    }

    private static LightTimer timer(int start, int stop, int mask) {
        LightTimer t = new LightTimer();
        t.setStartTime(start);
        t.setStopTime(stop);
        t.setMask(mask);
        return t;
    }

    private static void assertTimer(int start, int stop, int mask, LightTimer t) {
        assertEquals(start, t.getStartTime());
        assertEquals(stop, t.getStopTime());
        assertEquals(mask, t.getMask());
    }
}
