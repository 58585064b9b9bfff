/*
 * Runs one camera operation over a native session: the camera comes from the launching intent,
 * goingToDo opens or reuses a session and queues an action code, and a timer polls the session
 * until it is ready. Timer ticks and native notifications both arrive on mHandler. On each tick,
 * onTimer calls doAction once the state turns positive, or shows an exit dialog when it turns
 * negative. doAction and onVerify do nothing in this class. The timer runs only between resume and
 * pause, and the global session notifier is claimed on resume and in goingToDo, then released on
 * destroy if this screen still holds it.
 */
package com.brisazo.uicontrols;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.TextView;

import com.brisazo.elrocam.JCamera;
import com.brisazo.elrocam.JCameraApp;
import com.brisazo.elrocam.R;
import com.whiftec.wftl.JniIntf;

import java.util.Timer;
import java.util.TimerTask;

public class ActionActivity extends BaseActivity {
    protected JCameraApp    mApp 		= null;
    protected JCamera       mCamera		= null;
    protected int           mPos 		= 0;
    protected final Intent  mIntent     = new Intent();
    protected final Bundle  mBundle     = new Bundle();

    /**
     * Queued action code, 0 for none; onTimer runs it once and then resets it to 0.
     */
    protected int           mActionToDo = 0;
    /**
     * While nonzero, endAction does not hide the progress bar; this class never changes it from 0.
     */
    protected int           mActionFlags= 0;
    /**
     * onTimer polls only while this is true, so hiding the progress bar also stops the polling.
     */
    protected boolean       mShowProgress = false;
    protected Timer         mTimer      = null;
    protected TimerTask     mTimerTask  = null;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mApp = (JCameraApp)getApplication();
        mPos = getIntent().getIntExtra("focused", 0);
        // -1 selects the app's import camera; any other value, including 0 when the extra is
        // missing, indexes the app's camera list.
        if (mPos == -1)
        {
            mCamera = mApp.getImportCamera();
        }
        else
        {
            mCamera = mApp.GetCamera(mPos);
        }
    }

    @Override
    protected void onPause ()
    {
        super.onPause();

        stopTimer();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Re-claim the global notifier, since only one handler receives session messages and
        // another screen may have set its own.
        startTimer(1000, 1000);
        Handler h = JniIntf.get_session_notifier();
        if (h != mHandler) {
            JniIntf.set_session_notifier(mHandler);
        }
    }

    @Override
    protected void onDestroy ()
    {
        super.onDestroy();

        stopTimer();

        // Clear it only if it is still ours, so a newer screen keeps its notifications.
        Handler h = JniIntf.get_session_notifier();
        if (h == mHandler) {
            JniIntf.set_session_notifier(null);
        }
    }

    // session notifications from the native layer and the periodic timer tick (100)
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                case 3:
                {
                    if (mCamera == null || mCamera.getSessionId() == msg.arg1) {
                    }
                }
                break;
                // arg1 is the session id and arg2 > 0 means verified; messages for other sessions
                // are ignored unless no camera is bound.
                case 2:
                {
                    if (mCamera != null && mCamera.getSessionId() != msg.arg1) {
                        break;
                    }
                    onVerify(msg.arg2 > 0);
                }
                break;
                case 4:
                {
                    // arg2 is the action id, and obj must be a non-null Integer because it is
                    // unboxed to int.
                    if (mCamera != null && mCamera.getSessionId() != msg.arg1) {
                        break;
                    }
                    endAction(msg.arg2, (Integer)msg.obj);
                }
                break;

                // The timer task posts this message so that onTimer runs on this handler's thread
                // rather than on the Timer thread.
                case 100:
                {
                    onTimer();
                }
                break;
            }
        }
    };

    /**
     * No-op while a timer exists: once onResume has started a 1000 ms timer, goingToDo's
     * startTimer(500, 1000) changes nothing.
     */
    protected void startTimer(long delay, long period)
    {
        if (mTimer == null)
        {
            mTimer = new Timer();
            // stopTimer drops the task because a task that was scheduled on a cancelled Timer
            // cannot be scheduled again.
            if (mTimerTask == null)
            {
                mTimerTask = new TimerTask() {
                    public void run() {
                        Message msg = new Message();
                        msg.what = 100;
                        mHandler.sendMessage(msg);
                    }
                };
            }
            mTimer.schedule(mTimerTask, delay, period);
        }
    }

    protected void stopTimer()
    {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mTimerTask = null;
        }
    }

    /**
     * Reuses the stored session if its id is non-negative and native_check_session does not return
     * a negative value; otherwise opens a new session with the DID and password and stores the
     * returned id.
     */
    protected void activeIfNecessary()
    {
        if (mCamera != null) {
            int sid = mCamera.getSessionId();
            if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0) {
                sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());
            }
            if (mCamera.getSessionId() != sid) {
                mCamera.setSessionId(sid);
            }
        }
    }

    protected boolean doAction(int type)
    {
        return false;
    }

    /**
     * Order matters: the notifier is claimed before the session is opened so its messages reach
     * this screen, and the action is queued before the first tick, which comes 500 ms later if no
     * timer is running yet. Does nothing without a camera.
     */
    protected void goingToDo(int type)
    {
        if (mCamera != null) {
            Handler h = JniIntf.get_session_notifier();
            if (h != mHandler) {
                JniIntf.set_session_notifier(mHandler);
            }
            activeIfNecessary();
            mActionToDo = type;
            ShowProcessDialog(true);
            startTimer(500, 1000);
        }
    }

    protected void ShowProcessDialog(boolean show)
    {
        if (mShowProgress != show) {
            showIndeterminateProgressbar(show);
            mShowProgress = show;
        }
    }

    protected void onVerify(boolean success)
    {
    }

    protected void endAction(int actionId, int result)
    {
        if (mActionFlags == 0)
        {
            ShowProcessDialog(false);
        }
    }

    /**
     * Hides the progress bar and stops polling; a queued mActionToDo is left unrun until the next
     * goingToDo replaces it.
     */
    protected void cancelAction()
    {
        ShowProcessDialog(false);
        stopTimer();
    }

    protected void onConnectFailed()
    {
        ShowExitMessageBox(R.string.connect_fail);
    }

    /**
     * A state below 0 shows the exit dialog, which hides the progress bar and so ends polling; a
     * state above 0 runs the queued action; 0 waits for the next tick.
     */
    protected void onTimer()
    {
        if (mShowProgress) {
            if (mCamera != null) {
                int state = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
                if (state < 0) {
                    onConnectFailed();
                } else if (state > 0 && mActionToDo > 0) {
                    doAction(mActionToDo);
                    mActionToDo = 0;
                }
            }
        }
    }

    protected void ShowMessageBox(int strId, boolean back)
    {
        // back only hides the progress bar first; the screen stays open.
        if (back) ShowProcessDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionActivity.this);
        builder.setMessage(strId);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alertDialog = builder.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();
    }

    protected void ShowMessageBox(String message, boolean back)
    {
        if (back) ShowProcessDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionActivity.this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog alertDialog = builder.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();
    }

    protected void ShowExitMessageBox(int strId)
    {
        ShowProcessDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionActivity.this);
        builder.setTitle(null);
        builder.setMessage(strId);
        // Unlike ShowMessageBox, OK here leaves the screen through back().
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActionActivity.this.back();
            }
        });

        AlertDialog alertDialog = builder.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();
    }

    protected void ShowExitMessageBox(String message)
    {
        ShowProcessDialog(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActionActivity.this);
        builder.setTitle(null);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActionActivity.this.back();
            }
        });

        AlertDialog alertDialog = builder.show();
        TextView messageText = alertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        alertDialog.show();
    }
}
