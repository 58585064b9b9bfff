/*
 * Drives the live view against the simulated cameras: opening it from the main list, snapshots,
 * speaker and talk, the record and light buttons, swipe steering, channel choice, and playback of
 * listed events. Each test checks both sides, the screen's state line and button icons and the
 * fields the simulated session and camera hold through SimCameras. Most tests start with the live
 * helper, which waits for the state line to report live. Playback tests first fill the app's event
 * list with the same JNI calls the event list screen uses, then start the screen with a "play"
 * extra.
 */
package com.brisazo.elrocam;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.whiftec.wftl.EventInfo;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SimCameras;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LiveActivityTest extends AppTest {
    /** Saves the camera, opens its live view and waits for the live state line. */
    private LiveActivity live(String did, String pwd, String name) throws Exception {
        saveCamera(did, pwd, name);
        LiveActivity live = start(LiveActivity.class, new Intent().putExtra("focused", 0));
        // The state line begins "Live (" once the stream is up; the tests below rely on that
        // before pressing buttons.
        waitFor(() -> state(live).startsWith("Live ("), 10000);
        return live;
    }

    /** The event list as EvtListActivity fills it from the device's listing. */
    private static void listEvents(String did, String pwd) {
        // Opens a session of its own, asks for events up to now in seconds, adds each with its
        // time, channel and index, then closes that session so only the screen's own session stays
        // open.
        int sid = JniIntf.native_open_session(did, pwd);
        JniIntf.native_get_events(sid, 4, 0, System.currentTimeMillis() / 1000);
        for (int i = 0; i < JniIntf.native_get_event_count(sid); i++)
            app().GetEventList().add(new EventInfo(JniIntf.native_get_event_by_index(sid, i), JniIntf.native_get_event_channel(sid, i), i, false));
        JniIntf.native_close_session(sid, false);
    }

    private LiveActivity playback(int play) throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        listEvents(GARDEN, "garden2024");
        // "play" is the index in the app's event list of the event to play.
        return start(LiveActivity.class, new Intent().putExtra("focused", 0).putExtra("play", play));
    }

    private static String state(LiveActivity live) {
        return ((TextView) live.findViewById(R.id.stateinfo)).getText().toString();
    }

    private static int icon(LiveActivity live, int id) {
        return shadowOf(((ImageView) live.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static SimCameras.Session session() {
        // Looks the session up by the first camera's session id; it can be null before the session
        // opens, which playbackTimeLineRoundsAndPads waits out.
        return SimCameras.session(app().GetCamera(0).getSessionId());
    }

    private static List<String> snapshots() {
        List<String> names = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory(), "ELRO IPCam/Garden").listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].getName().matches("\\d{14}\\.jpg"))
                names.add(files[i].getName());
        return names;
    }

    @Test
    public void rowTapOpensLiveView() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        LiveActivity live = next(main, LiveActivity.class);
        // Waits until the session is live over P2P and the record button has appeared.
        waitFor(() -> state(live).equals("Live (P2P)") && live.findViewById(R.id.rec_btn).getVisibility() == View.VISIBLE, 10000);
        assertEquals("Garden", ((TextView) live.findViewById(R.id.text_title)).getText().toString());
        assertTrue(session().streaming);
        assertEquals(GARDEN, session().cam.did);
        assertEquals(R.drawable.record_normal, icon(live, R.id.rec_btn));
    }

    @Test
    public void snapshotSavesJpeg() throws Exception {
        LiveActivity live = live(GARDEN, "garden2024", "Garden");
        live.findViewById(LiveActivity.MENU_ID_SNAPSHOT).performClick();
        // The snapshot is saved during the click, so its toast and file can be checked at once.
        assertEquals(str(R.string.snap_saved), toast());
        List<String> names = snapshots();
        assertEquals(1, names.size());
        byte[] jpeg = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ELRO IPCam/Garden/" + names.get(0)).toPath());
        // A JPEG starts with the bytes FF D8.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {jpeg[0], jpeg[1]});
    }

    @Test
    public void snapshotWithoutSessionFails() throws Exception {
        // A wrong password leaves the screen at auth_failed with no session, so the snapshot must
        // fail and leave no file.
        saveCamera(GARDEN, "wrong", "Garden");
        LiveActivity live = start(LiveActivity.class, new Intent().putExtra("focused", 0));
        waitFor(() -> state(live).equals(str(R.string.auth_failed)), 10000);
        live.findViewById(LiveActivity.MENU_ID_SNAPSHOT).performClick();
        assertEquals(str(R.string.snap_fail), toast());
        assertTrue(snapshots().isEmpty());
    }

    @Test
    public void speakerAndTalkFollowEachOther() throws Exception {
        LiveActivity live = live(HALLWAY, "hall4321", "Hallway");
        assertTrue(session().mute);
        // Speaker on unmutes; talk then mutes the speaker; speaker again ends talk and unmutes.
        live.findViewById(LiveActivity.MENU_ID_SPEAKER).performClick();
        assertFalse(session().mute);
        assertEquals(R.drawable.spk_on, icon(live, LiveActivity.MENU_ID_SPEAKER));
        live.findViewById(LiveActivity.MENU_ID_TALK).performClick();
        assertTrue(session().talk);
        assertTrue(session().mute);
        assertEquals(R.drawable.mic_on, icon(live, LiveActivity.MENU_ID_TALK));
        assertEquals(R.drawable.spk_off, icon(live, LiveActivity.MENU_ID_SPEAKER));
        live.findViewById(LiveActivity.MENU_ID_SPEAKER).performClick();
        assertFalse(session().talk);
        assertFalse(session().mute);
        assertEquals(R.drawable.mic_off, icon(live, LiveActivity.MENU_ID_TALK));
    }

    @Test
    public void recordButtonTogglesRecording() throws Exception {
        LiveActivity live = live(GARDEN, "garden2024", "Garden");
        View rec = live.findViewById(R.id.rec_btn);
        waitFor(() -> rec.getVisibility() == View.VISIBLE, 10000);
        rec.performClick();
        // record_pressed shows at once; record_none follows once the camera reports recording, and
        // record_normal once it has stopped.
        assertEquals(R.drawable.record_pressed, icon(live, R.id.rec_btn));
        waitFor(() -> SimCameras.camera(GARDEN).record && icon(live, R.id.rec_btn) == R.drawable.record_none, 10000);
        rec.performClick();
        assertEquals(R.drawable.record_pressed, icon(live, R.id.rec_btn));
        waitFor(() -> !SimCameras.camera(GARDEN).record, 10000);
        waitFor(() -> icon(live, R.id.rec_btn) == R.drawable.record_normal, 10000);
        assertEquals(View.VISIBLE, rec.getVisibility());
    }

    @Test
    public void recordOnFullCardWarns() throws Exception {
        LiveActivity live = live(GARAGE, "garage77", "Garage");
        waitFor(() -> live.findViewById(R.id.rec_btn).getVisibility() == View.VISIBLE, 10000);
        // Garage is the camera whose card is full: its record button shows disabled, and pressing
        // it puts sdmemfull in the state line.
        assertEquals(R.drawable.record_disabled, icon(live, R.id.rec_btn));
        waitFor(() -> state(live).startsWith("Live ("), 10000);
        live.findViewById(R.id.rec_btn).performClick();
        assertEquals(str(R.string.sdmemfull), state(live));
        assertEquals(R.drawable.record_disabled, icon(live, R.id.rec_btn));
    }

    @Test
    public void lightButtonTogglesLight() throws Exception {
        LiveActivity live = live(GARDEN, "garden2024", "Garden");
        View light = live.findViewById(R.id.light_btn);
        waitFor(() -> light.getVisibility() == View.VISIBLE, 10000);
        light.performClick();
        // The camera's light flag changes during the click, while the button's background follows
        // later, so it is waited for.
        assertTrue(SimCameras.camera(GARDEN).light);
        waitFor(() -> shadowOf(light.getBackground()).getCreatedFromResId() == R.drawable.light_on, 10000);
        light.performClick();
        assertFalse(SimCameras.camera(GARDEN).light);
    }

    @Test
    public void swipeSteersCamera() throws Exception {
        LiveActivity live = live(GARDEN, "garden2024", "Garden");
        View view = live.findViewById(R.id.live_view2);
        long t = SystemClock.uptimeMillis();
        // A drag from x 400 to x 100 along one row, right to left; the simulated camera must end
        // with ptz 4.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 200, 0));
        assertEquals(4, SimCameras.camera(GARDEN).ptz);
    }

    @Test
    public void channelSelectorSetsRecvChannel() throws Exception {
        LiveActivity live = live(GARDEN, "garden2024", "Garden");
        live.findViewById(LiveActivity.MENU_ID_SETTINGS).performClick();
        // Choosing item 2 sets the session's channel to 2 and its mode to 3, and closes the
        // dialog.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(2, session().channel);
        assertEquals(3, session().mode);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void playbackPlaysPausesAndSteps() throws Exception {
        LiveActivity live = playback(0);
        // The first listed event plays on CH1 and lasts 15 s; the next one, on CH2, lasts 10 s.
        waitFor(() -> state(live).matches(".*CH1 00:\\d\\d/00:15"), 10000);
        waitFor(() -> icon(live, LiveActivity.MENU_ID_PLAYPAUSE) == R.drawable.ic_pause, 10000);
        live.findViewById(LiveActivity.MENU_ID_PLAYPAUSE).performClick();
        int sid = app().GetCamera(0).getSessionId(), at = JniIntf.native_playback_elapse(sid);
        // While paused, two seconds of looper time must leave the elapsed playback time unchanged.
        idle(2000);
        assertEquals(at, JniIntf.native_playback_elapse(sid));
        waitFor(() -> icon(live, LiveActivity.MENU_ID_PLAYPAUSE) == R.drawable.ic_play, 10000);
        live.findViewById(LiveActivity.MENU_ID_PLAYPAUSE).performClick();
        waitFor(() -> icon(live, LiveActivity.MENU_ID_PLAYPAUSE) == R.drawable.ic_pause, 10000);
        live.findViewById(LiveActivity.MENU_ID_NEXT).performClick();
        waitFor(() -> state(live).matches(".*CH2 00:\\d\\d/00:10"), 10000);
        assertTrue(app().GetEventList().get(0).getPlayed());
        live.findViewById(LiveActivity.MENU_ID_PREV).performClick();
        waitFor(() -> state(live).matches(".*CH1 00:\\d\\d/00:15"), 10000);
        // the same screen turned to the camera's live view asks the session for live, not playback
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(live);
        live.onNewIntent(new Intent().putExtra("focused", 0));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(live);
        waitFor(() -> state(live).startsWith("Live ("), 10000);
        assertEquals(0, session().mode & 8);
    }

    @Test
    public void playbackTimeLineRoundsAndPads() throws Exception {
        // Plays event 3, which is on CH3 and lasts 20 s; the state line here is driven by the
        // looper's clock through onTimer and updateState.
        LiveActivity live = playback(3);
        waitFor(() -> session() != null && JniIntf.native_get_session_info(session().id, null) > 0, 10000);
        // Turning playback off and on again restarts it at zero before the first draw.
        live.ActivePlayback(false, 3);
        live.ActivePlayback(true, 3);
        live.onTimer();
        assertTrue(state(live), state(live).endsWith("  CH3 00:00/00:20"));
        // 1499 ms shows 00:01 and 1500 ms shows 00:02, so elapsed time is rounded to the nearest
        // second with halves rounded up, and printed with two-digit padding.
        idle(1499);
        live.updateState();
        assertTrue(state(live), state(live).endsWith(" 00:01/00:20"));
        idle(1);
        live.updateState();
        assertTrue(state(live), state(live).endsWith(" 00:02/00:20"));
        assertEquals(R.drawable.ic_pause, icon(live, LiveActivity.MENU_ID_PLAYPAUSE));
        idle(18000);
        live.updateState();
        // At the event's full length the time stops at 00:20 and the button turns back to play.
        assertTrue(state(live), state(live).endsWith(" 00:20/00:20"));
        assertEquals(R.drawable.ic_play, icon(live, LiveActivity.MENU_ID_PLAYPAUSE));
    }

    @Test
    public void playnextClampsAtFirstAndLastEvent() throws Exception {
        LiveActivity live = playback(0);
        waitFor(() -> session() != null, 10000);
        List<EventInfo> events = app().GetEventList();
        // Stepping back from the first event marks nothing played; the steps forward below must
        // stop at the last event instead of running past it.
        live.playnext(false);
        assertFalse(events.get(0).getPlayed());
        for (int i = 0; i < 4; i++)
            live.playnext(true);
        assertTrue(events.get(3).getPlayed());
        live.playnext(true);
        assertFalse(events.get(4).getPlayed());
        live.playnext(false);
        assertTrue(events.get(4).getPlayed());
    }

    @Test
    public void recordStateFollowsCamera() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        // The camera is already recording when the screen opens, so the button shows record_none
        // and then record_normal.
        SimCameras.camera(GARDEN).record = true;
        LiveActivity live = start(LiveActivity.class, new Intent().putExtra("focused", 0));
        View rec = live.findViewById(R.id.rec_btn);
        waitFor(() -> rec.getVisibility() == View.VISIBLE && icon(live, R.id.rec_btn) == R.drawable.record_none, 10000);
        waitFor(() -> icon(live, R.id.rec_btn) == R.drawable.record_normal, 10000);
        SimCameras.camera(GARDEN).record = false;
        // After the camera stops, more than a second of real time passes and the icon must stay
        // record_normal; a press then starts recording again.
        Thread.sleep(1200);
        idle(0);
        assertEquals(R.drawable.record_normal, icon(live, R.id.rec_btn));
        rec.performClick();
        assertEquals(R.drawable.record_pressed, icon(live, R.id.rec_btn));
        waitFor(() -> SimCameras.camera(GARDEN).record, 10000);
    }
}
