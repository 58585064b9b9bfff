/*
 * Shows the Wi-Fi access points seen by one camera and sends the one the user picks, with its
 * password, to that camera through the native session layer. goingToDo records a pending action,
 * shows the progress bar and starts a timer. Each tick posts message 100 to the handler, and
 * onTimer runs the pending action once the session reports status above zero. doAction sends the
 * request and sets a flag bit. When a reply with what 4 reaches the handler, endAction clears that
 * bit, and the progress bar is hidden once no bits remain. While idle, onTimer rescans every 5000
 * ticks unless the password dialog is open.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.utils.DialogUtil;
import com.whiftec.util.Util;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.WLANInfo;

import java.util.Timer;
import java.util.TimerTask;

public class WLANListActivity extends BaseActivity {

	private JCameraApp mApp = null;

	private JCamera mCamera = null;
	/**
	 * Camera index taken from the "focused" extra, 0 when the extra is absent.
	 */
	private int mPos;
	private ListView mListView = null;
	private WLANListAdapter mAdapter = null;
	/**
	 * Scratch record that getItem fills before the password dialog opens for a clicked row.
	 */
	private WLANInfo info = new WLANInfo();
	
	/**
	 * Action waiting for the session to connect: 1 scans the access point list, 2 sends the chosen
	 * access point, 0 means nothing is pending.
	 */
	private int mActionToDo = 0;
	/**
	 * Requests still awaiting a reply: 0x100 for a scan, 0x80 for a set.
	 */
	private int mActionFlags = 0;
	/**
	 * Tick of the last scan reply, which starts the 5000-tick countdown to the next automatic
	 * rescan.
	 */
	private long mApRefreshTick = 0;

	/**
	 * Tracks the progress bar; it also chooses which branch onTimer takes.
	 */
	private boolean mShowProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mApp = (JCameraApp) getApplication();
		
		Intent i = getIntent();
		mPos = i.getIntExtra("focused", 0);

		mCamera = mApp.GetCamera(mPos);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.evtlist);
		setWindowText(R.string.wlan_network);

		mListView = findViewById(R.id.strlist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			 @Override
			 public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			 {
				 // A negative result means there is no session or the native lookup failed, so the
				 // click is ignored.
				 if( mAdapter.getItem(position, info) < 0 )
					 return;

				 ShowWifiInputDialog(position, info);
			 }
		});

		mAdapter = new WLANListAdapter(this, mCamera);
		mListView.setAdapter(mAdapter);
		
		// Starts the first scan at once, so the timer begins with a 500 delay before onResume
		// runs.
		goingToDo(1);
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		stopTimer();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// startTimer does nothing while a timer is running, so the timer from onCreate keeps its
		// 500 delay.
		startTimer(1000, 1000);

		if( JniIntf.get_session_notifier() != mHandler )
			JniIntf.set_session_notifier(mHandler);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();

		stopTimer();

		// The notifier is cleared only if it still points at this handler, so a handler installed
		// by another screen stays in place.
		if( JniIntf.get_session_notifier() == mHandler )
			JniIntf.set_session_notifier(null);

		mTimerTask = null;
		mHandler = null;
	}

    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Runs only when no timer exists. A fresh TimerTask is built after each stop because a
     * TimerTask can be scheduled only once. Posting message 100 moves the onTimer work onto the
     * handler's thread.
     */
    public void startTimer(long delay, long period)
    {
        if(mTimer == null)
        {
            mTimer = new Timer();
            if(mTimerTask == null)
            {
            	mTimerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                       Message message = new Message();
                       message.what = 100;
                       mHandler.sendMessage(message);
                    }
                };
            }

            if(mTimer != null && mTimerTask != null )
                mTimer.schedule(mTimerTask, delay, period);
        }
    }

    /**
     * Drops both the timer and its task so the next startTimer builds new ones.
     */
    public void stopTimer()
    {
        if(mTimer == null)
            return;

        mTimer.cancel();
        mTimer = null;
        mTimerTask = null;
    }

	 /**
	  * Returns early when the state is unchanged, so repeated calls do not toggle the indicator.
	  */
	 void ShowProcessDialog(boolean bShow)
	 {
		if (mShowProgress == bShow)
			return;

		showIndeterminateProgressbar(bShow);
		mShowProgress = bShow;
	 }

	/**
	 * True while a password is being entered; it pauses automatic rescans.
	 */
	private boolean mEnterWifiPWD = false;
	private String mStrWifiPWD;
	/**
	 * List position of the chosen network, passed as the access point index to native_set_wifiAP.
	 */
	private int mSelectedWifi = -1;

	/**
	 * Reopens the session when the stored id is negative or the native check fails, then saves the
	 * id that was returned.
	 */
	void activeIfNecessary() 
	{
		if(mCamera != null) 
		{
			int sid = mCamera.getSessionId();
			if (sid < 0 || JniIntf.native_check_session(sid, mCamera.getDID()) < 0)
				sid = JniIntf.native_open_session(mCamera.getDID(), mCamera.getPassword());

			if(mCamera.getSessionId() != sid)
				mCamera.setSessionId(sid);
		}
	}

	/**
	 * Does not run the action; it only records it. For example, a click on an open network calls
	 * goingToDo(2), the first tick fires after 500, and if status is above 0, doAction(2) runs. A
	 * newer action replaces one that is still pending.
	 */
	void goingToDo(int action)
	{
		if (mCamera == null)
			return;

		if( JniIntf.get_session_notifier() != mHandler )
			JniIntf.set_session_notifier(mHandler);

		activeIfNecessary();

		//计划要做的动作
		mActionToDo = action;
		ShowProcessDialog(true);

		startTimer(500, 1000); //开工之后再去获取连接情况
	}

	void doAction(int action)
	{
		if(action == 1) { //获取WIFI热点列表
			// A new scan clears every outstanding bit, including a pending set.
			if(mActionFlags != 0)
				mActionFlags = 0;
			// Request code 4 matches the what == 4 branch in endAction that clears 0x100.
			if (JniIntf.native_send_ioctrl(mCamera.getSessionId(), 4, 0L, 0L) < 0) {
				ShowMessageBox(R.string.op_failed, true);
				back();
			} else {
				mActionFlags |= 0x100;
			}
		}
		else if(action == 2)
		{
			if (JniIntf.native_set_wifiAP(mCamera.getSessionId(), mSelectedWifi, mStrWifiPWD) < 0) {
				ShowMessageBox(R.string.op_failed, true);
				back();
			} else {
				mActionFlags |= 0x80;
			}
		}
	}

	/**
	 * what is the request code taken from arg2 of the reply, and result is the Integer that came
	 * in obj.
	 */
	void endAction(int what, int result)
	{
		if(what == 4)
		{
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetInvalidated();

			mActionFlags &= ~0x100;

			// Restarts the countdown to the next automatic rescan.
			mApRefreshTick = Util.getSystemTick();
		}
		else if(what == 5)
		{
			mActionFlags &= ~0x80;

			if(result != 0) {
				ShowMessageBox(R.string.set_wifi_error, true);
			}else {
				// Camera flag bit 0x10 selects between two success texts; with either one,
				// pressing OK leaves the screen.
				if((mCamera.getFlag() & 0x10) != 0) {
					ShowExitMessage(R.string.set_wifi_ok2);
				} else {
					ShowExitMessage(R.string.set_wifi_ok);
				}
			}
		}

		// Comparing against zero means the progress bar stays up while any other request is still
		// outstanding.
		if(mActionFlags == 0) //最后一个动作完成
			ShowProcessDialog(false);
	}

	void cancelAction()
	{
		ShowProcessDialog(false);
	
	    stopTimer();
	}

	/**
	 * While progress is shown, it waits for the session and runs the pending action. When idle, it
	 * decides whether to rescan.
	 */
	void onTimer()
	{
		if(mShowProgress)
		{
			if (mCamera == null)
				return;

			int status = JniIntf.native_get_session_info(mCamera.getSessionId(), null);

			// ShowMessageBox hides the progress bar, so later ticks take the idle branch.
			if (status < 0) {
				ShowMessageBox(R.string.connect_fail, true);
				return;
			} else if (status > 0) {
				if (mActionToDo > 0)
				{
					doAction(mActionToDo);
					// Clearing the action after it runs means each goingToDo sends its request
					// only once.
					mActionToDo = 0;
				}
			}
		}
		else 
		{
			if(mEnterWifiPWD) {
				// The tick keeps moving forward while the dialog is open, so the rescan waits a
				// full 5000 ticks after the dialog closes.
				mApRefreshTick = Util.getSystemTick();
			} else if (mCamera != null) {
				int status = JniIntf.native_get_session_info(mCamera.getSessionId(), null);
				if (status > 0)
				{
					// For example, with the last reply at tick 10000, the rescan starts at the
					// first tick at or after 15000, and only when no request is outstanding.
					if((mActionFlags == 0) && (Util.getSystemTick() - mApRefreshTick >= 5000)) {
						goingToDo(1);
					}
				}
			}
		}
	}
	
	//事件处理handler
	private Handler mHandler = new Handler() {

	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
            	// Session state messages 0 to 3 cause no action here.
            	case 0:
            	case 1:
            	case 2:
            	case 3:
                	break;
                	
                case 100:
                	onTimer();
                	break;
                	
                case 4:
                	// arg1 carries the session id, and replies for any other session are dropped.
                	if (mCamera != null && mCamera.getSessionId() != msg.arg1)
                		break;
                	
                	endAction(msg.arg2, (Integer)msg.obj);
                	break;
	        }
	    }
	};
	
	void ShowWifiInputDialog(int pos, WLANInfo info)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View wifiInputView = factory.inflate(R.layout.wifi_input, null);
		((TextView)wifiInputView.findViewById(R.id.editsecurity)).setText(info.GetEncryptStr());
		((TextView)wifiInputView.findViewById(R.id.editsecurity)).setKeyListener(null);
		((TextView)wifiInputView.findViewById(R.id.edittextpwd)).setText(null);

		mEnterWifiPWD = true;
		mSelectedWifi = pos;
		
		// Encryption code 1 sends at once with a null password and skips the dialog.
		if(info.GetEncrypt() == 1) //No Encryption
		{
			mStrWifiPWD = null;
			goingToDo(2);
			mEnterWifiPWD = false;
		}
		else 
		{
			new AlertDialog.Builder(this)
			.setTitle(info.GetSSID())
			.setView(wifiInputView)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mEnterWifiPWD) {
						// The flag is cleared before the password is checked. An empty entry shows
						// a toast, the dialog still closes, nothing is sent, and rescans resume.
						mEnterWifiPWD = false;
					}						
					String wifiPwdInput = ((TextView)wifiInputView.findViewById(R.id.edittextpwd)).getText().toString();
					if (wifiPwdInput.length() <= 0) {
						DialogUtil.showToast(WLANListActivity.this, R.string.invalid_pwd);
						return;
					}
					mStrWifiPWD = wifiPwdInput;
					goingToDo(2);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if(mEnterWifiPWD) {
						mEnterWifiPWD = false;
					}
				}
			}).create().show();
		}
	}

	void ShowMessageBox(String msg, boolean bCancel)
	{
		// bCancel hides the progress bar before the message appears.
		if(bCancel)
			ShowProcessDialog(false);

		AlertDialog.Builder msgbox = new AlertDialog.Builder(this);
		msgbox.setMessage(msg);
		msgbox.setPositiveButton(R.string.ok, null);
		
		// The message view is looked up only after show, since it is centred once the dialog has
		// been created.
		AlertDialog dialog = msgbox.show();
		((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		dialog.show();
	}

	void ShowMessageBox(int msgId, boolean bCancel)
	{
		if(bCancel)
			ShowProcessDialog(false);

		AlertDialog.Builder msgbox = new AlertDialog.Builder(this);
		msgbox.setMessage(msgId);
		msgbox.setPositiveButton(R.string.ok, null);
		
		AlertDialog dialog = msgbox.show();
		((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		dialog.show();
	}

	void ShowExitMessage(int msgId)
	{
		ShowProcessDialog(false);

		AlertDialog.Builder msgbox = new AlertDialog.Builder(this);
		msgbox.setTitle(null);
		msgbox.setMessage(msgId);
		msgbox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				back();
			}
		});

		AlertDialog dialog = msgbox.show();
		((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Returns the upper 16 bits, so 0x00050003 gives 5, and GetLoWord gives 3.
	 */
	int GetHiWord(int value) {
		return (value >> 16) & 0xFFFF;
	}

	int GetLoWord(int value) {
		return value & 0xFFFF;
	}

	/**
	 * Reads the count and every entry from the native layer on each call and keeps no copy of the
	 * list.
	 */
	static class WLANListAdapter extends BaseAdapter
	{
		public final class ViewHolder {  
            public ImageView icon;  
            public TextView text;
            public ImageView accessory;
            public TextView value;
        }
		
		private Activity context = null;
		private JCamera mCamera = null;
		private WLANInfo info = new WLANInfo();

		public WLANListAdapter(Activity context, JCamera cam)
		{
			this.context = context;
			this.mCamera = cam;
		}
		
		@Override
		public int getCount() {
			int nCount = 0;
			
			// The count is 0 without a session, and a negative native result is clamped to 0.
			if(mCamera != null && mCamera.getSessionId() >= 0)
				nCount = JniIntf.native_get_wifiAP_count(mCamera.getSessionId());

			if (nCount < 0) nCount = 0;
			return nCount;
		}

		/**
		 * Always null; rows are read through the two-argument getItem.
		 */
		@Override
		public Object getItem(int idx) {
			return null;
		}

		/**
		 * Fills wi and returns the native status, or -1 when there is no session.
		 */
		public int getItem(int idx, WLANInfo wi)
		{
			if(mCamera == null || mCamera.getSessionId() < 0)
				return -1;

			return JniIntf.native_get_wifiAP_info(mCamera.getSessionId(), idx, wi);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}
		
		@Override  
        public View getView(int idx, View convertView, ViewGroup parent) {
            ViewHolder holder = null;  
            if (convertView == null) {  
                LayoutInflater inflater = context.getLayoutInflater();  
                convertView = inflater.inflate(R.layout.evtitem, null);
                holder = new ViewHolder();  
                holder.text =convertView.findViewById(R.id.text_label);
                holder.accessory = convertView.findViewById(R.id.accessory);
                holder.icon = convertView.findViewById(R.id.icon);
                holder.value = convertView.findViewById(R.id.text_value);
                convertView.setTag(holder);  
            }else {  
                holder = (ViewHolder)convertView.getTag();
            }
        	
        	if(getItem(idx, info) >= 0)
        	{
        		holder.text.setText(info.GetSSID());
        		
        		// Signal is split into bands of 20: 55 picks wifi_2, and 80 or more picks wifi_4.
        		if(info.GetSignal() < 20)
        			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_0));
        		else if(info.GetSignal() < 40)
        			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_1));
        		else if(info.GetSignal() < 60)
        			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_2));
        		else if(info.GetSignal() < 80)
        			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_3));
        		else
        			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wifi_4));
        		
        		// state codes map to entries of wlan_ap_state in a different order
        		switch(info.GetState())
        		{
        		case 0:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[0]);
        			break;
        		case 1:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[1]);
        			break;
        		case 2:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[3]);
        			break;
        		case 3:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[5]);
        			break;
        		case 4:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[2]);
        			break;
        		case 5:
        			holder.value.setText(context.getResources().getStringArray(R.array.wlan_ap_state)[4]);
        			break;
        		}
        		
        		// The accessory icon is visible only for state 0.
        		if(info.GetState() != 0)
        			holder.accessory.setVisibility(View.GONE);
        		else 
        			holder.accessory.setVisibility(View.VISIBLE);
        	}
        	else 
        	{
        		// A failed lookup blanks the row, but the accessory keeps the visibility of the
        		// recycled view.
        		holder.text.setText("");
        		holder.value.setText("");
        		holder.icon.setImageDrawable(null);
        	}
        	
        	return convertView;
		}
	}
}
