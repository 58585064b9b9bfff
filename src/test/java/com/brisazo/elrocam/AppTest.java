package com.brisazo.elrocam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.whiftec.util.DatabaseHelper;
import com.whiftec.wftl.SimCameras;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the app's tests: fresh device stand-in, stub server, granted permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String GARDEN = "SIMC-100001-AAAAA", HALLWAY = "SIMC-100002-BBBBB", OFFICE = "SIMC-100003-CCCCC",
            GARAGE = "SIMC-100004-DDDDD", NURSERY = "SIMC-100005-EEEEE";

    @Before
    public void setUpApp() throws Exception {
        BaseActivity.activityList.clear();
        SimCameras.reset();
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
    }

    /** Pauses and closes the screens a test left open, so their timers and notifiers don't reach the next test. */
    @After
    public void tearDownApp() {
        for (Activity a : new ArrayList<>(BaseActivity.activityList)) {
            ShadowInstrumentation.getInstrumentation().callActivityOnPause(a);
            ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
        }
        StubServer.stop();
    }

    static JCameraApp app() {
        return (JCameraApp) RuntimeEnvironment.getApplication();
    }

    /** Saves a camera row as the app would, and returns its row id. */
    static long saveCamera(String did, String pwd, String name) {
        ContentValues v = new ContentValues();
        v.put("cam_name", name);
        v.put("cam_did", did);
        v.put("cam_pwd", pwd);
        return DatabaseHelper.insert(app(), "TabCameras", v);
    }

    /** Runs the main looper for ms of its clock. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real time (timers, HTTP) and the looper's clock run until the condition holds. */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle(20);
        }
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that from asked to start last, with its intent. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + cls.getSimpleName() + " but got " + i, i != null && cls.getName().equals(i.getComponent().getClassName()));
        return start(cls, i);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the latest dialog's positive button; its click runs from the looper. */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** The latest dialog's message, or null. */
    static String message() {
        AlertDialog d = dialog();
        TextView tv = d == null ? null : d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String str(int id) {
        return app().getString(id);
    }
}
