/*
 * Exercises the event list screen against the simulated cameras and stub server that AppTest
 * starts: reaching it from the date selector or the live view, the messages for an empty list and
 * for a missing card, downloading an event video and resuming it, deleting checked events, and the
 * table of download records with its trimming. Most tests save a camera row, open EvtListActivity
 * directly or through the intent another screen asked to start, then poll with waitFor. Polling is
 * needed because the listing and the download progress arrive over real time as well as the
 * looper's clock. The row helpers idle before looking up a child view so that the list has laid
 * its rows out.
 */
package com.brisazo.elrocam;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.utils.EventDBHelper;
import com.whiftec.util.CalendarUtil;
import com.whiftec.util.Util;
import com.whiftec.wftl.EventInfo;
import com.whiftec.wftl.SimCameras;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EvtListActivityTest extends AppTest {
    /** Opens the event list of the first saved camera for all its events up to now, and waits for the list. */
    private static ActivityController<EvtListActivity> events() throws InterruptedException {
        // The screen finds its camera in the app's camera list, so that list must be loaded from
        // the saved rows first; "focused" 0 is the first saved camera.
        app().LoadCameraListIfNecessary();
        // The range runs from the epoch to now, which takes in every event the simulated camera
        // holds.
        Intent i = new Intent().putExtra("focused", 0).putExtra("from", new Date(0)).putExtra("to", new Date());
        ActivityController<EvtListActivity> c = Robolectric.buildActivity(EvtListActivity.class, i).setup();
        // The list fills later, so this waits up to 10 s for a first row and then idles 50 ms for
        // any adapter work still queued.
        waitFor(() -> list(c.get()).getCount() > 0, 10000);
        idle(50);
        return c;
    }

    private static ListView list(EvtListActivity evt) {
        return evt.findViewById(R.id.strlist);
    }

    private static View row(ListView list, int pos) {
        idle(50);
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one; for example, position 1 with position 0 at the top gives child 1, and a row
        // scrolled out of view gives null.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static int icon(ListView list, int pos) {
        // Returns the resource the row's download button drawable came from; the tests read
        // download_0 as not started, ic_restore as partial and download_1 as complete.
        return shadowOf(((ImageButton) row(list, pos).findViewById(R.id.download)).getDrawable()).getCreatedFromResId();
    }

    private static boolean idleAgain(EvtListActivity evt) {
        // btn_right showing again is taken as the sign that loading has finished.
        return evt.findViewById(R.id.btn_right).getVisibility() == View.VISIBLE;
    }

    @Test
    public void selectorListsEventsOfRange() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        app().LoadCameraListIfNecessary();
        PrefrenceActivity hub = start(PrefrenceActivity.class, new Intent().putExtra("focused", 0).putExtra("view", 0));
        hub.findViewById(PrefrenceActivity.VIEW_CTLID_EVENTS).performClick();
        PrefrenceActivity selector = next(hub, PrefrenceActivity.class);
        selector.findViewById(PrefrenceActivity.VIEW_CTLID_FROM).performClick();
        // The date picker is set eight days back; the test expects all of the camera's events to
        // fall inside that range.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -8);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        selector.findViewById(R.id.apply).performClick();
        EvtListActivity evt = next(selector, EvtListActivity.class);
        ListView list = list(evt);
        waitFor(() -> list.getCount() > 0 && idleAgain(evt), 10000);
        List<String> expected = new ArrayList<>();
        for (SimCameras.Event e : SimCameras.camera(GARDEN).events)
            expected.add(CalendarUtil.convertDateTimeToString(new Date(e.time * 1000), "yyyy-MM-dd HH:mm:ss"));
        // Strings in yyyy-MM-dd HH:mm:ss order the same way as the times they show, so reverse
        // string order is newest first, the order the list must show.
        expected.sort((a, b) -> b.compareTo(a));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_label)).getText().toString());
        assertEquals(expected, shown);
    }

    @Test
    public void noCardOrNoEventsIsSaid() throws Exception {
        // Garage's events are cleared so that the first camera gives an empty listing; the second
        // camera, Hallway, gives the card message instead.
        saveCamera(GARAGE, "garage77", "Garage");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        app().LoadCameraListIfNecessary();
        SimCameras.camera(GARAGE).events.clear();
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, new Intent().putExtra("focused", 0)).setup();
        live.get().findViewById(LiveActivity.MENU_ID_SETTINGS).performClick();
        // The live screen is paused before the started intent is run, as it would be when the
        // event list comes to the front.
        live.pause();
        EvtListActivity evt = next(live.get(), EvtListActivity.class);
        waitFor(() -> str(R.string.no_evt_found).equals(message()), 10000);
        assertEquals(0, list(evt).getCount());

        EvtListActivity none = start(EvtListActivity.class, new Intent().putExtra("focused", 1));
        // The third entry of format_sd_resp is the text the screen shows for the second camera;
        // confirming it must finish the screen.
        String noCard = app().getResources().getStringArray(R.array.format_sd_resp)[2];
        waitFor(() -> noCard.equals(message()), 10000);
        ok();
        assertTrue(none.isFinishing());
    }

    @Test
    public void downloadWritesFileAndResumesFromItsLength() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        ActivityController<EvtListActivity> c = events();
        ListView list = list(c.get());
        EventInfo ei = (EventInfo) list.getItemAtPosition(1);
        // The expected path is the camera's name folder under ELRO IPCam, with the event time
        // (seconds, so times 1000 for a Date) formatted as yyyyMMddHHmmss plus .mov.
        File file = new File(Util.getExternalStoragePath() + "/ELRO IPCam/Garden/"
                + CalendarUtil.convertDateTimeToString(new Date(ei.getTime() * 1000), "yyyyMMddHHmmss") + ".mov");
        // The full size of this event's video, checked below against the saved record and the
        // finished file.
        int size = 655360;
        assertEquals(R.drawable.download_0, icon(list, 1));
        row(list, 1).findViewById(R.id.download).performClick();
        // Waits until at least three chunks have reached the file, so the download is stopped
        // partway when the screen pauses.
        waitFor(() -> file.length() >= 3 * EvtListActivity.MAX_READ_EVTFILECHUNKSIZE, 10000);
        assertTrue(((ProgressDialog) dialog()).getProgress() > 0);
        // leaving the screen saves the partial download; in the background the app closes its sessions
        c.pause();
        app().disconnectAll();
        EventDBHelper db = new EventDBHelper(app());
        // A fresh object with only the time; the query fills its offset and size from the saved
        // record.
        EventInfo saved = new EventInfo(ei.getTime(), 0, 0, false);
        assertTrue(db.QueryEventDownloadInfo(GARDEN, saved, true));
        assertTrue(saved.getFileOffset() > 0 && saved.getFileOffset() < size);
        assertEquals(size, saved.getFileSize());

        byte[] partial = Files.readAllBytes(file.toPath());
        // The file is cut 1000 bytes short and its first byte inverted. A resume must start at the
        // file's length and keep the bytes already on disk; a download started from zero would
        // overwrite the inverted byte.
        int cut = partial.length - 1000;
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(cut);
            f.write(~partial[0]);
        }
        // A new event list reads the saved record, and ic_restore shows the event as partly
        // downloaded.
        ListView list2 = list(events().get());
        assertEquals(R.drawable.ic_restore, icon(list2, 1));
        row(list2, 1).findViewById(R.id.download).performClick();
        waitFor(() -> str(R.string.save_video_success).equals(message()), 15000);
        byte[] whole = Files.readAllBytes(file.toPath());
        assertEquals(size, whole.length);
        assertEquals((byte) ~partial[0], whole[0]);
        // The last 1000 bytes of partial were fetched again after the cut, so the match also shows
        // they arrived at the right offset.
        assertArrayEquals(Arrays.copyOfRange(partial, 1, partial.length), Arrays.copyOfRange(whole, 1, partial.length));
        assertEquals(R.drawable.download_1, icon(list2, 1));
        assertTrue(db.QueryEventDownloadInfo(GARDEN, saved, true));
        // Once complete, the record's offset equals the full size.
        assertEquals(size, saved.getFileOffset());
        db.close();
    }

    @Test
    public void deleteCheckedEvents() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        EvtListActivity evt = events().get();
        ListView list = list(evt);
        long first = ((EventInfo) list.getItemAtPosition(0)).getTime(), second = ((EventInfo) list.getItemAtPosition(1)).getTime();
        // The first press of btn_right switches to checking rows; after two rows are checked, the
        // second press asks for confirmation, which ok() accepts.
        evt.findViewById(R.id.btn_right).performClick();
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 1), 1, 1);
        evt.findViewById(R.id.btn_right).performClick();
        ok();
        waitFor(() -> str(R.string.del_evts_success).equals(message()), 10000);
        // Five events less the two checked leaves three, both in the list and on the simulated
        // camera.
        assertEquals(3, list.getCount());
        List<SimCameras.Event> left = SimCameras.camera(GARDEN).events;
        assertEquals(3, left.size());
        for (SimCameras.Event e : left)
            assertTrue(e.time != first && e.time != second);
        // The list is newest first, so its new top row must be older than the two deleted ones.
        assertTrue(((EventInfo) list.getItemAtPosition(0)).getTime() < second);
    }

    @Test
    public void downloadRecords() {
        EventDBHelper db = new EventDBHelper(app());
        EventInfo a = new EventInfo(1000, 0, 0, false);
        a.setFileOffset(10);
        a.setFileSize(100);
        // A first save inserts a row, returning a positive value and storing the row id in the
        // object.
        assertTrue(db.InsertOrUpdateEventDownloadInfo(GARDEN, a) > 0);
        assertTrue(a.getUniqueId() > 0);
        a.setFileOffset(50);
        // Saving the same object again updates its row and returns 1, the number of rows changed.
        assertEquals(1, db.InsertOrUpdateEventDownloadInfo(GARDEN, a));
        // the same event in a new object, its row id never loaded, updates that row too
        EventInfo b = new EventInfo(1000, 0, 0, false);
        b.setFileOffset(100);
        b.setFileSize(100);
        assertEquals(1, db.InsertOrUpdateEventDownloadInfo(GARDEN, b));
        // Still a single row, so matching goes by camera and time, not by object.
        assertEquals(1, db.getCount());
        EventInfo q = new EventInfo(1000, 0, 0, false);
        assertTrue(db.QueryEventDownloadInfo(GARDEN, q, true));
        assertEquals(100, q.getFileOffset());
        assertEquals(100, q.getFileSize());
        // another camera's event at that time is not it, and a miss clears what the event held
        assertFalse(db.QueryEventDownloadInfo(HALLWAY, q, true));
        assertEquals(0, q.getFileOffset());
        assertEquals(0, q.getFileSize());

        // the insert that reaches 20000 rows trims the table to the newest 19000 times
        SQLiteDatabase raw = app().openOrCreateDatabase("DownloadDB", 0, null);
        // The recursive query adds times 20001 to 39998, that is 19998 rows, which with the
        // existing row makes 19999.
        raw.execSQL("INSERT INTO TableEvtDownload (evt_did, evt_param1, evt_param2, evt_time) WITH RECURSIVE "
                + "n(t) AS (SELECT 20001 UNION ALL SELECT t + 1 FROM n WHERE t < 39998) SELECT ?, 0, 1, t FROM n", new Object[] {GARDEN});
        raw.close();
        assertEquals(19999, db.getCount());
        // This insert makes the 20000th row. The newest 19000 times are 21000 to 39998 (18999
        // rows) plus 50000, so times 1000 and 20999 go and 21000 stays.
        assertTrue(db.InsertOrUpdateEventDownloadInfo(GARDEN, new EventInfo(50000, 0, 0, false)) > 0);
        assertEquals(19000, db.getCount());
        assertFalse(db.QueryEventDownloadInfo(GARDEN, new EventInfo(1000, 0, 0, false), false));
        assertFalse(db.QueryEventDownloadInfo(GARDEN, new EventInfo(20999, 0, 0, false), false));
        assertTrue(db.QueryEventDownloadInfo(GARDEN, new EventInfo(21000, 0, 0, false), false));
        assertTrue(db.QueryEventDownloadInfo(GARDEN, new EventInfo(50000, 0, 0, false), false));
        db.close();
    }

    @Test
    public void resumeOffset() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        EvtListActivity evt = events().get();
        EventInfo ei = (EventInfo) list(evt).getItemAtPosition(0);
        // The file sits where the screen saves this event; 700 bytes is more than the 500 offset
        // set on the item.
        File file = new File(evt.getSavePath(ei.getTime(), false));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[700]);
        ei.setFileOffset(500);
        ei.setFileSize(1000);
        // The item's own offset and size do not start a resume; getActualFileOffset goes by the
        // stored record and the file on disk.
        assertEquals(0, evt.getActualFileOffset(0));    // no record of it: starts over
        evt.UpdateDownloadEventResult(0, 500, 1000, true);
        assertEquals(700, evt.getActualFileOffset(0));  // recorded as partial: the file's length
        evt.UpdateDownloadEventResult(0, 1000, 1000, true);
        assertEquals(0, evt.getActualFileOffset(0));    // complete
        evt.UpdateDownloadEventResult(0, 500, 1000, true);
        file.delete();
        assertEquals(0, evt.getActualFileOffset(0));    // file gone
    }
}
