/*
 * Shows one camera's live stream, or a recorded event's playback, on a LiveView and drives the
 * native session library through JniIntf. initialize reads the camera and the mode from the intent
 * and builds the layout. onResume/connect and onPause/disconnect pair up: connect starts a 500 ms
 * timer and disconnect deactivates the session and stops it. Timer ticks and native session
 * notifications both arrive on mHandler on the main thread, where onTimer polls session info,
 * schedules device queries through mActionToDo and doAction, and endAction consumes the replies.
 * The record, talk, speaker and light buttons read SessionInfo and post native controls, and
 * mRecState drives the record indicator.
 */
package com.brisazo.elrocam;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.utils.AppRTCAudioManager;
import com.brisazo.utils.DialogUtil;
import com.whiftec.util.CalendarUtil;
import com.whiftec.util.NetworkCheck;
import com.whiftec.util.Util;
import com.whiftec.wftl.DeviceInfo;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SessionInfo;
import com.whiftec.widget.LiveView;
import com.whiftec.widget.SimpleGestureFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.SimpleCallback;

/**
 * Also serves as its own gesture listener: swipes are forwarded to native_ptz_control in live
 * mode, and single taps show or hide the bars around the video.
 */
public class LiveActivity
        extends BaseActivity
        implements SimpleGestureFilter.SimpleGestureListener {
    /**
     * Passed to addMenuItem and later looked up with findViewById, so they act as view ids.
     * onMenuItemSelected switches on them together with the layout's R.id button ids.
     */
    static final int MENU_ID_REFRESH = 1;
    static final int MENU_ID_SNAPSHOT = 2;
    static final int MENU_ID_SETTINGS = 3;
    static final int MENU_ID_PREV = 4;
    static final int MENU_ID_PLAYPAUSE = 5;
    static final int MENU_ID_NEXT = 6;
    static final int MENU_ID_MORE = 7;
    static final int MENU_ID_VIDEO = 8;
    static final int MENU_ID_TALK = 9;
    static final int MENU_ID_GALLERY = 10;
    static final int MENU_ID_SPEAKER = 11;

    /**
     * Icon states for the play/pause item, chosen by updateToolbar and only drawn in playback
     * mode.
     */
    static final int TOOLBAR_ICON_PLAY = 0;
    static final int TOOLBAR_ICON_PAUSE = 1;
    static final int TOOLBAR_ICON_REFRESH = 2;

    /**
     * The numeric order matters: toogleRecord tests mRecState <= PENDING_START and the range
     * NORMAL..below RECORDING, endAction tests < RECORDING, and onTimer tests <= RECORDING.
     */
    public static final int REC_STATE_NONE = 0;
    public static final int REC_STATE_NORMAL = 1;
    public static final int REC_STATE_RECORDING = 2;
    public static final int REC_STATE_PENDING_START = 3;
    public static final int REC_STATE_PENDING_STOP = 4;
    public static final int REC_STATE_MEMORY_FULL = 5;

    /**
     * Sent unchanged as the argument of ioctrl 54 by doAction(10).
     */
    public static final int PUSH_SERVER_IP = -608280518;

    private LiveView live_view;
    private JCamera mCamera;
    /**
     * mCameraActived records whether ActiveCamera/ActivePlayback last activated the session, and
     * both return early when asked for the state already held. mCameraAutoActive asks the next
     * timer tick to activate.
     */
    private boolean mCameraActived = false;
    private boolean mCameraAutoActive = false;
    private boolean mShowProgress = false;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;

    /**
     * mRecvMode starts at 3. initialize sets bit 8 in playback, and ChangeRecvMode adds or removes
     * bit 4 on a copy, so the field itself never carries bit 4.
     */
    private int mRecvChannel = 0;
    private int mRecvMode = 3;
    private boolean mPlayback = false;
    /**
     * Index into the app's event list, or -1 for live view; initialize compares it with the "play"
     * extra to skip unchanged intents.
     */
    private int mPlayCursor = -1;
    /**
     * Set when playback is activated; the first tick that finds the session connected starts the
     * event once and clears it.
     */
    private boolean mActionPending = false;
    private boolean mPaused = false;
    private int mToolbarId = TOOLBAR_ICON_PLAY;
    private Date mDate = new Date();
    private TextView mStateInfo = null;
    private boolean mLandscape = false;

    /**
     * Minimum gap in milliseconds between two device-info queries issued by onTimer.
     */
    final static public int GET_DEVINFO_INTERVAL = 5 * 1000;
    private long mGetDevInfoTick = 0;

    /**
     * mActionToDo holds one action code (5, 6, 7 or 10) for the next connected tick to run.
     * mActionFlags is a bitmask of the ACTION_FLAG_ requests still waiting for a reply in
     * endAction.
     */
    private int mActionToDo = 0;
    private int mActionFlags = 0;
    private boolean mTimerActive = false;

    private ImageButton mRecButton = null;
    private int mRecState = REC_STATE_NONE;
    /**
     * Incremented on every tick while the device reports recording; updateRecIndicator uses its
     * parity to alternate two images, so at 500 ms per tick the indicator blinks once a second.
     */
    private int mRecCounter = 0;
    public final static int ACTION_FLAG_GETDEVINFO = 0x01;
    public final static int ACTION_FLAG_MANUALRECSTART = 0x02;
    public final static int ACTION_FLAG_MANUALRECSTOP = 0x04;
    public final static int ACTION_FLAG_SETPUSHSERVER = 0x08;
    public final static int ACTION_FLAG_GETCONFIGONOFF = 0x10;


    /**
     * Time of the last showWarning; for 1500 ms after it both updateStateInfo overloads drop their
     * text so the warning stays readable.
     */
    private long mShowWarningTick = 0;
    private JCameraApp mApp = null;
    PowerManager.WakeLock mWakeLock = null;
    PowerManager mPowerManager = null;
    private SessionInfo mSessionInfo = new SessionInfo();
    private DeviceInfo mDeviceInfo = new DeviceInfo();
    private StringBuilder mStringBuilder = new StringBuilder(256);
    private SimpleGestureFilter detector = null;
    /**
     * Device capability bits from the camera or session info. Bit 0x01 swaps talk for the channel
     * selector, 0x10 routes settings to the event list, and 0x10000 picks a status format. The
     * default 6 sets neither of the first two.
     */
    private int mDevFlags = 6;
    /**
     * Index of the shown camera in the app's camera list; -1 until initialize accepts a position.
     */
    private int mPos = -1;
    private boolean mNetworkEnabled = false;
    private boolean mEnableSDOverwrite = false;
    /**
     * Reused for every activity launch, so extras put for one launch stay on the intent for the
     * next.
     */
    private final Intent mIntent = new Intent();
    private final Bundle mBundle = new Bundle();
    /**
     * When true, the next connected tick schedules action 10 instead of a device-info query, then
     * clears it.
     */
    private boolean mUpdatePushIp = false;

    private boolean mPlaySound = false;
    private long mPlaySoundTick = 0l;
    Ringtone mRingTone = null;

    /**
     * Live view starts muted; initialize sets this to false for playback so recorded audio is
     * heard.
     */
    private boolean mAudioMute = true;
    private boolean mTalkMode = false;

    private AppRTCAudioManager audioManager = null;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Code 100 is posted by the TimerTask from the Timer thread, so onTimer always runs
            // here on the main thread.
            case 100:
                onTimer();
                break;

            // Session connection state notifications
            case 0:
            case 1:
            case 2:
            case 3:
                // arg1 is the session id and arg2 the result, positive meaning success.
                // Notifications for another camera's session are ignored; with no camera every one
                // is accepted.
                if (mCamera == null || mCamera.getSessionId() == msg.arg1) {
                    // Code 0 reports the connect result, 2 the authentication result and 3 a lost
                    // connection; code 1 only reaches the failure handling below.
                    if (msg.what == 0) {
                        updateStateInfo((msg.arg2 > 0) ? R.string.connected : R.string.connect_fail);
                    }
                    else if (msg.what == 2) {
                        updateStateInfo((msg.arg2 > 0) ? R.string.auth_success : R.string.auth_failed);
                    }
                    else if (msg.what == 3) {
                        updateStateInfo(R.string.connection_lost);
                    }
                    // Any failure or a loss hides the spinner, but only a loss deactivates the
                    // session. This clears mCameraActived so a later refresh or activation opens
                    // it again.
                    if (msg.what == 3 || msg.arg2 <= 0) {
                        ShowProcessDialog(false);
                        if (msg.what == 3) {
                            if (mPlayback)
                                ActivePlayback(false, 0);
                            else {
                                ActiveCamera(false, true);
                                enableTalk(false);
                            }
                        }
                    }
                }
                break;
            case 4:
                // Code 4 carries the reply to a posted ioctrl: arg2 is the command number that
                // endAction switches on and obj the Integer value. Unboxing throws if obj is null.
                if (mCamera == null || mCamera.getSessionId() == msg.arg1)
                    endAction(msg.arg2, (Integer)msg.obj);
                break;
            case 5:
                // Code 5 only hides the spinner, and only when Util.GetLoWord of arg2 equals 129.
                if (Util.GetLoWord(msg.arg2) == 129)
                    ShowProcessDialog(false);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        initialize(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Replaces the stored intent so getIntent returns the new one, then reruns the whole setup
        // for it.
        setIntent(intent);
        initialize(intent);
    }

    /**
     * Linear search comparing DIDs with Util.CompareDID. Returns the first matching index, or -1
     * when there is no match or the list is empty.
     */
    int FindCameraInExistList(String did) {
        int count = mApp.GetCameraList().size();
        int pos;
        for (pos=0; pos < count; pos++) {
            if (Util.CompareDID(mApp.GetCameraList().get(pos).getDID(), did))
                break;
        }
        if (pos >= count)
            pos = -1;

        return pos;
    }

    public void initialize(Intent intent) {
        // A non-empty "guest" DID selects the camera by lookup; otherwise the "focused" index is
        // used directly.
        String guest = intent.getStringExtra("guest");
        clearNotification();

        mApp = (JCameraApp) getApplication();
        initalizeIfNecessary();

        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(this);
            audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(
                        AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                }
            });
            audioManager.updateAudioDeviceState();
        }
        int pos;
        if (guest == null || guest.isEmpty()) {
            pos = intent.getIntExtra("focused", -1);
        }
        else {
            pos = FindCameraInExistList(guest);
        }
        int playback = intent.getIntExtra("play", -1);

        // Returns without rebuilding when the position is invalid or unchanged and the playback
        // cursor also matches. For example, a repeated intent for the same live camera (play -1,
        // cursor -1) does nothing.
        if (pos < 0 || pos == mPos) {
            if (playback == mPlayCursor)
                return;
        }

        // The previous camera is deactivated with stop set, which saves its thumbnail before the
        // views are replaced.
        if (mPos >= 0)
            ActiveCamera(false, true);

        mPos = pos;
        // The layout is rebuilt on every accepted intent, so every view reference below is fetched
        // again.
        setContentView(R.layout.live);
        if (findViewById(R.id.btn_right) != null)
            ((ImageButton) findViewById(R.id.btn_right)).setImageResource(R.drawable.btn_more);

        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

        keepScreenOn(true);
        mRecvChannel = intent.getIntExtra("channel", 0);
        mPlayCursor = playback;
        // Playback mode holds exactly when the "play" extra is non-negative. Bit 8 then marks the
        // receive mode, e.g. 3 becomes 11, and clearing it returns 11 to 3 for live view.
        mPlayback = mPlayCursor >= 0;
        mAudioMute = !mPlayback;
        mTalkMode = false;
        if (mPlayback) mRecvMode |= 8; else mRecvMode &= ~8;
        // Live view never draws this toolbar state, because updateToolbar and the play/pause item
        // exist only in playback.
        mToolbarId = mPlayback ? TOOLBAR_ICON_PLAY : TOOLBAR_ICON_REFRESH;
        mCamera = mApp.GetCamera(mPos);

        live_view = findViewById(R.id.live_view2);
        mRecButton = findViewById(R.id.rec_btn);
        mStateInfo  = findViewById(R.id.stateinfo);
        mRecButton.setOnClickListener(this);
        // Forced so the record button is hidden on the fresh layout whatever mRecState held
        // before.
        updateRecIndicator(REC_STATE_NONE, true);

        if (mCamera != null) {
            setWindowText(mCamera.getName());
        }

        // Routes native session notifications to this activity's handler; connect and goingToDo
        // reclaim it if another handler took over.
        JniIntf.set_session_notifier(mHandler);

        CreateBottomMenu();

        // Forced so the bottom-menu visibility matches the camera's stored flags even if they
        // equal mDevFlags.
        if (mCamera != null)
            updateDevFlag(mCamera.getFlag(), true);

        int orientation = getResources().getConfiguration().orientation;
        mLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateOrientation(mLandscape);

        detector = new SimpleGestureFilter(this, this);
        detector.setMode(1);
        live_view.setSingleGestureDetector(detector);

        // onTimer does nothing while this is false; it is re-read here and in connect only.
        mNetworkEnabled = NetworkCheck.isNetworkAvailable(this);
        if (!mNetworkEnabled) {
            updateStateInfo(R.string.warning_networkerror);
        }

        // Asks for four permissions under request key 61. Only when all are granted does it start
        // the tick timer and arm auto-activation, so without them the session is never opened from
        // here.
        PermissionManager.Builder()
                .key(61)
                .permission(PermissionEnum.WRITE_EXTERNAL_STORAGE, PermissionEnum.RECORD_AUDIO, PermissionEnum.GET_ACCOUNTS,  PermissionEnum.READ_PHONE_STATE)
                .askAgain(true)
                .askAgainCallback(new AskAgainCallback() {
                    public void showRequestPermission(UserResponse response) {
                    }

                })
                .callback(new SimpleCallback() {
                    @Override
                    public void result(boolean allPermissionsGranted) {
                        if (allPermissionsGranted) {
                            startTimer(500, 500); // Start active camera at timer message handler
                            mCameraAutoActive = true;
                        }
                    }
                })
                .ask(this);
    }

    /**
     * Plays at most once per request. It fires on the first request, or when the last sound was
     * under 5 s ago: with the last one at tick 1000, a request at 4000 plays, while one at 7000 is
     * skipped and the flag stays set. The shared "volume" and "vibration" settings default to 1,
     * which is on.
     */
    void playSoundIfNecessary() {
        if (mPlaySound && (mPlaySoundTick == 0 || (Util.getSystemTick() - mPlaySoundTick) < 5000)) {
            if (Util.getSharedInt(this, "volume", 1) > 0)
                alert();
            if (Util.getSharedInt(this, "vibration", 1) > 0)
                vibrate();
            mPlaySoundTick = Util.getSystemTick();
            mPlaySound = false;
        }
    }

    /**
     * Runs on every initialize: it loads the camera list if needed and initializes the native
     * library and its media layer.
     */
    void initalizeIfNecessary() {
        mApp.LoadCameraListIfNecessary();
        JniIntf.native_initialize(5);
        JniIntf.native_media_initialize(this);
    }

    /**
     * Cancels the notification posted under the app_name id, because opening this screen answers
     * it.
     */
    void clearNotification() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(R.string.app_name);
    }

    /**
     * Stops any ringtone still playing so only one plays at a time. Nothing plays when the app
     * gives no notification sound.
     */
    void alert() {
        Uri soundUri = JCameraApp.getNotificationResource(this);
        if (soundUri == null)
            return;
        if (mRingTone != null) {
            mRingTone.stop();
            mRingTone = null;
        }
        mRingTone = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
        mRingTone.play();
    }

    void vibrate() {
        Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null)
            return;
        // Android reads alternating off/on durations: wait 100 ms, vibrate 200, pause 100, vibrate
        // 300; -1 means no repeat.
        long[] pattern = { 100, 200, 100, 300 };
        vibrator.vibrate(pattern, -1);
    }

    /**
     * Creates the screen-bright wake lock lazily and acquires it only when it is not held. Turning
     * it off releases and discards it, so the next call creates a new lock.
     */
    public void keepScreenOn(boolean value) {
        if (value) {
            if (mWakeLock == null && mPowerManager != null)
                mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "elrocam");
            if (mWakeLock != null && !mWakeLock.isHeld())
                mWakeLock.acquire();
        }
        else {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }

    /**
     * Playback gets prev/play/next and loses the right-hand button. Live view gets snapshot,
     * gallery, speaker, talk and settings.
     */
    public void CreateBottomMenu() {
        if (mPlayback) {
            addMenuItem(MENU_ID_PREV, R.drawable.ic_prev);
            addMenuItem(MENU_ID_PLAYPAUSE, R.drawable.ic_play);
            addMenuItem(MENU_ID_NEXT, R.drawable.ic_next);

            View vw = findViewById(R.id.btn_right);
            vw.setVisibility(View.GONE);
        }
        else {
            addMenuItem(MENU_ID_SNAPSHOT, R.drawable.btn_snap);
            addMenuItem(MENU_ID_GALLERY, R.drawable.btn_gallery);
            addMenuItem(MENU_ID_SPEAKER, R.drawable.spk_off);
            addMenuItem(MENU_ID_TALK, R.drawable.mic_off);
            addMenuItem(MENU_ID_SETTINGS, R.drawable.btn_evtlist);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updateOrientation(mLandscape);
    }

    /**
     * Landscape puts the state bar at the top over a solid bottom bar, hides the top bar and gives
     * the video frame weight 1. Portrait places the state bar above the bottom bar with weight
     * 0.4. The record button's top margin is cut to a third in portrait, e.g. 30 px becomes 10.
     * The record button sits top-right and the light button top-left.
     */
    void updateOrientation(boolean landscape) {
        RelativeLayout.LayoutParams relativePrams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (landscape) {
            findViewById(R.id.bottom_bar).setBackgroundColor(getResources().getColor(R.color.bar_color));
            relativePrams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            findViewById(R.id.bottom_bar).setBackgroundResource(R.drawable.top_bg_color);
            relativePrams.addRule(RelativeLayout.ABOVE, R.id.bottom_bar);
        }

        findViewById(R.id.top_bar).setVisibility(landscape ? View.GONE : View.VISIBLE);
        findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
        findViewById(R.id.statebar).setVisibility(View.VISIBLE);
        findViewById(R.id.statebar).setLayoutParams(relativePrams);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, landscape ? 1 : 0.4f);
        findViewById(R.id.frame_live).setLayoutParams(linearParams);

        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int)getResources().getDimension(R.dimen.rec_v_margin);
        if (!landscape)
            margin = margin / 3;
        params1.setMargins(0, margin, (int)getResources().getDimension(R.dimen.rec_h_margin), 0);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mRecButton.setLayoutParams(params1);
        mRecButton.setVisibility(mRecState == REC_STATE_NONE ? View.GONE : View.VISIBLE);

        params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins((int)getResources().getDimension(R.dimen.rec_h_margin), margin, 0, 0);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        findViewById(R.id.light_btn).setLayoutParams(params1);
        findViewById(R.id.light_btn).setOnClickListener(this);

        if (live_view != null)
            live_view.invalidate();
    }

    /**
     * In playback it swaps the play/pause icon for mToolbarId. In live view the right button shows
     * when flag 0x01 or 0x10 is set and talk hides when 0x01 is set; with the default flags 6 the
     * right button is gone and talk is visible.
     */
    public void updateBottomMenu() {
        if (mPlayback) {
            ImageButton item = findViewById(MENU_ID_PLAYPAUSE);
            if (item != null) {
                switch (mToolbarId) {
                case TOOLBAR_ICON_PLAY:
                    item.setImageResource(R.drawable.ic_play);
                    break;
                case TOOLBAR_ICON_PAUSE:
                    item.setImageResource(R.drawable.ic_pause);
                    break;
                case TOOLBAR_ICON_REFRESH:
                    item.setImageResource(R.drawable.icon_refresh);
                    break;
                }
            }
        }
        else  {
            ImageButton item = findViewById(R.id.btn_right);
            if (item != null) {
                if ((mDevFlags & 0x01) != 0) {
                    item.setVisibility(View.VISIBLE);
                }
                else if ((mDevFlags & 0x10) != 0) {
                    item.setVisibility(View.VISIBLE);
                }
                else {
                    item.setVisibility(View.GONE);
                }
                if (item.getVisibility() == View.VISIBLE) {
                    item.setOnClickListener(this);
                }
            }
            item = findViewById(MENU_ID_TALK);
            if (item != null) {
                if ((mDevFlags & 0x01) != 0) {
                    item.setVisibility(View.GONE);
                }
                else {
                    item.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with connect in onResume, so the session and timer run only while the activity is
        // in front.
        disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calling disconnect again after onPause does little, since the activation and timer
        // methods return early when already off. The notifier is cleared only if it is still ours,
        // so another screen's handler is left in place.
        disconnect();
        if (JniIntf.get_session_notifier() == mHandler)
            JniIntf.set_session_notifier(null);
        live_view.setSingleGestureDetector(null);
    }

    /**
     * Rebuilds the audio manager that disconnect dropped, reclaims the notifier and arms
     * auto-activation, so the first tick 500 ms later opens the session.
     */
    private void connect() {
        keepScreenOn(true);
        if (audioManager == null) {
            audioManager = AppRTCAudioManager.create(this);
            audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                @Override
                public void onAudioDeviceChanged(
                        AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                }
            });
            audioManager.updateAudioDeviceState();
        }
        Handler handler = JniIntf.get_session_notifier();
        if (handler != mHandler)
            JniIntf.set_session_notifier(mHandler);

        mNetworkEnabled = NetworkCheck.isNetworkAvailable(this);
        mCameraAutoActive = true;
        startTimer(500, 500);
    }

    /**
     * Deactivates first so the session is detached (and the live thumbnail saved) before audio
     * routing and the timer stop.
     */
    private void disconnect() {
        if (mPlayback)
            ActivePlayback(false, 0);
        else {
            ActiveCamera(false, true);
        }
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        keepScreenOn(false);
        stopTimer();
    }

    /**
     * Receives both the bottom-menu ids and the R.id of clicked layout buttons; it returns true
     * for every id.
     */
    @Override
    public boolean onMenuItemSelected(int id) {
        switch (id) {
        case MENU_ID_REFRESH:
            if (!mNetworkEnabled)
                updateStateInfo(R.string.warning_networkerror);
            else
                RefreshCamera();
            break;

        case MENU_ID_PREV:
            playnext(false);
            break;

        case MENU_ID_PLAYPAUSE:
            // No session info or a negative position triggers a full refresh. Within 500 ms of the
            // end it restarts the same event unless paused, e.g. 29600 + 500 >= 30000. Otherwise
            // it toggles pause.
            if (mCamera.getSessionId() >= 0) {
                int position = JniIntf.native_playback_elapse(mCamera.getSessionId());
                int duration = JniIntf.native_playback_duration(mCamera.getSessionId());
                if (JniIntf.native_get_session_info(mCamera.getSessionId(), null) <= 0 ||
                        position < 0) {
                    RefreshCamera();
                }
                else if (position + 500 >= duration) {
                    if (!mPaused) {
                        ActivePlayback(false, mPlayCursor);
                        ActivePlayback(true, mPlayCursor);
                    }
                }
                else {
                    playpause(!mPaused);
                }
            }
            break;

        case MENU_ID_NEXT:
            playnext(true);
            break;

        case MENU_ID_SNAPSHOT:
            if (mCamera != null && mCamera.getSessionId() >= 0) {
                // Creates the camera's folder first, then asks native code for the file with 80 as
                // its second argument. A media scan follows so gallery apps see the picture.
                Util.createDirIfNotExists(getSnapshotPath(true));
                String name = getSnapshotPath(false);
                if (JniIntf.native_snapshot(mCamera.getSessionId(), 80, name) >= 0) {
                    DialogUtil.showToast(this, R.string.snap_saved);
                    scanFileAsync(name);
                } else {
                    DialogUtil.showToast(this, R.string.snap_fail);
                }
            }
            break;

        case MENU_ID_GALLERY:
            // restoreState turns talk off and mutes before leaving for another screen.
            restoreState();
            mIntent.putExtra("scan", true);
            mIntent.setClass(this, GalleryActivity.class);
            startActivity(mIntent);
            break;

        case MENU_ID_VIDEO:
            break;

        case MENU_ID_TALK:
            // Talk and speaker exclude each other: turning talk on mutes the speaker and turning
            // it off unmutes it, while unmuting the speaker turns talk off.
            mTalkMode = toggleTalk();
            enableSpeaker(!mTalkMode);
            break;

        case MENU_ID_SPEAKER:
            toggleSpeaker();
            if (!mAudioMute)
                enableTalk(false);
            break;

        case MENU_ID_SETTINGS:
            restoreState();
            // The settings button opens the channel selector, the event list or the settings page
            // depending on the device flags.
            if ((mDevFlags & 0x01) != 0)
                ShowChannelSelector(4);
            else if ((mDevFlags & 0x10) != 0)
                ShowEventList();
            else
                ShowMore();
            break;

        case R.id.btn_right:
            restoreState();
            ShowMore();
            break;

        case R.id.rec_btn:
            toogleRecord();
            break;

        case R.id.light_btn:
            // Flips the light with custom control 7 according to the state the session reports;
            // nothing is sent without session info.
            if (JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo) > 0) {
                if (mSessionInfo.getLightingState() != 0)
                    JniIntf.native_custom_control(mCamera.getSessionId(), 7, 0, 0);
                else
                    JniIntf.native_custom_control(mCamera.getSessionId(), 7, 1, 0);
            }
            break;
        }
        return true;
    }

    /**
     * Flips the mute flag only when session info is available, but redraws the speaker button
     * either way.
     */
    private void toggleSpeaker() {
        if (mCamera != null) {
            if (JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo) > 0) {
                mAudioMute = !mAudioMute;
                JniIntf.native_set_mute(mCamera.getSessionId(), mAudioMute);
            }
            ImageButton item = findViewById(MENU_ID_SPEAKER);
            item.setBackgroundResource(mAudioMute ? R.drawable.flat_button : R.drawable.button_normal_color);
            item.setImageResource(mAudioMute ? R.drawable.spk_off : R.drawable.spk_on);
        }
    }

    private void enableSpeaker(boolean enabled) {
        if (mCamera != null) {
            if (JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo) > 0) {
                mAudioMute = !enabled;
                JniIntf.native_set_mute(mCamera.getSessionId(), mAudioMute);
            }
            ImageButton item = findViewById(MENU_ID_SPEAKER);
            item.setBackgroundResource(mAudioMute ? R.drawable.flat_button : R.drawable.button_normal_color);
            item.setImageResource(mAudioMute ? R.drawable.spk_off : R.drawable.spk_on);
        }
    }

    /**
     * Chooses by what the device reports. While it records and mRecState is at most PENDING_START,
     * a stop is scheduled. While it is idle and the state is NORMAL, a start is scheduled.
     * MEMORY_FULL only repeats the warning. The command is posted on the next connected tick.
     */
    private void toogleRecord() {
        if (mCamera != null) {
            if (JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo) > 0) {
                if (mSessionInfo.getRecord() != 0) {
                    if (mRecState <= REC_STATE_PENDING_START) {
                        goingToDo(7);   // manual record stop
                        updateRecIndicator(REC_STATE_PENDING_STOP, false);
                    }
                }
                else if (mRecState >= REC_STATE_NORMAL && mRecState < REC_STATE_RECORDING) {
                    goingToDo(6);   // manual record start
                    updateRecIndicator(REC_STATE_PENDING_START, false);
                }
                else if (mRecState == REC_STATE_MEMORY_FULL) {
                    showWarning(R.string.sdmemfull);
                    updateRecIndicator(REC_STATE_MEMORY_FULL, false);
                }
            }
        }
    }

    /**
     * Resets talk and mute before leaving. The light icon uses the last cached session info rather
     * than a fresh query.
     */
    private void restoreState() {
        mTalkMode = false;
        mAudioMute = true;
        if (mCamera != null) {
            updateLeftIcon(false, mSessionInfo.getLightingState() != 0);
            JniIntf.native_set_talk(mCamera.getSessionId(), false, false);
        }
        enableSpeaker(false);
    }

    /**
     * Returns the new talk state. With no session info the current talk reads as 0, so talk is
     * switched on.
     */
    private boolean toggleTalk() {
        boolean result = false;
        if (mCamera != null) {
            int talk = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo) > 0 ? JniIntf.native_get_talk(mCamera.getSessionId()) : 0;
            result = talk <= 0;
            updateLeftIcon(result, mSessionInfo.getLightingState() != 0);
            JniIntf.native_set_talk(mCamera.getSessionId(), result, false);
        }
        return result;
    }

    /**
     * Queries the current talk state and calls native only when it differs from the request; the
     * icons are redrawn in every case.
     */
    private void enableTalk(boolean enabled) {
        if (mCamera != null) {
            int status = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
            updateLeftIcon(enabled, mSessionInfo.getLightingState() != 0);
            int talk = 0;
            if (status > 0)
                talk = JniIntf.native_get_talk(mCamera.getSessionId());
            if ((talk > 0) != enabled)
                JniIntf.native_set_talk(mCamera.getSessionId(), enabled, false);
        }
    }

    /**
     * The light button is shown only when the camera flag 0x200 is set, the bars are visible and
     * session info is available.
     */
    public void updateLeftIcon(boolean talking, boolean light) {
        ImageButton item = findViewById(R.id.light_btn);
        item.setBackgroundResource(light ? R.drawable.light_on : R.drawable.light_off);
        ImageButton talkItem = findViewById(MENU_ID_TALK);
        talkItem.setBackgroundResource(talking ? R.drawable.button_normal_color : R.drawable.flat_button);
        talkItem.setImageResource(talking ? R.drawable.mic_on : R.drawable.mic_off);
        int state = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
        int visible = isFullScreen() || state <= 0 ? View.GONE : View.VISIBLE;
        if ((mCamera.getFlag() & 0x200) != 0)
            item.setVisibility(visible);
        else
            item.setVisibility(View.GONE);
    }

    /**
     * The guard stops a second schedule while ticking. stopTimer discards both the Timer and the
     * task because a cancelled Timer or an already scheduled TimerTask cannot be scheduled again.
     */
    public void startTimer(long delay, long period) {
        if (!mTimerActive) {
            if (mTimer == null)
                mTimer = new Timer();
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = 100;
                        mHandler.sendMessage(msg);
                    }
                };
            }
            mTimer.schedule(mTimerTask, delay, period);
            mTimerActive = true;
        }
    }

    public void stopTimer() {
        if (mTimerActive) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mTimerTask = null;
            }
            mTimerActive = false;
        }
    }

    /**
     * Bit 4 is added only while talking in live view on a device without flag 0x01. For example,
     * mode 3 while talking is sent as 7, and in playback 11 is sent as 11.
     */
    public void ChangeRecvMode(int channel, int mode) {
        if (mCamera != null) {
            if (JniIntf.native_get_talk(mCamera.getSessionId()) > 0 && !mPlayback && (mDevFlags & 0x01) == 0)
                mode |= 4;
            else
                mode &= ~4;
            JniIntf.native_set_recv_mode(mCamera.getSessionId(), channel, mode);
            Util.trace("Change channel: " + channel + ", mode: " + mode);
        }
    }

    void onTimer() {
        if (mCamera != null && mNetworkEnabled) {
            if (mPlayback) {
                // The first tick after connect activates the playback session; later ticks start
                // the pending event and refresh the time display.
                if (mCameraAutoActive && !mCameraActived) {
                    ActivePlayback(true, mPlayCursor);
                    mCameraAutoActive = false;
                }
                else {
                    if (JniIntf.native_get_session_info(mCamera.getSessionId(), null) > 0) {
                        ShowProcessDialog(false);
                        if (mActionPending) {
                            // Mode 0 starts the chosen event on the view's surface. Modes 1, 2 and
                            // 3 are used elsewhere to stop, pause and resume it.
                            JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 0, live_view.getHolder().getSurface());
                            mPaused = false;
                            mActionPending = false;
                        }
                    }
                    if (!mShowProgress)
                        updateState();
                }
            }
            else {
                if (mCameraAutoActive && !mCameraActived) {
                    ActiveCamera(true, false);
                    enableTalk(false);
                    mCameraAutoActive = false;
                }
                else if (mSessionInfo != null) {
                    // Each live tick refreshes mSessionInfo and copies the reported device flags
                    // into mDevFlags and the camera.
                    int status = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
                    if (status > 0) {
                        updateDevFlag(mSessionInfo.getFlag(), false);
                    }

                    // While the spinner is shown, only status 2 hides it, and the rest of the tick
                    // is skipped.
                    if (mShowProgress) {
                        if (status == 2)
                            ShowProcessDialog(false);
                    } else if (status > 0 && mSessionInfo != null) {

                        if ((mDevFlags & 0x01) != 0) {
                            if ((mDevFlags & 0x10000) != 0)
                                String.format(getResources().getString(R.string.live_stateinfo_format3),
                                    mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p),
                                    mRecvChannel + 1,
                                    mSessionInfo.getBitrate() * 8 / 1024);
                            else
                                String.format(getResources().getString(R.string.live_stateinfo_format1),
                                    mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p),
                                    mRecvChannel + 1,
                                    mSessionInfo.getFramerate(),
                                    mSessionInfo.getBitrate() * 8 / 1024);
                        } else {
                            if ((mDevFlags & 0x10000) != 0)
                                String.format(getResources().getString(R.string.live_stateinfo_format4),
                                    mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p),
                                    mSessionInfo.getBitrate() * 8 / 1024);
                            else
                                String.format(getResources().getString(R.string.live_stateinfo_format2),
                                    mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p),
                                    mSessionInfo.getFramerate(),
                                    mSessionInfo.getBitrate() * 8 / 1024);
                        }
                        // The status line shows only whether the peer id marks a relayed or a
                        // peer-to-peer link.
                        updateStateInfo(String.format(getResources().getString(R.string.live_stateinfo_format5),
                            mSessionInfo.getPeerID() > 0 ? getResources().getString(R.string.relay) : getResources().getString(R.string.p2p)));
                        // The push-server request takes priority. Otherwise a device-info query
                        // runs immediately after activation (tick 0) and then whenever at least
                        // 5000 ms have passed and no other action is waiting.
                        if (mUpdatePushIp) {
                            mUpdatePushIp = false;
                            mActionToDo = 10;   // set push server
                        }
                        else {
                            if ((mGetDevInfoTick == 0 || (Util.getSystemTick() - mGetDevInfoTick) >= GET_DEVINFO_INTERVAL) && mActionToDo == 0) {
                                mActionToDo = 5;   // query device info
                                mGetDevInfoTick = Util.getSystemTick();
                            }
                        }

                        // Run the pending action
                        if (mActionToDo != 0) {
                            // Record start/stop scheduled by goingToDo runs here too, so it waits
                            // for a tick with the session connected and no spinner shown.
                            doAction(mActionToDo);
                            mActionToDo = 0;
                        }

                        // Pending states resolve only once the device confirms: pending start
                        // becomes recording, and pending stop returns to normal.
                        if (mRecState == REC_STATE_PENDING_START && mSessionInfo.getRecord() != 0)
                            mRecState = REC_STATE_RECORDING;
                        if (mRecState == REC_STATE_PENDING_STOP && mSessionInfo.getRecord() == 0)
                            updateRecIndicator(REC_STATE_NORMAL, false);

                        // Recording redraws the indicator every tick to blink. The <= RECORDING
                        // test keeps PENDING_STOP and MEMORY_FULL from being overwritten.
                        if (mSessionInfo.getRecord() != 0) {
                            mRecCounter++;
                            if (mRecState <= REC_STATE_RECORDING)
                                updateRecIndicator(REC_STATE_RECORDING, false);
                        } else if (mRecState == REC_STATE_RECORDING) {
                            updateRecIndicator(REC_STATE_NORMAL, false);
                        }

                        boolean talking = JniIntf.native_get_talk(mCamera.getSessionId()) > 0;
                        updateLeftIcon(talking, mSessionInfo.getLightingState() != 0);
                    }
                }
            }
        }
    }

    /**
     * Reclaims the notifier so the ioctrl reply reaches this handler. The action overwrites any
     * one still waiting.
     */
    void goingToDo(int flag) {
        if (mCamera != null) {
            Handler handler = JniIntf.get_session_notifier();
            if (handler != mHandler)
                JniIntf.set_session_notifier(mHandler);
            mActionToDo = flag;
        }
    }

    /**
     * Action 5 posts ioctrl 9 and then 23; if 9 fails, neither request is marked. Actions 6 and 7
     * post 24 and 25 for the current channel, and 10 posts 54. Each successful post sets a flag
     * that endAction clears on the reply.
     */
    void doAction(int flags) {
        if (flags == 5) {
            if (mActionFlags != 0) {
                mActionFlags = 0;
            }

            if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 9, 0, 0) < 0)
                return;
            mActionFlags |= ACTION_FLAG_GETCONFIGONOFF;

            if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0)
                mActionFlags |= ACTION_FLAG_GETDEVINFO;
        }
        else if (flags == 6) {
            JniIntf.native_post_ioctrl(mCamera.getSessionId(), 24, mRecvChannel, 0);
        }
        else if (flags == 7) {
            JniIntf.native_post_ioctrl(mCamera.getSessionId(), 25, mRecvChannel, 0);
        }
        else if (flags == 10) {
            if (mActionFlags != 0) {
                mActionFlags = 0;
            }

            // The int widens with its sign, so the native call receives the long -608280518, not
            // the unsigned 32-bit form of the int.
            if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 54, PUSH_SERVER_IP, 0) < 0)
                return;
            mActionFlags |= ACTION_FLAG_SETPUSHSERVER;
        }
    }

    /**
     * Reply 9 takes the second byte produced by Util.intToBytes as the SD-overwrite switch. Reply
     * 23 sets the record state from the device info: full storage without overwrite gives
     * MEMORY_FULL, any storage below RECORDING gives NORMAL, and no storage gives NONE. Other
     * cases, such as an ongoing recording with free space, are left unchanged.
     */
    void endAction(int flags, int value) {
        if (flags == 9) {
		    byte[] bytes = Util.intToBytes(value);
	        mEnableSDOverwrite = bytes[1] != 0;
	        mActionFlags &= ~ACTION_FLAG_GETCONFIGONOFF;
        }
	    else if (flags == 23) {
            mActionFlags &= ~ACTION_FLAG_GETDEVINFO;
            if (JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo) >= 0) {
                if (mDeviceInfo.getTotalSpace() > 0 && mDeviceInfo.isMemoryFull() && !mEnableSDOverwrite) {
                    updateRecIndicator(REC_STATE_MEMORY_FULL, false);
                    showWarning(R.string.sdmemfull);
                } else if (mDeviceInfo.getTotalSpace() > 0 && mRecState < REC_STATE_RECORDING) {
                    updateRecIndicator(REC_STATE_NORMAL, false);
                } else if (mDeviceInfo.getTotalSpace() <= 0) {
                    updateRecIndicator(REC_STATE_NONE, false);
                }
                // When the stored password equals the literal compared here, the change-password
                // wizard replaces this screen.
                if (mCamera.getPassword().compareTo("000000") == 0)
                    showChangePWDView();
            }
	    }
        else if (flags == 54) {
            mActionFlags &= ~ACTION_FLAG_SETPUSHSERVER;
        }
    }

    /**
     * Passes the camera index and view type to the wizard, then finishes so Back does not return
     * to the live view.
     */
    void showChangePWDView() {
        mBundle.putSerializable("focused", mPos);
        mBundle.putSerializable("view", WizardActivity.WIZARD_VIEW_TYPE_CHANGEPWD);
        mIntent.putExtras(mBundle);
        mIntent.setClass(this, WizardActivity.class);
        startActivity(mIntent);
        finish();
    }

    /**
     * Writes the flags back to the camera so the next initialize starts from the last reported
     * value.
     */
    void updateDevFlag(int flags, boolean force) {
        if (mDevFlags != flags || force) {
            mDevFlags = flags;
            if (!mPlayback)
                updateBottomMenu();
        }
        if (mCamera != null && mCamera.getFlag() != flags)
            mCamera.setFlag(flags);
    }

    /**
     * Builds "date time  CHn mm:ss/mm:ss" for the current event, with the event time in seconds
     * converted to milliseconds. Positions round to the nearest second: 65400 ms gives 01:05 and
     * 125000 ms gives 02:05. Minutes are not capped, so 6000 s prints as 100:00.
     */
    void updateState() {
        if (mCamera != null) {
            int status = JniIntf.native_get_session_info(mCamera.getSessionId(), mSessionInfo);
            if (status > 0) {
                long time = mApp.getEventTime(mPlayCursor);
                int channel = mApp.getEventChannel(mPlayCursor);
                if (time > 0)
                    mDate.setTime(time * 1000);
                int position = JniIntf.native_playback_elapse(mCamera.getSessionId());
                int duration = JniIntf.native_playback_duration(mCamera.getSessionId());

                if (position < 0)
                    position = 0;
                if (duration < 0)
                    duration = 0;

                int posSecond = (position + 500) / 1000;
                int durSecond = (duration + 500) / 1000;

                if (mStringBuilder != null) {
                    mStringBuilder.setLength(0);
                    mStringBuilder.append(CalendarUtil.convertDateTimeToString(mDate, "yyyy-MM-dd HH:mm:ss  "));
                    // The channel label appears only for channels 0 to 3, printed from 1.
                    if (channel < 4) {
                        mStringBuilder.append(getResources().getString(R.string.state_CH));
                        mStringBuilder.append((channel + 1) + " ");
                    }

                    int value = posSecond / 60;
                    if (value < 10)
                        mStringBuilder.append(0);
                    mStringBuilder.append(value);
                    mStringBuilder.append(":");
                    value = posSecond % 60;
                    if (value < 10)
                        mStringBuilder.append(0);
                    mStringBuilder.append(value);
                    mStringBuilder.append("/");
                    value = durSecond / 60;
                    if (value < 10)
                        mStringBuilder.append(0);
                    mStringBuilder.append(value);
                    mStringBuilder.append(":");
                    value = durSecond % 60;
                    if (value < 10)
                        mStringBuilder.append(0);
                    mStringBuilder.append(value);

                    updateStateInfo(mStringBuilder.toString());
                }
                // Playback counts as ended when position and duration round to the same second,
                // which switches the icon back to play.
                updateToolbar(posSecond == durSecond, status);
            }
            else {
                updateStateInfo(R.string.connection_lost);
                updateToolbar(false, status);
            }
        }
    }

    /**
     * Acts only on a change; showing the spinner also sets the connecting text.
     */
    void ShowProcessDialog(boolean visible) {
        if (mShowProgress != visible) {
            showCenterProgressbar(visible);
            if (visible)
                updateStateInfo(R.string.connting2yourcamera);
            mShowProgress = visible;
        }
    }

    void updateStateInfo(String info) {
        // Suppressed for 1500 ms after a warning: with a warning at tick 10000, updates before
        // 11500 are dropped.
        if (mShowWarningTick > 0 && Util.getSystemTick() - mShowWarningTick < (1000 + 500))
            return;
        if (mStateInfo == null)
            mStateInfo = findViewById(R.id.stateinfo);
        if (mStateInfo != null) {
            mStateInfo.setText(info);
            mStateInfo.setTextColor(getResources().getColor(R.color.state_text_normal));
        }
    }

    void updateStateInfo(int id) {
        if (mShowWarningTick > 0 && Util.getSystemTick() - mShowWarningTick < (1000 + 500))
            return;
        if (mStateInfo == null)
            mStateInfo = findViewById(R.id.stateinfo);
        if (mStateInfo != null) {
            mStateInfo.setText(id);
            mStateInfo.setTextColor(getResources().getColor(R.color.state_text_normal));
        }
    }

    /**
     * Bypasses the suppression window and starts a new one.
     */
    void showWarning(int id) {
        if (mStateInfo == null)
            mStateInfo = findViewById(R.id.stateinfo);
        if (mStateInfo != null) {
	        mStateInfo.setText(id);
	        mStateInfo.setTextColor(getResources().getColor(R.color.state_text_error));
        }
        mShowWarningTick = Util.getSystemTick();
    }

    void updateToolbar(boolean ending, int status) {
        if (mPlayback) {
            // With the session connected the icon is play when ended or paused, and pause
            // otherwise; without it the icon is refresh. The menu is redrawn only on a change.
            int toolbarId = status > 0 ? (ending || mPaused ? TOOLBAR_ICON_PLAY : TOOLBAR_ICON_PAUSE) : TOOLBAR_ICON_REFRESH;
            if (toolbarId != mToolbarId) {
                mToolbarId = toolbarId;
                updateBottomMenu();
            }
        }
    }

    /**
     * Sends mode 2 to pause or 3 to resume the current event, and only when the state actually
     * changes.
     */
    void playpause(boolean pause) {
        if (pause != mPaused) {
            mPaused = pause;
            if (mPaused)
                JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 2, null);
            else
                JniIntf.native_play_event(mCamera.getSessionId(), mApp.getEventIdx(mPlayCursor), 3, null);
        }
    }

    /**
     * Moves the cursor one step and clamps it to the list. With 5 events and cursor 4, "next"
     * gives 5, which is clamped back to 4, so nothing reloads. An empty list clamps to 0.
     */
    void playnext(boolean next) {
        if (mPlayback && mCamera.getSessionId() >= 0) {
            int cursor = mPlayCursor;
            int max = mApp.GetEventList().size();

            if (next) cursor++;
            else cursor--;
            if (cursor >= max - 1)
                cursor = max - 1;
            if (cursor <= 0)
                cursor = 0;
            if (cursor != mPlayCursor) {
                ActivePlayback(false, mPlayCursor);
                mPlayCursor = cursor;
                ActivePlayback(true, mPlayCursor);
            }
        }
    }

    /**
     * Opens the settings page for this camera through the shared intent and bundle.
     */
    void ShowMore() {
        mBundle.putSerializable("focused", mPos);
        mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_SETTINGS);
        mIntent.putExtras(mBundle);
        mIntent.setClass(this, PrefrenceActivity.class);
        startActivity(mIntent);
    }

    /**
     * Sets only the camera index, so the shared intent still carries extras put by earlier
     * launches.
     */
    void ShowEventList() {
        mIntent.putExtra("focused", mPos);
        mIntent.setClass(this, EvtListActivity.class);
        startActivity(mIntent);
    }

    /**
     * Lists the channels only when max exceeds 1. The chosen index becomes mRecvChannel and the
     * receive mode is sent again for it.
     */
    void ShowChannelSelector(int max) {
        if (max > 1) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.select_channel)
                .setSingleChoiceItems(R.array.menu_channels, mRecvChannel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        if (mRecvChannel != pos)
                            mRecvChannel = pos;
                        ChangeRecvMode(mRecvChannel, mRecvMode);
                        dialog.dismiss();
                    }
                }).create().show();
        }
    }

    /**
     * Uses the same channel field and receive-mode call as the channel selector, with the stream
     * list as choices.
     */
    void ShowStreamSelector(int max) {
        if (max > 1) {
            new AlertDialog.Builder(this)
                .setTitle(R.string.select_stream)
                .setSingleChoiceItems(R.array.menu_streams, mRecvChannel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        if (mRecvChannel != pos)
                            mRecvChannel = pos;
                        ChangeRecvMode(mRecvChannel, mRecvMode);
                        dialog.dismiss();
                    }
                }).create().show();
        }
    }

    /**
     * Closing the session and clearing mCameraActived makes the activation below open a fresh
     * session instead of returning early.
     */
    void RefreshCamera() {
        if (mCamera != null && mCamera.getSessionId() >= 0) {
            JniIntf.native_close_session(mCamera.getSessionId(), false);
            mCameraActived = false;
        }
        if (mPlayback)
            ActivePlayback(true, mPlayCursor);
        else
            ActiveCamera(true, false);
    }

    /**
     * Activating reopens the session when the id is negative or fails the native check, attaches
     * the surface, applies mute and the receive mode, and resets the warning and device-info ticks
     * so the first connected tick queries at once. Deactivating detaches the surface, and with
     * stop set also passes a thumbnail path and marks the camera updated. Either way the record
     * indicator resets and the spinner shows while activating.
     */
    void ActiveCamera(boolean active, boolean stop) {
        if (mCamera != null && !mPlayback) {
            int sessionId = mCamera.getSessionId();
            if (active != mCameraActived) {
                if (active) {
                    if (sessionId < 0 || JniIntf.native_check_session(sessionId, mCamera.getDID()) < 0) {
                        sessionId = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());
                    }
                    if (sessionId >= 0) {
                        JniIntf.native_active(sessionId, live_view.getHolder().getSurface(), null);
                        JniIntf.native_set_mute(sessionId, mAudioMute);
                    }
                    if (mCamera.getSessionId() != sessionId)
                        mCamera.setSessionId(sessionId);
                    if (sessionId >= 0)
                        ChangeRecvMode(mRecvChannel, mRecvMode);
                    mShowWarningTick = 0;
                    mGetDevInfoTick = 0;
                } else if (sessionId >= 0) {
                    String name = null;
                    if (stop) {
                        Util.createDirIfNotExists(Util.getThumbnailPath("ELRO IPCam", mCamera.getIdStr(), true));
                        name = Util.getThumbnailPath("ELRO IPCam", mCamera.getIdStr(), false);
                        mCamera.setUpdated(true);
                    }
                    JniIntf.native_active(sessionId, null, name);
                }
                updateRecIndicator(REC_STATE_NONE, false);
                mCameraActived = active;
                ShowProcessDialog(active);
            }
        }
    }

    /**
     * Builds the path from external storage, the app folder and the camera id. The file name is a
     * timestamp to the second, so two snapshots within one second get the same name. It reuses
     * mStringBuilder, which updateState shares on the main thread.
     */
    String getSnapshotPath(boolean dirOnly) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String strDate = dateFormat.format(new Date());

        mStringBuilder.setLength(0);
        mStringBuilder.append(Util.getExternalStoragePath());
        mStringBuilder.append("/ELRO IPCam/");
        mStringBuilder.append(mCamera.getIdStr());
        if (dirOnly)
            mStringBuilder.append("/");
        else
            mStringBuilder.append("/" + strDate + ".jpg");
        return mStringBuilder.toString();
    }

    /**
     * Broadcasts a media-scanner request for the file so it shows up in gallery apps.
     */
    public void scanFileAsync(String filename){
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filename));
        scanFileIntent.setData(uri);
        sendBroadcast(scanFileIntent);
    }

    void ActivePlayback(boolean active, int currentindex) {
        int sessionId = mCamera.getSessionId();
        if (mPlayback) {
            // Reclaims the notifier before opening so connection results reach this handler.
            if (active) {
                Handler handler = JniIntf.get_session_notifier();
                if (handler != mHandler)
                    JniIntf.set_session_notifier(mHandler);
            }
            if (active != mCameraActived) {
                // The event is not started here: mActionPending lets the next connected tick start
                // it. Deactivation marks the event played and stops it with mode 1.
                if (active) {
                    if (sessionId < 0 || JniIntf.native_check_session(sessionId, mCamera.getDID()) < 0)
                        sessionId = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());

                    if (mCamera.getSessionId() != sessionId)
                        mCamera.setSessionId(sessionId);

                    if (sessionId >= 0) {
                        JniIntf.native_set_mute(sessionId, mAudioMute);
                        ChangeRecvMode(mRecvChannel, mRecvMode);
                    }

                    mActionPending = true;
                } else if (sessionId >= 0) {
                    mApp.setEventPlayed(mPlayCursor, true);
                    JniIntf.native_play_event(sessionId, mApp.getEventIdx(mPlayCursor), 1, null);
                    mActionPending = false;
                }
                mCameraActived = active;
                ShowProcessDialog(active);
            }
        }
    }

    /**
     * Swipe directions 1 to 4 map to native codes 2, 1, 4 and 3, each with 100 as the last
     * argument. Swipes are ignored in playback or without a session.
     */
    @Override
    public void onSwipe(int direction) {
        int sessionId = mCamera.getSessionId();
        if (sessionId >= 0 && !mPlayback) {
            switch (direction) {
            case 1:
                JniIntf.native_ptz_control(sessionId, 2, 100);
                break;
            case 2:
                JniIntf.native_ptz_control(sessionId, 1, 100);
                break;
            case 3:
                JniIntf.native_ptz_control(sessionId, 4, 100);
                break;
            case 4:
                JniIntf.native_ptz_control(sessionId, 3, 100);
                break;
            }
        }
    }

    /**
     * Full screen means the state bar is hidden, as onSingleTapUp leaves it.
     */
    boolean isFullScreen() {
        LinearLayout statebar = findViewById(R.id.statebar);
        return statebar.getVisibility() == View.GONE;
    }

    @Override
    public void onDoubleTap() {
        // Do nothing
    }

    @Override
    public void onSingleTapUp() {
        LinearLayout statebar = findViewById(R.id.statebar);

        // In landscape the top bar stays hidden, so a tap toggles only the state and bottom bars;
        // in portrait all three are toggled.
        if (mLandscape) {
            if (statebar.getVisibility() == View.GONE) {
                statebar.setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
            } else {
                statebar.setVisibility(View.GONE);
                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            }
        } else {
            if (statebar.getVisibility() == View.GONE) {
                statebar.setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
            } else {
                statebar.setVisibility(View.GONE);
                findViewById(R.id.bottom_bar).setVisibility(View.GONE);
                findViewById(R.id.top_bar).setVisibility(View.GONE);
            }
        }
        // The record button follows the bars and stays hidden whenever the record state is NONE.
        mRecButton.setVisibility(mRecState == REC_STATE_NONE || statebar.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);
    }

    /**
     * Without session info the state falls back to NONE. The button is redrawn when the state
     * changes, on every RECORDING call so it can blink, or when forced, and it is shown only while
     * the bars are visible.
     */
    void updateRecIndicator(int state, boolean force) {
        int sessionId = mCamera.getSessionId();
        int recState = JniIntf.native_get_session_info(sessionId, mSessionInfo) > 0 ? state : REC_STATE_NONE;
        if (mRecState != recState || recState == REC_STATE_RECORDING || force) {
            boolean fullscreen = findViewById(R.id.statebar).getVisibility() == View.GONE;
            int res = 0;
            switch (recState) {
            case REC_STATE_NONE:
                mRecButton.setVisibility(View.GONE);
                res = R.drawable.record_normal;
                break;
            case REC_STATE_MEMORY_FULL:
                mRecButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
                res = R.drawable.record_disabled;
                break;
            case REC_STATE_RECORDING:
                mRecButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
                res = (mRecCounter % 2) != 0 ? R.drawable.record_none : R.drawable.record_normal;
                break;
            case REC_STATE_NORMAL:
                mRecButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
                res = R.drawable.record_normal;
                break;
            case REC_STATE_PENDING_START:
            case REC_STATE_PENDING_STOP:
                mRecButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
                res = R.drawable.record_pressed;
                break;
            }
            if (res != 0)
                mRecButton.setImageResource(res);
            mRecState = recState;
        }
    }
}
