/*
 * Shared base for the app's screens: it tracks every live screen in a static list, provides
 * helpers for the title, progress bars, a bottom button bar and a loading dialog, and closes the
 * app after a long stay in the background. When a screen stops while no process of this package is
 * foreground, all cameras are disconnected and a 5 s timer starts. Its ticks reach mBgHandler,
 * which stops the timer once the app is foreground again or, after 120 s, finishes every listed
 * screen and finalizes the app. Bottom-bar clicks reach onMenuItemSelected, which returns false by
 * default.
 */
package com.brisazo.uicontrols;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brisazo.elrocam.JCameraApp;
import com.brisazo.elrocam.R;
import com.brisazo.utils.DialogUtil;
import com.whiftec.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rebus.permissionutils.PermissionManager;

public class BaseActivity extends Activity implements View.OnClickListener {
    /**
     * Screens add themselves in onCreate and remove themselves in onDestroy; exitCurrentApp
     * finishes every entry.
     */
    static public ArrayList<Activity> activityList = new ArrayList<>();
    protected ProgressDialog mLoadingDialog = null;
    protected Timer             mBgTimer        = null;
    /**
     * Wall-clock milliseconds when the background timer started; the 120 s limit counts from here.
     */
    protected long              mBgTick         = 0;

    public BaseActivity()
    {
    }

    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activityList.add(this);
    }

    protected void onPause()
    {
        // The dialog is dropped on every pause, so the next Show call builds a new one.
        DismissLoadingDialog();
        super.onPause();
    }

    protected void onStart(){
        super.onStart();
    }

    protected void onResume(){
        super.onResume();
    }

    protected void onStop()
    {
        super.onStop();
        // A stop while another screen of this app is foreground skips the disconnect.
        if (!isAppOnForeground()) {
            startBgTimer();     //start background process timer


            JCameraApp app = (JCameraApp)getApplication();
            if (app != null) {
                app.disconnectAll();
            }
        }
    }

    protected void onDestroy()
    {
        super.onDestroy();
        DismissLoadingDialog();
        stopBgTimer();

        activityList.remove(this);
    }

    protected void setWindowText(String text)
    {
        TextView tv = findViewById(R.id.text_title);
        if (tv != null)
        {
            tv.setText(text);
        }
    }

    protected void setWindowText(int strId)
    {
        TextView tv = findViewById(R.id.text_title);
        if (tv != null)
        {
            tv.setText(strId);
        }
    }

    protected void showIndeterminateProgressbar(boolean show)
    {
        ProgressBar pb = findViewById(R.id.progress_bar);
        if (pb != null)
        {
            pb.setVisibility(show? View.VISIBLE:View.GONE);
        }
    }

    protected void showCenterProgressbar(boolean show)
    {
        ProgressBar pb = findViewById(R.id.progress_bar_center);
        if (pb != null)
        {
            pb.setVisibility(show? View.VISIBLE:View.GONE);
        }
    }

    /**
     * The resource id becomes the button's view id, which onClick passes on; width 0 with weight 1
     * gives each button an equal share of the bar. No-op without a bottom_bar.
     */
    protected void addMenuItem(int resId, int drawableId)
    {
        LinearLayout ll = findViewById(R.id.bottom_bar);
        if (ll != null) {
            ImageButton ib = new ImageButton(this);
            ib.setId(resId);
            ib.setClickable(true);
            ib.setOnClickListener(this);
            ib.setImageResource(drawableId);
            ib.setBackgroundResource(R.drawable.flat_button);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            lp.weight = 1.0f;
            ll.addView(ib, lp);
        }
    }

    @Override
    public void onClick(View v)
    {
        // addMenuItem sets no tag, so its buttons pass null.
        onMenuItemSelected(v.getId(), v.getTag());
    }

    public boolean onMenuItemSelected(int resId)
    {
        return false;
    }

    public boolean onMenuItemSelected(int resId, Object tag)
    {
        return onMenuItemSelected(resId);
    }

    protected void back()
    {
        finish();
    }

    /**
     * finish() only schedules destruction, so the loop ends before any onDestroy removes entries;
     * when bNotify is false the process is then killed.
     */
    public void exitCurrentApp(boolean bNotify)
    {
        if (activityList.size() > 0) {
            for (Activity act : activityList) {
                act.finish();
            }
        }

        JCameraApp.finalizeApp(this, bNotify);
        if (!bNotify) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Replaces a running timer and resets mBgTick, so each background stop restarts the 120 s
     * count; the task only posts 255 because it runs off the main thread.
     */
    void startBgTimer() {
        if (mBgTimer != null) mBgTimer.cancel();
        mBgTimer = new Timer();
        mBgTick = System.currentTimeMillis();
        mBgTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 255;
                mBgHandler.sendMessage(message);
            }
        }, 5000, 5000);
    }

    void stopBgTimer() {
        if (mBgTimer != null) {
            mBgTimer.cancel();
            mBgTimer = null;
        }
    }

    Handler mBgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 255) {
                // the application is on the foreground
                if (isAppOnForeground()) {
                    stopBgTimer();
                }
                else if (System.currentTimeMillis() - mBgTick >= 120 * 1000) {
                    // Ticks come every 5 s, so the 24th, about 120 s after mBgTick, is the first
                    // to exit; a positive shared "push" int passes true, which keeps the process
                    // alive.
                    stopBgTimer();
                    exitCurrentApp(Util.getSharedInt(BaseActivity.this, "push") > 0);
                }
            }
        }
    };

    /**
     * True only if a process named after this package has foreground importance; a null process
     * list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null){
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }


    /**
     * An existing dialog is simply re-shown, so msgId is then ignored.
     */
    protected void ShowLoadingDialog(int msgId) {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtil.showDialog(this, getResources().getString(msgId));
        }
        else {
            mLoadingDialog.show();
        }
    }

    /**
     * An existing dialog, even one from ShowLoadingDialog, is re-shown without resetting its
     * progress.
     */
    protected void ShowProgressDialog(int msgId) {
        if (mLoadingDialog == null) {
            mLoadingDialog = DialogUtil.showProgress(this, getResources().getString(msgId));
            mLoadingDialog.setProgress(0);
        }
        else {
            mLoadingDialog.show();
        }
    }

    protected void UpdateProgress(int progress) {
        if (mLoadingDialog != null) {
            mLoadingDialog.setProgress(progress);
        }
    }

    protected void DismissLoadingDialog() {
        if (mLoadingDialog != null) {
            DialogUtil.dismissDialog(mLoadingDialog);
            mLoadingDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Forwards results to the permission library so its request callbacks fire.
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }
}
