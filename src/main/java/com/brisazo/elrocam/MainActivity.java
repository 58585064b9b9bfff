/*
 * Main screen of a camera viewer: it shows the application's camera list, lets the user open, add,
 * edit or delete cameras, runs native LAN searches, and keeps each camera's connection state
 * current. A one-second Timer posts message 100 to m_searchHandler, so every tick runs on the UI
 * thread: it advances the refresh state machine (updateCameraState, then refreshOnTimer) and
 * retries push-server bindings for app types 1 and 2. Type 1 registers the FCM token and type 2
 * registers the key from native P2P registration; both IDs, their last registration times and a
 * list-changed flag live in shared settings keyed by JCameraApp.getPushAppID. Every camera-list
 * change goes through notifyCamListChanged, which marks both types changed so a later tick uploads
 * the list again; after a successful type-2 bind, queued DIDs are notified through
 * native_push_data. Native callbacks arrive on the three Handlers registered with JniIntf in
 * onCreate and released in onDestroy.
 */
package com.brisazo.elrocam;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.utils.DialogUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.whiftec.util.CalendarUtil;
import com.whiftec.util.DatabaseHelper;
import com.whiftec.util.NetworkCheck;
import com.whiftec.util.Util;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SearchInfo;
import com.whiftec.widget.Appearance;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.SimpleCallback;

public class MainActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * These IDs are also request codes for startActivityForResult, so MENU_ID_SCAN, MENU_ID_ADDOPT
	 * and MENU_ID_MODIFY come back in onActivityResult. onMenuItemSelected handles them in the
	 * same switch as R.id view IDs. Values 0 to 3 also equal the item positions in
	 * R.array.context_menu_selectors.
	 */
	static final int MENU_ID_VIEW			= 0;
	static final int MENU_ID_MODIFY			= 1;
	static final int MENU_ID_DELETE			= 2;
	static final int MENU_ID_MORE			= 3;
	static final int MENU_ID_ADD			= 4;
	static final int MENU_ID_SEARCH			= 5;
	static final int MENU_ID_REFRESH		= 6;
	static final int MENU_ID_ABOUT			= 7;
	static final int MENU_ID_EXIT			= 8;
	static final int MENU_ID_ADDOPT			= 9;
	static final int MENU_ID_SCAN			= 10;

	/**
	 * Both are compared with differences of Util.getSystemTick, the same clock the week check in
	 * sendRegIdToServer counts in milliseconds. REFRESH_TIMEOUTS is how long a refresh window
	 * lasts; AUTO_REFRESH_TIME is the least gap between background refreshes.
	 */
	static final long REFRESH_TIMEOUTS		= 5000;
	static final long AUTO_REFRESH_TIME		= 60000;

	/** Push server base address (scheme and host), a setting: system property elrocam.push_server. */
	static final String PUSH_SERVER = System.getProperty("elrocam.push_server", "https://203.0.113.15");

    /**
     * This is the same list reference handed to the adapter in onCreate, so every edit here shows
     * in the list view once the adapter is notified.
     */
    private ArrayList<JCamera> m_Cameras = null;
    /**
     * Search results for the current search, kept free of duplicate DIDs by handler case 0.
     */
    private ArrayList<SearchInfo> m_Searched = new ArrayList<SearchInfo>();
	/**
	 * DIDs that should hear about a list change; postP2PNotify drains them only after a successful
	 * type-2 bind.
	 */
	private ArrayList<String>   m_NotifyList = new ArrayList<String>();

	private JCameraApp m_App = null;
	private JCameraListAdapter m_adapter = null;
	private ListView lstView = null;
	private SwipeRefreshLayout mSwipeView = null;
	/**
	 * True from startRefresh until stopRefresh. While it is set, refreshOnTimer times the window
	 * instead of polling passively.
	 */
	private boolean m_refreshEnabled = false;
	/**
	 * 0 is idle, 1 means a forced session pass is due on the next tick, and 2 means periodic
	 * checks.
	 */
	private int m_refreshStep = 0;
	/**
	 * Start of the current refresh window, checked against REFRESH_TIMEOUTS.
	 */
	private long m_refreshStartTime = 0;
    /**
     * Set while the user is adding a camera picked from search results. While it is set, case 0
     * drops incoming results; either button of the editor dialog clears it.
     */
    private boolean m_searchConfirm = false;

	private boolean m_searchEnabled = false;
	private long m_searchStartTime = 0;

	/**
	 * Created on the first search and dismissed and nulled on stop, so every search after a
	 * stopped one builds a new dialog.
	 */
	private ProgressDialog m_searchingDialog = null;

	private Timer m_timer  = null;
	private TimerTask m_timerTask = null;

	/**
	 * A single Intent and Bundle serve every launch. Each launch overwrites only the keys it sets,
	 * so keys such as "view" or "focused" carry over from earlier launches.
	 */
	private final Intent mIntent = new Intent();
	private final Bundle mBundle = new Bundle();

	/**
	 * Time the last refresh began. 0 means none yet, and refreshOnTimer then starts a background
	 * refresh on the next tick whatever the push setting is.
	 */
	private long m_nLastRefreshTime = 0;

	/**
	 * Indexed directly by app type 1 or 2. bindingFlags marks a bind request in flight;
	 * pendingFlags marks a list change made while that request was running.
	 */
	private boolean[] bindingFlags = new boolean[3];
	private boolean[] pendingFlags = new boolean[3];

	void searchOnTimer(){

	}
	/**
	 * Created with no Looper argument while the activity is being built, so its messages run on
	 * the UI thread. Message 100 is the timer tick, 0 carries one SearchInfo in obj, and 1 ends
	 * the search.
	 */
	private Handler m_searchHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
            {
                case 100:
                    searchOnTimer();
                    // Step 1 makes this tick a forced pass that opens or rechecks every session.
                    // Step 2 then keeps doing autofresh checks until refreshOnTimer stops the
                    // refresh and sets step 0. Both run here, on the thread that edits the list.
                    if (m_refreshStep >= 1) {
                        updateCameraState((m_refreshStep == 1), true);
                        setRefreshStep(2);
                    }
                    refreshOnTimer();

					// Each tick gives both push types a chance to send a pending bind.
					bindOnTimer(1);
                    bindOnTimer(2);
                    break;
				case 0:
                {
                	// A result is kept only while a search runs, while no searched camera is being
                	// confirmed, and when its DID is not already listed.
                	if (m_searchEnabled){
                        SearchInfo si = (SearchInfo)msg.obj;
                        if (!m_searchConfirm && si != null && si.getDID() != null && FindCameraInSearchedList(si.getDID()) < 0) {
                           m_Searched.add(si);
                        }
                    }
                	break;
                }
                case 1:
                {
                    // The result list opens before stopSearch, which shows the no-camera toast
                    // when nothing was found.
                    if(m_Searched.size() > 0){
						ShowCameraSearchResult();
					}
                    stopSearch(false);
                    break;
                }
            }
		}
	};

	/**
	 * Installed as the native session notifier; onResume puts it back if another screen replaced
	 * it, and onDestroy removes it only if it is still the one installed.
	 */
	private Handler m_sessionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 0:
					break;
				case 1:
					break;
			}

		}
	};

	/**
	 * Receives native registration results: what 0 answers native_register_user and what 1 covers
	 * an existing user, with the status in arg1 and the key in obj.
	 */
	private Handler m_registerHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					// On success the new key becomes the type-2 registration ID through
					// sendRegIdToServer, and listening starts with it and this install's password.
					// On -5, listening starts with getUniqueID instead.
					if (msg.arg1 == 0){
						String key = msg.obj.toString();
						Util.trace("newUser: " + key);
						sendRegIdToServer(2, key);
						JniIntf.native_listen(key, getPassword());
					} else if (msg.arg1 == -5){
						JniIntf.native_listen(getUniqueID(), getPassword());
					}
					break;
				case 1:
				{
					if (msg.arg1 == 0){
						String key = msg.obj.toString();
						// The key is sent only when it differs from the stored type-2 ID. For an
						// equal key, sendRegIdToServer would send nothing until a week had passed
						// anyway. On -1 the user is registered again.
						if (key.compareTo(getRegisterId(2)) != 0) {
							Util.trace("ExistUser: " + key);
							sendRegIdToServer(2, key);
						}
					} else if (msg.arg1 == -1){
						JniIntf.native_register_user(getUniqueID(), getPassword());
					}
					break;
				}
			}

		}
	};

	/**
	 * Built lazily by showPopupMenu and reused for every later opening.
	 */
	protected PopupWindow popupMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main);
        setWindowText(R.string.activity_name);

	    this.mSwipeView = this.findViewById(R.id.layout_swipe_refresh);
		this.mSwipeView.setOnRefreshListener(this);
        // A pull of 50 is enough to trigger onRefresh.
        this.mSwipeView.setDistanceToTriggerSync(50);
		// Scheme colors for animation
		this.mSwipeView.setColorSchemeResources(R.color.color_holo_orange_light);

		ImageButton btnRight = this.findViewById(R.id.btn_right);
		btnRight.setImageResource(R.drawable.ic_more);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);

		this.findViewById(R.id.div).setVisibility(View.VISIBLE);
		ImageButton btnAdd = this.findViewById(R.id.btn_add);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setOnClickListener(this);

		Appearance.app_button_selector = R.drawable.list_item_selector;
		Appearance.app_group_view_backgroud = R.drawable.item_background;
		Appearance.app_group_view_border = R.drawable.item_border;

		m_App = (JCameraApp)this.getApplication();
		if (m_App != null){
            m_Cameras = m_App.GetCameraList();
        }

		lstView = this.findViewById(R.id.list_view);
		// The adapter gets the same list object that m_Cameras holds.
		m_adapter = new JCameraListAdapter(this, lstView, m_Cameras);
		lstView.setAdapter(m_adapter);
		
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				// Rows without an item are ignored. The live view gets the row position under
				// "focused".
				if (m_adapter.getItem(position) == null)
					return;
				mBundle.putSerializable("focused", position);
				mIntent.putExtras(mBundle);
				mIntent.setClass(MainActivity.this, LiveActivity.class);
				startActivity(mIntent);
			}
		});
		
		m_App.LoadCameraListIfNecessary();

        // The native layer is set up, and the handlers are registered, before the first timer tick
        // calls native session functions.
        JniIntf.native_initialize(5);
		JniIntf.native_media_initialize(this);
		JniIntf.set_session_notifier(m_sessionHandler);
		JniIntf.set_register_notifier(m_registerHandler);

		// The first tick fires after one second, then every second until stopTimer.
		startTimer(1000, 1000);
		DialogUtil.checkNetwork(this);

        Util.setSharedInt(this, "push", 0);
		Intent intent = new Intent(this, JCameraService.class);
		if (Util.getSharedInt(this, "push") > 0)
			startService(intent);
		else
			stopService(intent);
		PermissionManager.Builder()
				.key(64)
				.permission(PermissionEnum.WRITE_EXTERNAL_STORAGE,
						PermissionEnum.RECORD_AUDIO,
						PermissionEnum.GET_ACCOUNTS,
						PermissionEnum.READ_PHONE_STATE,
						PermissionEnum.ACCESS_COARSE_LOCATION,
						PermissionEnum.ACCESS_FINE_LOCATION)
				.askAgain(true)
				.askAgainCallback(new AskAgainCallback() {
					@Override public void showRequestPermission(AskAgainCallback.UserResponse response) {
				}})
				.callback(new SimpleCallback() {

					@Override
					public void result(boolean flag) {
						// P2P and FCM registration start only when the permission callback reports
						// true.
						if (flag){
							registerP2P();
							registerFCM();
						}
					}
				}).ask(this);
	}

	/**
	 * Runs asynchronously. A failure is logged and dropped; a token is passed to sendRegIdToServer
	 * as app type 1.
	 */
	public void registerFCM(){
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(@NonNull Task<InstanceIdResult> task) {
					if (!task.isSuccessful()) {
						Log.w("FCM", "getInstanceId failed", task.getException());
						return;
					}

					// Get new Instance ID token
					String token = task.getResult().getToken();
					sendRegIdToServer(1, token);
				}
			});
	}

	/**
	 * The ID is made once with Util.getUniqueID and written back on every call, so later calls
	 * return the stored value.
	 */
	public String getUniqueID()
	{
		String deviceID = Util.getSharedString(this, "unique_id");
		if (deviceID == null || deviceID.isEmpty()){
			deviceID = Util.getUniqueID(this, "@jcamlive");
		}

		Util.setSharedString(this, "unique_id", deviceID);
		return deviceID;
	}

	/**
	 * With no stored type-2 ID this only starts native registration; the ID is stored later, when
	 * m_registerHandler case 0 passes the key to sendRegIdToServer.
	 */
	public void registerP2P(){
		String key = getRegisterId(2);
		if (key == null || key.isEmpty()){
			Util.trace("Register Id is null, try Register User");
			JniIntf.native_register_user(getUniqueID(), getPassword());
		}
		Util.trace("regID: " + key);
	}

	/**
	 * Each setting key is the push app ID of the type plus a suffix, so types 1 and 2 keep
	 * separate values.
	 */
	private String getRegisterId(int nAppType){
		return Util.getSharedString(this, JCameraApp.getPushAppID(nAppType) + "_regid");
	}
	private void setRegisterId(int nAppType, String regID){
		Util.setSharedString(this, JCameraApp.getPushAppID(nAppType) + "_regid", regID);
	}
	private long getLastRegisterTime(int nAppType){
		return Util.getSharedLong(this, JCameraApp.getPushAppID(nAppType) + "_regtime");
	}
	private void setLastRegisterTime(int nAppType, long regTime){
		Util.setSharedLong(this, JCameraApp.getPushAppID(nAppType) + "_regtime", regTime);
	}
	private boolean getCameraListChanged(int nAppType){
		// The default of 1 makes a fresh install count as changed, so the first bind goes out as
		// soon as a registration ID exists.
		return (Util.getSharedInt(this, JCameraApp.getPushAppID(nAppType) + "_listchanged", 1) != 0);
	}
	private void setCameraListChanged(int nAppType, boolean flags){
		Util.setSharedInt(this, JCameraApp.getPushAppID(nAppType) + "_listchanged", flags ? 1 : 0);
	}

    /**
     * These flags live only in memory and start false for every new activity.
     */
    private boolean getBindProcessing(int nAppType){
        return bindingFlags[nAppType];
    }
    private void setBindProcessing(int nAppType, boolean flags){
        bindingFlags[nAppType] = flags;
    }

    private boolean getBindPending(int nAppType){
        return pendingFlags[nAppType];
    }
    private void setBindPending(int nAppType, boolean flags){
        pendingFlags[nAppType] = flags;
    }

    /**
     * A new or different token is stored and its time reset to 0, which forces a request. A null
     * or equal token falls back to the stored ID and is sent again only after a week. Example: the
     * stored time is 8 days old, so 691,200,000 ≥ 604,800,000 and the request goes out.
     */
    private void sendRegIdToServer(int nAppType, String token)
	{
        String regid = getRegisterId(nAppType);
		long lastRegTime = getLastRegisterTime(nAppType);

		if (token != null && (regid == null || regid.compareTo(token) != 0)) {
			setRegisterId(nAppType, token);
			lastRegTime = 0;
		} else
			token = regid;

		Date regDate = new Date(); regDate.setTime(lastRegTime);
		Util.trace("LastRegisterTime: " + CalendarUtil.convertDateTimeToString(regDate));
		// 7 * 24 * 60 * 60 * 1000 is 604,800,000, which fits in an int.
		if (lastRegTime == 0 || (Util.getSystemTick() - lastRegTime) >= (7 * 24 * 60 * 60 * 1000)) {

			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			String url = String.format("%s//apns.php?task=reg_client&token=%s&appid=%s", PUSH_SERVER, token, JCameraApp.getPushAppID(nAppType));
			client.get(url, new TextHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {}

				@Override
				public void onSuccess(int statusCode, Header[] headers, String responseBody) {
					// Only a 200 reply records the time. A failure leaves the old time, so the
					// next call tries again.
					if (statusCode == 200){
						setLastRegisterTime(nAppType, Util.getSystemTick());
					}
				}

			});

		}
	}

    /**
     * The JSON names this client's own registration ID under "did" and is pushed to every queued
     * camera DID. If building the JSON fails, the queue is kept for the next successful bind.
     */
    void postP2PNotify(String token){
		JSONObject param = new JSONObject();
		String paramVal = null;
		try {
			param.put("did", token);
			param.put("changed", true);
			paramVal = param.toString();
		} catch (JSONException e) {}

		if (paramVal != null && m_NotifyList != null){
			for (int n = 0; n < m_NotifyList.size(); n++) {
				JniIntf.native_push_data(m_NotifyList.get(n), paramVal);
			}
			m_NotifyList.clear();
		}
    }

    /**
     * At most one request per type goes out per tick, because sendBindingToServer sets the
     * processing flag before returning, which blocks the second branch. A pending flag stays set
     * until it sends its own request; it exists because a successful bind clears the changed flag,
     * even when a change arrived while that request was running.
     */
    private void bindOnTimer(int nAppType)
    {
        String regid = getRegisterId(nAppType);
        boolean changed = getCameraListChanged(nAppType);
        if (changed && !getBindProcessing(nAppType) && regid.length() > 0) {
            sendBindingToServer(nAppType);
        }
        if (getBindPending(nAppType) && !getBindProcessing(nAppType) && regid.length() > 0) {
            sendBindingToServer(nAppType);
			setBindPending(nAppType, false);
        }
    }

    /**
     * Processing is set before the request, and both callbacks clear it. Only a 200 reply clears
     * the changed flag, so a failed request or any other status makes bindOnTimer retry on the
     * next tick.
     */
    private void sendBindingToServer(int nAppType)
	{
		String regid = getRegisterId(nAppType);
		String params = buildBindingParams();

		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		// The aliases are encoded already; the client's own encoding would decode them first.
		client.setURLEncodingEnabled(false);
		String url = String.format("%s//apns.php?task=reg_bind&token=%s&appid=%s&%s", PUSH_SERVER, regid, JCameraApp.getPushAppID(nAppType), params);
        setBindProcessing(nAppType, true);
		client.get(url, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                setBindProcessing(nAppType, false);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseBody) {
				if (statusCode == 200){
					setCameraListChanged(nAppType, false);
                    // Only type 2 notifies the queued DIDs, using the type-2 registration ID.
                    if (nAppType == 2){
                        postP2PNotify(getRegisterId(nAppType));
                    }
				}
                setBindProcessing(nAppType, false);
			}

		});
	}

	/**
	 * Builds three comma lists in step, one entry per camera with a non-empty DID, so entry n of
	 * each list belongs to the same camera. Example: two cameras give
	 * "did=A,B&alias=x,y&dev_keys=k1,k2".
	 */
	private String buildBindingParams()
	{
		String did = "", alias = "";
		String dev_keys = "";
		String devId = "" , devAlias = "", devPwd = "";
		int c = (m_Cameras != null) ? m_Cameras.size() : 0;
		for(int i = 0; i < c; i++){
			devId =  m_Cameras.get(i).getDID().trim();
			if (devId == null || devId.isEmpty()) continue;

			if (!did.isEmpty()) {
				did += ",";
			}
			did += devId;

            devAlias =  m_Cameras.get(i).getIdStr();
            try {
				// URL-encoding the alias turns commas in names into %2C, so a name cannot split
				// the alias list. DIDs and keys are inserted unchanged.
				devAlias = URLEncoder.encode(devAlias, "utf-8");
			} catch (UnsupportedEncodingException e) {
				devAlias = m_Cameras.get(i).getIdStr().trim();
			}
			if (!alias.isEmpty()){
				alias += ",";
			}
			alias += devAlias;

			devPwd =  m_Cameras.get(i).getSha1Key();
			if (!dev_keys.isEmpty()) {
				dev_keys += ",";
			}
			dev_keys += devPwd;
		}

		return "did=" + did + "&alias=" + alias + "&dev_keys=" + dev_keys;
	}

    /**
     * A null param only marks the change and queues nothing. If a bind is in flight, pending is
     * set so its success cannot erase this change.
     */
    private void notifyCamListChanged(String param){

		if (param != null)
			m_NotifyList.add(param);

        int[] appTypes = { 1, 2 };
        for(int n = 0; n < appTypes.length; n++){
            if (getBindProcessing(appTypes[n])){
                setBindPending(appTypes[n], true);
            }
            setCameraListChanged(appTypes[n], true);
        }
    }

	/**
	 * Call this once per activity. Scheduling the same TimerTask twice, or scheduling on a
	 * cancelled Timer, throws IllegalStateException, and stopTimer leaves both fields set. The
	 * task runs on the Timer thread and only posts message 100 to the UI handler.
	 */
	public void startTimer(long delay, long interval) {
		if (m_timer == null) {
			m_timer = new Timer();
		}
		if (m_timerTask == null) {
			m_timerTask = new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 100;
					m_searchHandler.sendMessage(msg);
				}
			};
		}
		m_timer.schedule(m_timerTask, delay, interval);
	}

	/**
	 * Only cancels the Timer. A tick message already posted may still reach the handler.
	 */
	public void stopTimer() {
		if (m_timer != null) {
			m_timer.cancel();
		}
	}

	@Override
	public void onRefresh()
	{
		// A swipe starts a foreground refresh that shows the spinner.
		startRefresh(false);
	}

	@Override
	protected void onStart()
	{
        super.onStart();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notification posted under the ID R.string.app_name when this screen comes to
        // the front.
        notificationManager.cancel(R.string.app_name);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
  
	@Override
	protected void onPause()
	{
		super.onPause();

		// The timer keeps running while paused, so bindings and passive state checks continue.
		stopSearch(false);
		stopRefresh();
	}

	@Override  
	protected void onResume()
	{
		super.onResume();

		Handler callback = JniIntf.get_session_notifier();
		if (callback != m_sessionHandler)
			JniIntf.set_session_notifier(m_sessionHandler);

		String did = m_App.getRecentUpdatedDID();
		// A DID updated on another screen is queued and marked changed once, then cleared in the
		// application so it is not sent twice.
		if (did != null && did.length() > 0){
			notifyCamListChanged(did);
			m_App.setRecentUpdatedDID(null);
		}

		m_adapter.notifyDataSetInvalidated();
		// Resetting to 0 makes the next tick start a background refresh.
		m_nLastRefreshTime = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Search, refresh and the timer stop before the lists they use are dropped.
		stopSearch(false);
		stopRefresh();

		stopTimer();

		if (m_adapter != null){
			m_adapter = null;
		}

		if (m_Searched != null)
		{
			m_Searched.clear();
			m_Searched = null;
		}
		
		if (m_NotifyList != null)
		{
			m_NotifyList.clear();
			m_NotifyList = null;
		}

		lstView.setAdapter(null);
		m_App.ClearCameraList();
		m_App.clearImageFolderList();

		if (m_Cameras != null){
			m_Cameras = null;
		}

		// Each notifier is cleared only if it is still this activity's, so a handler installed by
		// another screen stays in place.
		if (JniIntf.get_search_notifier2()== m_searchHandler)
			JniIntf.set_search_notifier2(null);
		if (JniIntf.get_session_notifier() == m_sessionHandler)
			JniIntf.set_session_notifier(null);
		if (JniIntf.get_register_notifier() == m_registerHandler)
			JniIntf.set_register_notifier(null);

		JniIntf.native_media_finalize();
	}
    
	private boolean doubleBackToExitPressedOnce = false;
	@Override
	public void onBackPressed() {
		// A second press within the two-second window finalizes media and exits, passing whether
		// the push setting is above 0.
		if (doubleBackToExitPressedOnce) {
			JniIntf.native_media_finalize();
			exitCurrentApp(Util.getSharedInt(this, "push") > 0);
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		DialogUtil.showToast(this, R.string.warningexit2);

		// Once two seconds expired
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, 2000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case R.id.btn_about: {
				break;
			}
			// A scanned DID must be 1 to 32 characters long. A valid one opens the editor in add
			// mode (type 4), prefilled with that DID.
			case MENU_ID_SCAN:{
				String did = null;
				if (data != null)
					did = data.getStringExtra("qrcode");
				if (resultCode == RESULT_OK) {
					if (did == null || did.length() <= 0 || (did.length() > 32)) {
						DialogUtil.showToast(this, R.string.invalid_camera_info);
					} else {
						ShowCameraEditorDialog(4, -1, did, null);
					}
				}
				break;
			}
			case MENU_ID_ADDOPT:
			// The wizard returns the DID it saved. One of valid length marks the list changed so
			// the next tick rebinds.
			case MENU_ID_MODIFY:{
				String did = null;
				if (data != null)
				    did = data.getStringExtra("did");
				if (resultCode == RESULT_OK) {
					if (did != null && did.length() > 0 && did.length() <= 32) {
						notifyCamListChanged(did);
					}
				}
				break;
			}
		}
	}

	/**
	 * which is the position picked in the context menu, and those positions match the MENU_ID
	 * values 0 to 3.
	 */
	public void onContextItemSelected(final int position, int menuId) {
		switch (menuId) {
			case MENU_ID_VIEW:
				mBundle.putSerializable("focused", position);
				mIntent.putExtras(mBundle);
				mIntent.setClass(MainActivity.this, LiveActivity.class);
				startActivity(mIntent);
				break;
			case MENU_ID_MODIFY:
				mBundle.putSerializable("focused", position);
				mBundle.putSerializable("view", WizardActivity.WIZARD_VIEW_TYPE_MODIFY);
				mIntent.putExtras(mBundle);
				mIntent.setClass(MainActivity.this, WizardActivity.class);
				startActivityForResult(mIntent, menuId);
				break;
			case MENU_ID_DELETE:
				// The DID is captured before the dialog opens because the row is removed before
				// notifyCamListChanged runs.
				final String name = m_adapter.getItem(position).getName();
   			    final String did = m_adapter.getItem(position).getDID();
   			    if (name == null || name.length() <= 0){
					m_adapter.getItem(position).getDID();
   			    }
   			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
   			    builder.setTitle(R.string.del_camera)
   			    .setMessage(R.string.del_camera_confirm)
   			    .setNegativeButton(R.string.no, null)
   			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which){

		   			    // An open session is closed first. A database failure is only logged, and
		   			    // the camera still leaves the list.
		   			    if (m_Cameras.get(position).getSessionId() >= 0)
		   			    	 JniIntf.native_close_session(m_Cameras.get(position).getSessionId(), true);
			    	    try {
							DatabaseHelper.delete(MainActivity.this, (int)m_Cameras.get(position).getUniqueId());
						} catch (Exception e) {
							e.printStackTrace();
						}
					    m_Cameras.remove(position);
					    m_adapter.notifyDataSetChanged();
					    notifyCamListChanged(did);
					    DialogUtil.showToast(MainActivity.this, R.string.del_camera_success);
					}});
   			    builder.show();
				break;
			case MENU_ID_MORE:
				mBundle.putSerializable("focused", position);
				mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_SETTINGS);
				mIntent.putExtras(mBundle);
				mIntent.setClass(MainActivity.this, PrefrenceActivity.class);
				startActivity(mIntent);
				break;
		}
	}

	/**
	 * Returns false only for IDs it does not handle.
	 */
	@Override
	public boolean onMenuItemSelected(int menuId)
	{
		switch (menuId)
        {
			case MENU_ID_MORE: {
				// The popup is sized 180 by 120 dp, converted to pixels.
				showPopupMenu(findViewById(menuId), Util.dip2px(getResources(), 180.0f), Util.dip2px(getResources(), 120.0f));
				break;
			}
			case MENU_ID_ADD:
			case MENU_ID_ADDOPT:
			case R.id.btn_add: {
				showAddOpt();
				break;
			}
			case MENU_ID_SEARCH: {
				// Without a network only a toast is shown; otherwise the search is toggled on or
				// off.
				if (!NetworkCheck.isNetworkAvailable(this)) {
					DialogUtil.showToast(this, R.string.warning_networkerror);
					break;
				}
				if (!m_searchEnabled)
					startSearch();
				else
					stopSearch(true);
				break;
			}
			case MENU_ID_REFRESH: {
				if (!NetworkCheck.isNetworkAvailable(this)) {
					DialogUtil.showToast(this, R.string.warning_networkerror);
					break;
				}
				if (!m_refreshEnabled)
					startRefresh(false);
				else
					stopRefresh();
				break;
			}
			case R.id.btn_about:
			case R.id.btn_right:
				 // The popup closes before the about screen opens, since both of its buttons lead
				 // here.
				 if(popupMenu !=null)
					 popupMenu.dismiss();

				mBundle.putSerializable("focused", 0);
				mBundle.putSerializable("view", PrefrenceActivity.PREF_VIEW_TYPE_ABOUT);
				mIntent.putExtras(mBundle);
				mIntent.setClass(MainActivity.this, PrefrenceActivity.class);
				startActivityForResult(mIntent, menuId);
				break;
            case MENU_ID_SCAN : {
				// Only the target class changes, so extras from earlier launches travel along. The
				// scan result returns under MENU_ID_SCAN.
				mIntent.setClass(MainActivity.this, ScanActivity.class);
				startActivityForResult(mIntent, menuId);
            		break;
            	}
            case R.id.btn_exit: {
                     if(popupMenu !=null){
                    	 popupMenu.dismiss();
                     }
              	    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
       			    .setTitle(R.string.app_name)
       			    .setMessage(R.string.warningexit)
       			    .setNegativeButton(R.string.no, null)
       			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which){
						JniIntf.native_media_finalize();
						exitCurrentApp(Util.getSharedInt(MainActivity.this, "push") > 0);
					}});
   			    builder.show();
                break;
            	}
           default:
				return false;
        }
 
        return true;
    }

	@Override  
	public boolean onMenuItemSelected(int menuId, Object param){
		switch(menuId)
		{
			case R.id.btn_edit:{
				Integer id = (Integer)param;
				showContextMenu(id.intValue());
				break;
			}
			default:
				break;
		}
		
		return super.onMenuItemSelected(menuId, param);
	}

	void showContextMenu(final int position) {
		new AlertDialog.Builder(this)
		.setItems(R.array.context_menu_selectors, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Clicks already arrive on the UI thread, so runOnUiThread runs the handler at
				// once, before the dialog is dismissed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onContextItemSelected(position, which);
					}
				});
				dialog.dismiss();
			}
		})
		.create().show();
	}

	/**
	 * Clears any imported camera in the application, then opens the wizard with no focused row
	 * (-1). The result returns under MENU_ID_ADDOPT.
	 */
	void showAddOpt(){
		m_App.cleanImortCamera();
		mBundle.putSerializable("focused", -1);
		mBundle.putSerializable("view", WizardActivity.WIZARD_VIEW_TYPE_ADDOPT);
		mIntent.putExtras(mBundle);
		mIntent.setClass(MainActivity.this, WizardActivity.class);
		startActivityForResult(mIntent, MENU_ID_ADDOPT);
	}

	/**
	 * Modified items update their row by unique ID; new ones are inserted and take the returned
	 * row ID. Returns -1 when the item is null or the database call throws, and callers refresh
	 * the list only on a result of 0 or more. The list is marked changed after every call,
	 * whatever the database result.
	 */
	long SaveCamera(JCamera item, boolean modified){
		long ret = -1;
		ContentValues initialValues = new ContentValues();
		if (item != null) {
			initialValues.put("cam_name", item.getName());
			initialValues.put("cam_did", item.getDID());
			initialValues.put("cam_pwd", item.getPassword());
			try {
				if(modified) {
					ret = DatabaseHelper.update(this, "TabCameras", initialValues, (int)item.getUniqueId());
				} else {
					ret = DatabaseHelper.insert(this, "TabCameras", initialValues);
					if (ret >= 0){
						item.setUniqueId(ret);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		notifyCamListChanged(item.getDID());
		return ret;
	}

	/**
	 * Results arrive on m_searchHandler as message 0, and the end of the search as message 1.
	 * Calling this while a search already runs does nothing.
	 */
	void startSearch()
	{
		if (!m_searchEnabled) {
    	    m_Searched.clear();
			JniIntf.set_search_notifier2(m_searchHandler);
			JniIntf.native_search_start(0, 5000);
			if(m_searchingDialog == null) {
			    m_searchingDialog = DialogUtil.showDialog(this, getResources().getString(R.string.searchingfornew));
		    } else
				m_searchingDialog.show();
    	    m_searchEnabled = true;
            m_searchConfirm = false;
    	    m_searchStartTime = Util.getSystemTick();
    	}
	}

	void stopSearch(boolean notify)
	{
		// A toast reports an empty result every time. notify only decides whether the stop toast
		// shows when results exist.
		if (m_searchEnabled) {
			JniIntf.native_search_stop();
			if(m_searchingDialog != null) {
				DialogUtil.dismissDialog(m_searchingDialog);
				m_searchingDialog = null;
			}

			m_searchEnabled = false;
			if (m_Searched.size() <= 0) {
				DialogUtil.showToast(this, R.string.no_camera_found);
			} else {
				m_adapter.notifyDataSetInvalidated();
				if (notify)
					DialogUtil.showToast(this, R.string.stop_search);
			}
		}
	}

    /**
     * bgmode refreshes without showing the swipe spinner. All cameras are shown as connecting until
     * the forced pass on the next timer tick corrects them.
     */
    void startRefresh(boolean bgmode)
    {
        // A second swipe during a window only shows the spinner again; the window is not
        // restarted.
        if (!mSwipeView.isRefreshing() && !bgmode){
			mSwipeView.setRefreshing(true);
		}
        
        if (!m_refreshEnabled) {
        	m_refreshEnabled = true;
    	    m_refreshStartTime = Util.getSystemTick();
			m_nLastRefreshTime = Util.getSystemTick();
    	    for (int n = 0; m_Cameras != null && n < m_Cameras.size(); n++){
    	    	int state = m_Cameras.get(n).getState();
    	    	if (state != JCamera.CAMERA_STATE_CONNECTING)
    	    	    m_Cameras.get(n).setState(JCamera.CAMERA_STATE_CONNECTING);
    	    }
            if(m_adapter != null)
    	        m_adapter.notifyDataSetInvalidated();
            // Step 1 makes the next tick run a forced pass that opens or checks every session.
            setRefreshStep(1);
    	}
    }

    void stopRefresh()
    {
        if (m_refreshEnabled){
        	m_refreshEnabled = false;
            setRefreshStep(0);
        }
        // The spinner is hidden even when no refresh was running.
        if (mSwipeView.isRefreshing()){
            mSwipeView.setRefreshing(false);
        }
    }

	/**
	 * During a refresh the window ends once REFRESH_TIMEOUTS passes; before that, step 2 only
	 * redraws the list. Outside a refresh it runs a passive check and redraws only when a camera
	 * changed. Example: with push 0, after the first background refresh no more start on their own
	 * until onResume resets m_nLastRefreshTime.
	 */
	void refreshOnTimer(){
		boolean changed = false;
		if (m_refreshEnabled) {
			long nSystemTime = Util.getSystemTick();
			changed = ((nSystemTime - m_refreshStartTime) >= REFRESH_TIMEOUTS);
			if (changed) {
				stopRefresh();
			} else if (m_refreshStep == 2){
				m_adapter.notifyDataSetInvalidated();
			}
		} else {
			changed = updateCameraState(false, false);
			if (changed)
				m_adapter.notifyDataSetInvalidated();
		}

		if (!m_refreshEnabled && (m_nLastRefreshTime == 0 || (Util.getSystemTick() - m_nLastRefreshTime) >= AUTO_REFRESH_TIME)){
			// With the push setting above 0, a background refresh starts every AUTO_REFRESH_TIME;
			// otherwise only when none has run yet.
			if (Util.getSharedInt(this, "push") > 0 || m_nLastRefreshTime == 0){
				startRefresh(true);
			}
		}
	}

    public synchronized void setRefreshStep(int step){
        if (m_refreshStep != step){
            m_refreshStep = step;
        }
    }

	/**
	 * Returns true when any camera's session ID or state changed. Check results map the same way
	 * in every mode: above 0 gives CONNECTED, 0 gives CONNECTING (or keeps the state), -2 gives
	 * AUTHFAILED, and any other negative gives DISCONNECTED. Only force mode opens sessions; the
	 * other modes report NONE for a camera without one.
	 */
	boolean updateCameraState(boolean force, boolean autofresh)
	{
		boolean changed = false;
		int sessionId = -1;
		int status = 0;
		int c = (m_Cameras != null) ? m_Cameras.size() : 0;
		for(int i = 0; i < c; i++) {
			sessionId = m_Cameras.get(i).getSessionId();
			status = 0;
			// A missing or failed session is reopened. The state becomes CONNECTING if
			// native_open_session returns an ID of 0 or more, else DISCONNECTED. For example,
			// session -1 and an open returning 7 leave session 7 connecting.
			if (force){
				if (sessionId < 0){
					sessionId = JniIntf.native_open_session(m_Cameras.get(i).getDID(), m_Cameras.get(i).getPassword());
					status = (sessionId >= 0) ? JCamera.CAMERA_STATE_CONNECTING : JCamera.CAMERA_STATE_DISCONNECTED;
				} else {
					status = JniIntf.native_check_session(sessionId, m_Cameras.get(i).getDID());
					if (status > 0){
						status = JCamera.CAMERA_STATE_CONNECTED;
					} else if (status == 0){
						status = JCamera.CAMERA_STATE_CONNECTING;
					} else {
						sessionId = JniIntf.native_open_session(m_Cameras.get(i).getDID(), m_Cameras.get(i).getPassword());
						status = (sessionId >= 0) ? JCamera.CAMERA_STATE_CONNECTING : JCamera.CAMERA_STATE_DISCONNECTED;
					}
				}
				// A new session ID counts as a change even when the state stays the same.
				if (sessionId != m_Cameras.get(i).getSessionId()){
					m_Cameras.get(i).setSessionId(sessionId);
					if (!changed) changed = true;
				}
				if (status == m_Cameras.get(i).getState())
					continue;
				m_Cameras.get(i).setState(status);
				if (!changed) changed = true;
			} else if (autofresh){
				if (sessionId < 0) {
					status = JCamera.CAMERA_STATE_NONE;
				} else {
					int state = m_Cameras.get(i).getState();
					switch(state){
						case JCamera.CAMERA_STATE_CONNECTING:
							status = JniIntf.native_check_session(sessionId, m_Cameras.get(i).getDID());
							if (status > 0){
								status = JCamera.CAMERA_STATE_CONNECTED;
							} else if (status == 0){
								status = state;
							} else {
								status = (status == -2) ? JCamera.CAMERA_STATE_AUTHFAILED : JCamera.CAMERA_STATE_DISCONNECTED;
							}
							break;
						case JCamera.CAMERA_STATE_CONNECTED:
							status = JniIntf.native_check_session(sessionId, m_Cameras.get(i).getDID());
							// A healthy session that returns to 0 goes back to CONNECTING, for
							// example while it reconnects.
							if (status == 0){
								status = JCamera.CAMERA_STATE_CONNECTING;
							} else if (status > 0){
								status = state;
							} else {
								status = (status == -2) ? JCamera.CAMERA_STATE_AUTHFAILED : JCamera.CAMERA_STATE_DISCONNECTED;
							}
							break;
						default:
							status = state;
							break;
					}
				}

				if (status == m_Cameras.get(i).getState())
					continue;

				m_Cameras.get(i).setState(status);
				if (!changed) changed = true;
			} else {
				if (sessionId < 0) {
					status = JCamera.CAMERA_STATE_NONE;
				} else {
					status = m_Cameras.get(i).getState();
					if (status == JCamera.CAMERA_STATE_CONNECTING){
						status = JniIntf.native_check_session(sessionId, m_Cameras.get(i).getDID());
						if (status > 0){
							status = JCamera.CAMERA_STATE_CONNECTED;
						} else if (status == 0){
							status = JCamera.CAMERA_STATE_CONNECTING;
						} else {
							status = (status == -2) ? JCamera.CAMERA_STATE_AUTHFAILED : JCamera.CAMERA_STATE_DISCONNECTED;
						}
					}
				}

				if (status == m_Cameras.get(i).getState())
					continue;

				m_Cameras.get(i).setState(status);
				if (!changed) changed = true;
			}
		}
		return changed;
	}

	/**
	 * Linear scan using Util.CompareDID. Returns the first matching index, or -1.
	 */
	int FindCameraInSearchedList(String did)
	{
		int n = 0;
		int nCount = m_Searched.size();
		while(n < nCount) {
			if (Util.CompareDID(m_Searched.get(n).getDID(), did))
				break;
			n++;
		}
		return (n >= nCount) ? -1 : n;
	}
	
	/**
	 * Same search over the camera list. m_Cameras must not be null here.
	 */
	int FindCameraInExistList(String did)
	{
		int n = 0;
		int nCount = m_Cameras.size();
		while(n < nCount) {
			if (Util.CompareDID(m_Cameras.get(n).getDID(), did))
				break;
			n++;
		}
		return (n >= nCount) ? -1 : n;
	}
	
	/**
	 * Returns null when nothing was found. The order matches m_Searched, so a dialog index maps
	 * straight back to its SearchInfo.
	 */
	String[] getSearchedItems()
	{
		String []items = null;
		int nCount = m_Searched.size();
		if (nCount > 0)
		{
			items = new String [nCount];
			for(int n = 0; n < nCount; n++)
				items[n] = m_Searched.get(n).getDID();
		}
		return items;
	}

	void ShowCameraSearchResult(){
		 if(m_Searched.size() > 0) {
	    	new AlertDialog.Builder(MainActivity.this)
	              .setTitle(R.string.search_list)
	              .setItems(getSearchedItems(), 
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which){
                                // A DID already in the camera list only shows a toast. Otherwise
                                // the editor opens in add mode, and m_searchConfirm stops new
                                // results from changing the list meanwhile.
                                SearchInfo si = m_Searched.get(which);
                                if (FindCameraInExistList(si.getDID()) >= 0){
                             	   DialogUtil.showToast(MainActivity.this, R.string.camera_exist);
                                } else {
                                   m_searchConfirm = true;
                                   ShowCameraEditorDialog(4, -1, si.getDID(), si.getName());
                                }
                            }
                        })
	            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                    @Override  
	                    public void onClick(DialogInterface dialog, int which) { 
	                        /* User clicked Cancel */  
	                    }  
	                }).create().show();   
         }
	}

	/**
	 * Type 1 edits the camera at index and returns at once if there is none. Other types add a
	 * camera, prefilled with the given DID and name.
	 */
	void ShowCameraEditorDialog(final int type, final int index, String did, String name)
	{
		LayoutInflater factory = LayoutInflater.from(this);
		final View camInputView = factory.inflate(R.layout.cam_input, null);
		final JCamera item = (index >= 0) ? m_Cameras.get(index) : null;
		if (type == 1) {
			if (item == null)
				return;
			((TextView) camInputView.findViewById(R.id.editTextName)).setText(item.getName());
			((TextView) camInputView.findViewById(R.id.editTextdid)).setText(item.getDID());
			((TextView) camInputView.findViewById(R.id.editTextpwd)).setText(item.getPassword());
		} else {
			((TextView) camInputView.findViewById(R.id.editTextdid)).setText(did);
			((TextView) camInputView.findViewById(R.id.editTextName)).setText(name);
		}

		new AlertDialog.Builder(this)
		.setTitle((type == 1) ? R.string.modify_camera : R.string.add_camera).setView(camInputView)
		.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String name = ((TextView) camInputView.findViewById(R.id.editTextName)).getText().toString();
				String did = ((TextView) camInputView.findViewById(R.id.editTextdid)).getText().toString();
				String pwd = ((TextView) camInputView.findViewById(R.id.editTextpwd)).getText().toString();

				// An empty DID or password is rejected. Longer values are cut to 64, 32 and 16
				// characters; for example, a 40-character DID keeps its first 32.
				if (did.length() <= 0 || pwd.length() <= 0) {
					DialogUtil.showToast(MainActivity.this, R.string.invalid_camera_info);
				} else {
					if (name.length() > 64) name = name.substring(0, 64);
					if (did.length() > 32) did = did.substring(0, 32);
					if (pwd.length() > 16) pwd = pwd.substring(0, 16);
					if (type == 1){
						item.setName(name);
						item.setDID(did);
						item.setPassword(pwd);
						if (SaveCamera(item, true) >= 0) {
							m_adapter.notifyDataSetChanged();
							DialogUtil.showToast(MainActivity.this, R.string.modify_camera_success);
						}
					} else {
						JCamera newItem = null;
						// Adding a DID already in the list reuses that entry and its row instead
						// of appending a second one.
						int index = FindCameraInExistList(did);
						if (index >= 0){
							newItem = m_Cameras.get(index);
						} else
							newItem = new JCamera();
						if (newItem != null){
							newItem.setName(name);
							newItem.setDID(did);
							newItem.setPassword(pwd);
							// A new camera joins the list before it is saved. An existing DID is
							// saved as an update of its row rather than an insert.
							if (index < 0)
					    		m_Cameras.add(newItem);
			    			if (SaveCamera(newItem, index >= 0) >= 0){
			    				m_adapter.notifyDataSetChanged();
					    		DialogUtil.showToast(MainActivity.this, R.string.add_camera_success);
				    		}
						}
					}
                    if (m_searchConfirm){
                    	m_searchConfirm = false;
                    }
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
                if (m_searchConfirm){
                	m_searchConfirm = false;
                }
			}
		}).create().show();
	}

	void showPopupMenu(View view, int ww, int wh)
	{
		// Built only once; later calls show the same window again.
		if (popupMenu == null) {
			popupMenu = createPopupMenu(R.layout.popupmenu, ww, wh);
		}
		if (popupMenu !=null)
		    popupMenu.showAsDropDown(view);
	}

	protected PopupWindow createPopupMenu(int resourceid, int ww, int wh)
	{
		LayoutInflater inflate = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    View layout = inflate.inflate(resourceid, null);

		Button btn_about = layout.findViewById(R.id.btn_about);  
	    // Both buttons send their clicks to this activity, like the header buttons, and
	    // onMenuItemSelected handles btn_about and btn_exit.
	    btn_about.setOnClickListener(this);
	    Button btn_exit = layout.findViewById(R.id.btn_exit);  
	    btn_exit.setOnClickListener(this);
	    
	    final PopupWindow pwMyPopWindow = new PopupWindow(layout, ww, wh, true); 
	    // With a background drawable, focus and outside touch all set, a touch outside the window
	    // dismisses it.
	    pwMyPopWindow.setBackgroundDrawable(new BitmapDrawable());
	    pwMyPopWindow.setFocusable(true);
	    pwMyPopWindow.setOutsideTouchable(true);
	    pwMyPopWindow.update();
	    
	    return pwMyPopWindow;
	}

	/**
	 * Password of this install's P2P user, for native_register_user and native_listen: made at
	 * random on first use and kept in the settings, so knowing the ID is not enough.
	 */
	public String getPassword()
	{
		String pwd = Util.getSharedString(this, "p2p_password");
		if (pwd == null || pwd.isEmpty()){
			// Sixteen zero-padded hex digits from a 64-bit random value. For example, 255 gives
			// "00000000000000ff", and a negative value still gives 16 digits.
			pwd = String.format("%016x", new SecureRandom().nextLong());
			Util.setSharedString(this, "p2p_password", pwd);
		}
		return pwd;
	}
}
