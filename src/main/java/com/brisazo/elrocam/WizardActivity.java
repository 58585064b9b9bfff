/*
 * Runs a camera setup wizard inside one activity, with each step being a view type that buildView
 * redraws into the same layout. switchView and back keep a stack of earlier steps so the user can
 * navigate backwards. A camera can be added by LAN search, QR scan, manual entry or smart config,
 * an existing camera's details can be edited, and a device password can be changed. QR and LAN
 * results and the native search notifier send the wizard to the device-password step, and onApply
 * validates the current step's fields. Save outcomes and the connect, verify and password-change
 * callbacks go through showMessageBoxOfResult, which stores the camera and, on success, finishes
 * with its DID.
 */
package com.brisazo.elrocam;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brisazo.uicontrols.ActionActivity;
import com.brisazo.utils.DialogUtil;
import com.brisazo.utils.WifiManagerUtil;
import com.whiftec.util.DatabaseHelper;
import com.whiftec.util.Util;
import com.whiftec.wftl.DeviceInfo;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SearchInfo;
import com.whiftec.widget.EditTextView;
import com.whiftec.widget.GroupedTextView;

import java.util.Stack;

public class WizardActivity extends ActionActivity {

	/**
	 * Success codes are positive and failures negative. The dialog callback in
	 * showMessageBoxOfResult finishes the activity only when the code is above RESULT_NONE.
	 */
	public static final int RESULT_NONE = 0;
	public static final int RESULT_MODIFY_SUCCESS = 1;
	public static final int RESULT_IMPORT_SUCCESS = 2;
	public static final int RESULT_CHANGEPWD_SUCCESS = 3;
	public static final int RESULT_CONNECT_FAILED = -1;
	public static final int RESULT_WRONG_PASSWORD = -2;
	public static final int RESULT_IMPORT_FAILED = -3;
	public static final int RESULT_MODIFY_FAILED = -4;
	public static final int RESULT_CHANGEPWD_FAILED = -5;
	public static final int RESULT_ALREADY_EXISTS = -6;

	/**
	 * These ids serve as control ids for the fields added in buildView, which onApply reads back
	 * with findViewById. They are also the request codes passed to startActivityForResult and the
	 * item ids handled in onMenuItemSelected.
	 */
	public static final int VIEW_CTLID_NAME = 1;
	public static final int VIEW_CTLID_DID = 2;
	public static final int VIEW_CTLID_PWD = 3;
	public static final int VIEW_CTLID_SEARCH = 4;
	public static final int VIEW_CTLID_QRSCAN = 5;
	public static final int VIEW_CTLID_INPUT = 6;
	public static final int VIEW_CTLID_LANSEARCH = 7;
	public static final int VIEW_CTLID_APMODE = 8;
	public static final int VIEW_CTLID_WPS = 9;
	public static final int VIEW_CTLID_HINTOFWPS = 10;
	public static final int VIEW_CTLID_HINTOFWAITGREEN = 11;
	public static final int VIEW_CTLID_SMARTCFG = 12;
	public static final int VIEW_CTLID_WIFIAPNAME = 13;
	public static final int VIEW_CTLID_WIFIAPPWD = 14;
	public static final int VIEW_CTLID_HINTOFSMARTCFG = 15;
	public static final int VIEW_CTLID_NEWPWD = 16;
	public static final int VIEW_CTLID_CONFIRM = 17;

	/**
	 * The values run from 0 to 12 without gaps, and back() treats any popped value in that range
	 * as a valid step.
	 */
	public static final int WIZARD_VIEW_TYPE_ADDOPT = 0;
	public static final int WIZARD_VIEW_TYPE_SEARCHOPT = 1;
	public static final int WIZARD_VIEW_TYPE_SEARCHLIST = 2;
	public static final int WIZARD_VIEW_TYPE_INPUT = 3;
	public static final int WIZARD_VIEW_TYPE_MODIFY = 4;
	public static final int WIZARD_VIEW_TYPE_ENTERDEVPWD = 5;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFAP = 6;
	public static final int WIZARD_VIEW_TYPE_DEVAPLIST = 7;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFWPS = 8;
	public static final int WIZARD_VIEW_TYPE_WAITGREEN = 9;
	public static final int WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG = 10;
	public static final int WIZARD_VIEW_TYPE_ENTERWIFIPWD = 11;
	public static final int WIZARD_VIEW_TYPE_CHANGEPWD = 12;

	private GroupedTextView groupedView;

	/**
	 * The current step. It starts from the "view" intent extra in onCreate and is changed only
	 * through switchView and back.
	 */
	private int mType = WIZARD_VIEW_TYPE_ADDOPT;
	/**
	 * Holds the steps left behind by switchView, with the most recent on top. When it is empty,
	 * back() falls through to the default back behaviour.
	 */
	Stack<Integer> stacklist = new Stack<Integer>();
	
	/**
	 * Filled by native_get_device_info when device-info action 23 ends.
	 */
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	
	private WifiManagerUtil wifiMgrUtil = null;
	/**
	 * Set between startSmartConfig and stopSmartConfig. It keeps a second start from happening and
	 * makes the search handler ignore late results.
	 */
	private boolean mSmartConfigEnabled = false;
	/**
	 * The DID reported by the search handler. It is cleared on each start, and stopSmartConfig
	 * reads it to decide between a "not found" toast and moving on to the password step.
	 */
	private String mSearchedCamDID = null;

	/**
	 * Saved by onApply before the change-password action, then read by doAction flag 2 and, on
	 * success, by endAction.
	 */
	private String mStrNewPwd = null;
	private String mStrOldPwd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mType = getIntent().getIntExtra("view", WIZARD_VIEW_TYPE_ADDOPT);
		buildView(mType);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops any running smart config search when the screen is left. Because the argument is
		// false, a search with no result also shows the "not found" toast.
		stopSmartConfig(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onBackPressed() {
		stopSmartConfig(false);
		// The first step and the modify screen leave the activity directly. Every other step goes
		// back one step on the stack.
		if(mType == WIZARD_VIEW_TYPE_ADDOPT
				|| mType == WIZARD_VIEW_TYPE_MODIFY)
			super.onBackPressed();
		else
			back();
	}

	@Override
	public void back() {
		// Starts at -1, one below the lowest view type. With an empty stack this value reaches the
		// top < 0 branch and the activity closes.
		Integer top = WIZARD_VIEW_TYPE_ADDOPT - 1;
		
		if(stacklist.size() > 0) {
			top = stacklist.pop();
		}
		if(top >= WIZARD_VIEW_TYPE_ADDOPT && top <= WIZARD_VIEW_TYPE_CHANGEPWD) {
			// If the popped step is already the current one, nothing is rebuilt.
			if(mType != top) {
				mType = top;
				buildView(mType);
			}
		} else if(top < 0)
			super.onBackPressed();
	}
	
	public void switchView(int type, boolean save)
	{
		// Asking for the current step again pushes nothing, so the stack never holds consecutive
		// duplicates of the step being shown.
		if(mType != type) {
			stacklist.push(mType);
			mType = type;
			buildView(mType);
		}
	}

	boolean isValidString(String str)
	{
		return str != null && !str.isEmpty();
	}

	public boolean checkPassword(String password) {
		// Requires 8 to 16 letters or digits that are not all digits and not all letters. For
		// example, "abc12345" passes, while "12345678" and "abcdefgh" both fail.
		String reg = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";
		if (password.matches(reg)) {
			return true;
		}
		return false;
	}

	public void buildView(int type) {
		// Every case inflates the same layout again, so groupedView must be looked up again and
		// all controls re-added. Field values typed earlier are not kept across a rebuild.
		switch (type) {
		case WIZARD_VIEW_TYPE_ADDOPT: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);
			
			// Each row id matches a case in onMenuItemSelected. The apply button is hidden here
			// because the rows themselves start the next action.
			groupedView.addLabelTextView(VIEW_CTLID_LANSEARCH, getResources().getStringArray(R.array.add_opt)[0], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_QRSCAN, getResources().getStringArray(R.array.add_opt)[1], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_INPUT, getResources().getStringArray(R.array.add_opt)[2], null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_SMARTCFG, getResources().getString(R.string.smart_config), null, true, this);

			setWindowText(R.string.add_camera);

			Button button = this.findViewById(R.id.apply);
			button.setVisibility(View.GONE);
		}
			break;
		case WIZARD_VIEW_TYPE_SEARCHOPT: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addLabelTextView(VIEW_CTLID_SMARTCFG, getResources().getString(R.string.smart_config), null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_LANSEARCH, getResources().getStringArray(R.array.search_opt)[0], null, true, this);

			setWindowText(getResources().getStringArray(R.array.add_opt)[0]);

			Button button = this.findViewById(R.id.apply);
			button.setVisibility(View.GONE);
		}
			break;
		case WIZARD_VIEW_TYPE_INPUT:
		case WIZARD_VIEW_TYPE_MODIFY:
		case WIZARD_VIEW_TYPE_ENTERDEVPWD: {
			setContentView(R.layout.group1withapply);

			// Manual entry starts with an empty DID. Every step except modify also clears the
			// password, so only modify shows the stored one.
			if (type == WIZARD_VIEW_TYPE_INPUT) {
				mCamera.setDID(null);
			}
			
			if(type != WIZARD_VIEW_TYPE_MODIFY)
				mCamera.setPassword(null);
			
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addEditTextView(VIEW_CTLID_NAME,R.string.system_name,mCamera.getName(),false);
			((EditTextView)findViewById(VIEW_CTLID_NAME)).setTextLimit(16);
			groupedView.addEditTextView(VIEW_CTLID_DID,R.string.did,mCamera.getDID(),false);
			groupedView.addEditTextView(VIEW_CTLID_PWD,R.string.password,mCamera.getPassword(),true);
			
			if(type == WIZARD_VIEW_TYPE_INPUT)
				setWindowText(getResources().getStringArray(R.array.add_opt)[2]);
			else if(type == WIZARD_VIEW_TYPE_MODIFY)
				setWindowText(R.string.modify_camera);
			else 
				setWindowText(R.string.enterdevpwd);
			
			// The save button is handled by onApply through the R.id.apply case.
			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.save);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFAP: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWPS, R.string.hint_ap, false);

			setWindowText(getResources().getStringArray(R.array.search_opt)[1]);

			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.next);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addPlainTextView(VIEW_CTLID_HINTOFSMARTCFG, R.string.hint_smart_cfg, false);

			setWindowText(R.string.smart_config);

			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.next);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFWPS: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWPS, R.string.hint_wps, false);

			setWindowText(getResources().getStringArray(R.array.search_opt)[2]);

			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.next);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_ENTERWIFIPWD: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			// Created once and kept, because onApply reads the SSID and encryption type from this
			// same instance when smart config starts.
			if (wifiMgrUtil == null)
				wifiMgrUtil = new WifiManagerUtil(this);
			
			groupedView.addLabelTextView(VIEW_CTLID_WIFIAPNAME,
					R.string.ap_name, wifiMgrUtil.getSSID(), false, null);
			groupedView.addEditTextView(VIEW_CTLID_WIFIAPPWD, R.string.password, mCamera.getPassword(), true);

			setWindowText(R.string.smart_config);

			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.next);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_WAITGREEN: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addPlainTextView(VIEW_CTLID_HINTOFWAITGREEN, R.string.waitgreen, false);

			setWindowText(getResources().getStringArray(R.array.search_opt)[1]);

			Button button = this.findViewById(R.id.apply);
			button.setText(R.string.next);
			button.setOnClickListener(this);
		}
			break;
		case WIZARD_VIEW_TYPE_CHANGEPWD: {
			setContentView(R.layout.group1withapply);
			groupedView = this.findViewById(R.id.grouped_view);

			groupedView.addEditTextView(VIEW_CTLID_NEWPWD, R.string.new_pwd, null, true);
			groupedView.addEditTextView(VIEW_CTLID_CONFIRM, R.string.confirm_pwd, null, true);
			
			setWindowText(R.string.change_pwd);

			Button button = this.findViewById(R.id.apply);
			button.setOnClickListener(this);
			
			// Shows the password rules as soon as the step opens, before the user types.
			ShowMessageBox(R.string.make_pwd_security, true);
		}
			break;
		}
	}

	/**
	 * Returns the database result, or -1 when camera is null or the database call throws. On
	 * insert, a non-negative result becomes the camera's unique id, so a later update can target
	 * the same row.
	 */
	long SaveCamera(JCamera camera, boolean update) {
		ContentValues values = new ContentValues();
		long nRet = -1;

		if (camera != null) {
			values.put("cam_name", camera.getName());
			values.put("cam_did", camera.getDID());
			values.put("cam_pwd", camera.getPassword());

			try {
				if (update) {
					// The update targets the row by the camera's unique id, narrowed to int.
					nRet = DatabaseHelper.update(this, "TabCameras", values, (int)camera.getUniqueId());
				} else {
					nRet = DatabaseHelper.insert(this, "TabCameras", values);
					if (nRet >= 0) {
						camera.setUniqueId(nRet);
					}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}

		return nRet;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Util.trace("request" + requestCode + "result" + resultCode);

		// Cancelled or failed child activities are ignored entirely.
		if (resultCode == RESULT_OK) {
			String did = null;
			switch(requestCode)
			{
			case VIEW_CTLID_QRSCAN:
				if(data != null)
					did = data.getStringExtra("qrcode");

				if (resultCode == RESULT_OK) {
					// A DID of 1 to 32 characters is accepted. For example, a 40-character QR
					// payload only shows the invalid-camera toast and the wizard stays where it
					// is.
					if(did != null && did.length() > 0 && did.length() <= 32) {
						mApp.getImportCamera().setDID(did);
						switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
					} else {
						DialogUtil.showToast(this, R.string.invalid_camera_info);
					}
				}
				break;
			case VIEW_CTLID_LANSEARCH:
				if(data != null)
					did = data.getStringExtra("did");

				if (resultCode == RESULT_OK) {
					if(did != null && did.length() > 0 && did.length() <= 32) {
						mApp.getImportCamera().setDID(did);
						switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
					} else {
						DialogUtil.showToast(this, R.string.invalid_camera_info);
					}
				}
				break;
			// A successful return from the access-point list moves to the wait-for-green step
			// rather than to the password step.
			case VIEW_CTLID_APMODE:
				if(resultCode == RESULT_OK) {
					switchView(WIZARD_VIEW_TYPE_WAITGREEN, false);
				}
				break;
			default:
				break;
			}
			
		}
	}

	@Override
	public boolean onMenuItemSelected(int itemId) {
		switch (itemId) {
		case VIEW_CTLID_SEARCH:
			switchView(WIZARD_VIEW_TYPE_SEARCHOPT, false);
			break;
		case VIEW_CTLID_QRSCAN:
			mIntent.setClass(this, ScanActivity.class);
			// The item id also serves as the request code, so onActivityResult can tell QR and LAN
			// results apart.
			startActivityForResult(mIntent, itemId);
			break;
		case VIEW_CTLID_LANSEARCH:
			mIntent.setClass(this, DevListActivity.class);
			startActivityForResult(mIntent, itemId);
			break;
		case VIEW_CTLID_INPUT:
			switchView(WIZARD_VIEW_TYPE_INPUT, false);
			break;
		case VIEW_CTLID_APMODE:
			switchView(WIZARD_VIEW_TYPE_GUIDEOFAP, false);
			break;
		case VIEW_CTLID_WPS:
			switchView(WIZARD_VIEW_TYPE_GUIDEOFWPS, false);
			break;
		case VIEW_CTLID_SMARTCFG:
			switchView(WIZARD_VIEW_TYPE_ENTERWIFIPWD, false);
			break;
		case R.id.apply:
			onApply();
			break;
		default:
			break;
		}

		// Reports every item as handled, including unknown ids.
		return true;

	}
	
	public boolean saveImportCamera()
	{
		boolean bRet;
		
		// The database insert runs before the list add, so the camera already has its unique id
		// when it joins the list. The camera index is saved only when both steps succeed.
		bRet = (SaveCamera(mCamera, false) >= 0);
		if(bRet) {
			bRet = mApp.GetCameraList().add(mCamera);
			if(bRet)
				mApp.saveCameraIndex();
		}
		return bRet;
	}
	
	public void showMessageBoxOfResult(int result)
	{
		boolean bRet = false;
		
		// The device session is closed for a modify success, a password change or a wrong
		// password, and the session id is reset to -1 so it is not closed again.
		if((result == RESULT_MODIFY_SUCCESS
				|| result == RESULT_CHANGEPWD_SUCCESS
				|| result == RESULT_WRONG_PASSWORD)
				&& mCamera.getSessionId() >= 0) {
			JniIntf.native_close_session(mCamera.getSessionId(), false);
			mCamera.setSessionId(-1);
		}
		
		boolean bExist = FindCameraInExistList(mCamera.getDID()) >= 0;
		
		// Success codes are persisted here. A camera whose DID is already listed is updated, and
		// any other camera is inserted.
		if(result == RESULT_IMPORT_SUCCESS
				|| result == RESULT_CHANGEPWD_SUCCESS
				|| result == RESULT_MODIFY_SUCCESS) {
			if(bExist) {
				bRet = SaveCamera(mCamera, true) >= 0;			
			} else {
				bRet = saveImportCamera();
			}	
			
			// If saving fails, the code becomes its failure counterpart. For example,
			// RESULT_IMPORT_SUCCESS (2) becomes RESULT_IMPORT_FAILED (-3), so the OK button just
			// dismisses the dialog.
			if(!bRet) {
				if(result == RESULT_IMPORT_SUCCESS)
					result = RESULT_IMPORT_FAILED;
				else if(result == RESULT_CHANGEPWD_SUCCESS)
					result = RESULT_CHANGEPWD_FAILED;
				else if(result == RESULT_MODIFY_SUCCESS)
					result = RESULT_MODIFY_FAILED;
			}
		}
		// Copied into a final local so the anonymous listener can read the result after any
		// downgrade.
		final int resp = result;
		showMessageBox(getHintByResult(result, bExist), 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The activity finishes only for the success codes 1 to 3. It returns the
						// DID and records it as the most recently updated one.
						if(resp > RESULT_NONE)
						{
							Intent data = new Intent();
							data.putExtra("did", mCamera.getDID());
							mApp.setRecentUpdatedDID(mCamera.getDID());
							setResult(RESULT_OK, data);
							finish();
						}
					}
				});
	}
	
	public void onApply() {
		
		String name, did, pwd;
		
		switch (mType) {
		case WIZARD_VIEW_TYPE_INPUT:
		case WIZARD_VIEW_TYPE_MODIFY:
		case WIZARD_VIEW_TYPE_ENTERDEVPWD:
			boolean modify = mType == WIZARD_VIEW_TYPE_MODIFY;
			name = ((EditTextView) findViewById(VIEW_CTLID_NAME)).getText();
			did = ((EditTextView) findViewById(VIEW_CTLID_DID)).getText();
			pwd = ((EditTextView) findViewById(VIEW_CTLID_PWD)).getText();
			// The first empty field, in the order DID, password, name, picks the toast. For
			// example, if both the name and password are empty, the password message is shown.
			if(name.length() <= 0 || did.length() <= 0 || pwd.length() <= 0) {
				int promptId = -1;
				if(did.length() <= 0)
					promptId = R.string.invalid_camera_info;
				else if(pwd.length() <= 0)
					promptId = R.string.password_cantbenull;
				else if(name.length() <= 0)
					promptId = R.string.name_cantbenull;
				DialogUtil.showToast(this,promptId);
				break;
			}
			// The fields are copied onto mCamera before the duplicate check, so
			// showMessageBoxOfResult works with the edited values.
			mCamera.setName(name);
			mCamera.setDID(did);
			mCamera.setPassword(pwd);
			
			// Only adding is refused for a DID that is already listed. Modify may keep its own
			// DID.
			if(!modify && FindCameraInExistList(did) >= 0) {
				showMessageBoxOfResult(RESULT_ALREADY_EXISTS);
			} else if(modify)
				showMessageBoxOfResult(RESULT_MODIFY_SUCCESS);
			else
				showMessageBoxOfResult(RESULT_IMPORT_SUCCESS);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFAP:
			mIntent.setClass(this, ApListActivity.class);
			startActivityForResult(mIntent, VIEW_CTLID_APMODE);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFWPS:
			mIntent.setClass(this, DevListActivity.class);
			startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
			break;
		case WIZARD_VIEW_TYPE_GUIDEOFSMARTCFG:
			switchView(WIZARD_VIEW_TYPE_ENTERWIFIPWD, false);
			break;
		case WIZARD_VIEW_TYPE_WAITGREEN:
			mIntent.setClass(this, DevListActivity.class);
			startActivityForResult(mIntent, VIEW_CTLID_LANSEARCH);
			break;			
		case WIZARD_VIEW_TYPE_ENTERWIFIPWD: {
			pwd = ((EditTextView)findViewById(VIEW_CTLID_WIFIAPPWD)).getText();
			// The guard ignores repeated presses while a search is already running.
			if(!mSmartConfigEnabled)
				startSmartConfig(wifiMgrUtil.getSSID(), pwd, wifiMgrUtil.getCurrentEncryptString());	
		}
			break;
		case WIZARD_VIEW_TYPE_CHANGEPWD: {
			String newPwd = ((EditTextView)findViewById(VIEW_CTLID_NEWPWD)).getText();
			String confirmedPwd = ((EditTextView)findViewById(VIEW_CTLID_CONFIRM)).getText();
			// Both fields must be non-empty and identical. Failing either check shows the
			// invalid-password message.
			if(isValidString(newPwd)
					&& isValidString(confirmedPwd)
					&& newPwd.compareTo(confirmedPwd) == 0
					) {
				// This specific value gets its own message before the general rule check runs.
				if("000000".compareTo(newPwd) == 0) {
					ShowMessageBox(R.string.cannotbedefpwd, true);
					break;
				}

				if (!checkPassword(newPwd)) {
					ShowMessageBox(R.string.make_pwd_security, true);
					break;
				}
				
				mStrNewPwd = newPwd;
				mStrOldPwd = mCamera.getPassword();
				// The number 2 is the flag that doAction treats as the password change.
				goingToDo(2);
			} else {
				ShowMessageBox(R.string.invalid_pwd, true);
			}
		}
			break;
		}
	}
	
	/**
	 * Returns the index of the first camera whose DID matches according to Util.CompareDID, or -1.
	 * For example, with three cameras and no match the loop ends at i = 3, which equals the count,
	 * so -1 is returned.
	 */
	int FindCameraInExistList(String did) {
		int i, nCount = 0;
		JCameraApp app = (JCameraApp) getApplication();

		nCount = app.GetCameraList().size();

		for (i = 0; i < nCount; i++) {
			JCamera camera = app.GetCameraList().get(i);
			if (Util.CompareDID(camera.getDID(), did)) {
				break;
			}
		}

		return i >= nCount ? -1 : i;
	}
		
	@SuppressWarnings("deprecation")
	void showMessageBox(int msgId, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(null);
		builder.setMessage(msgId);
		builder.setPositiveButton(R.string.ok, clickListener);

		// The message view exists only once the dialog has been shown, so the text is centred
		// after show().
		AlertDialog alertDialog = builder.show();
		TextView msgView = alertDialog.findViewById(android.R.id.message);
		msgView.setGravity(Gravity.CENTER);
		alertDialog.show();
	}
	
	@Override
	protected boolean doAction(int actionFlag) {
		// flag 1: request device info, flag 2: change password
		if(actionFlag == 1) {
			// Any earlier pending bits are dropped, so only one action is tracked at a time.
			if(mActionFlags != 0)
				mActionFlags = 0;
			// Bit 1 is set only when the request was sent. endAction clears it when action 23
			// completes.
			if(JniIntf.native_send_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0)
				mActionFlags |= 1;
		} else if(actionFlag == 2) {
			if(mActionFlags != 0)
				mActionFlags = 0;
			// Bit 2 is set only when the native call accepted the request.
			if(JniIntf.native_change_pwd(mCamera.getSessionId(), mStrOldPwd, mStrNewPwd, false) >= 0)
				mActionFlags |= 2;
		}
		return true;		
	}
	
	@Override
	protected void endAction(int actionId, int result) {
		// Action 23 is the device-info request sent by flag 1. Whether the device info can be read
		// decides between success and failure for either modify or import.
		if(actionId == 23) {
			boolean modify = mType == WIZARD_VIEW_TYPE_MODIFY;
			mActionFlags &= ~1;
			if(JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo) >= 0)
				showMessageBoxOfResult(modify ? RESULT_MODIFY_SUCCESS : RESULT_IMPORT_SUCCESS);
			else
				showMessageBoxOfResult(modify ? RESULT_MODIFY_FAILED : RESULT_IMPORT_FAILED);
		} else if(actionId == 7) {
			// Bit 2 is cleared even when the view is no longer CHANGEPWD. The new password is
			// stored on mCamera only from that view, and only when the device took it (result 0).
			mActionFlags &= ~2;
			if(mType == WIZARD_VIEW_TYPE_CHANGEPWD) {
				if(result != 0) {
					showMessageBoxOfResult(RESULT_CHANGEPWD_FAILED);
				} else {
					mCamera.setPassword(mStrNewPwd);
					showMessageBoxOfResult(RESULT_CHANGEPWD_SUCCESS);
				}
			}			
		}
	}
	
	@Override
	protected void onConnectFailed() {
		ShowProcessDialog(false);		

		// A failure is reported only when a session exists and the user is on one of the
		// credential steps. It is ignored on the other steps.
		if(mCamera.getSessionId() >= 0 
				&& (mType == WIZARD_VIEW_TYPE_ENTERDEVPWD
				|| mType == WIZARD_VIEW_TYPE_INPUT
				|| mType == WIZARD_VIEW_TYPE_MODIFY))
			showMessageBoxOfResult(RESULT_CONNECT_FAILED);
	}

	@Override
	protected void onVerify(boolean bVerified) {
		// A successful verify does nothing here. A failed one closes the progress dialog and
		// reports a wrong password on the credential steps.
		if(!bVerified) {
			ShowProcessDialog(false);
			
			if(mType == WIZARD_VIEW_TYPE_ENTERDEVPWD
					|| mType == WIZARD_VIEW_TYPE_INPUT
					|| mType == WIZARD_VIEW_TYPE_MODIFY)
				showMessageBoxOfResult(RESULT_WRONG_PASSWORD);
		}
	}
	
	void startSmartConfig(String ssid, String password, String encrypString) {

		// Clearing mSearchedCamDID first stops a DID from an earlier search from being reused. The
		// handler is registered before the native start so no early result is missed.
		if(!mSmartConfigEnabled) {
			mSearchedCamDID = null;
			JniIntf.set_search_notifier2(mSearchHandler);
			JniIntf.native_smart_config_start(ssid, password, encrypString, 60000);
			ShowLoadingDialog(R.string.searchingfornew);
			mSmartConfigEnabled = true;
		}
	}
	
	void stopSmartConfig(boolean dismiss) {
		if(mSmartConfigEnabled) {
			JniIntf.native_smart_config_stop();
			// The notifier is cleared only if it still points to this activity's handler, so a
			// notifier set elsewhere is left alone.
			if(JniIntf.get_search_notifier2() == mSearchHandler)
				JniIntf.set_search_notifier2(null);
			DismissLoadingDialog();
			mSmartConfigEnabled = false;
			
			// With dismiss false, the outcome is reported: either a "not found" toast, or the
			// found DID is placed on the import camera and the wizard moves to the device-password
			// step.
			if(!dismiss) {
				if(mSearchedCamDID == null) {
					DialogUtil.showToast(this, R.string.no_camera_found);
				} else {
					mApp.getImportCamera().setDID(mSearchedCamDID);
					switchView(WIZARD_VIEW_TYPE_ENTERDEVPWD, false);
				}
			}
		}
	}
	
	private Handler mSearchHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// messages 0 and 3 carry a SearchInfo; any other message ends smart config
			if (msg.what == 0
					|| msg.what == 3) {
				// Results that arrive after smart config has stopped are ignored, and so are
				// results with an empty DID.
				if(mSmartConfigEnabled) {
					SearchInfo info = (SearchInfo) msg.obj;
					
					if(info != null && info.getDID() != null && info.getDID().length() > 0) {
						mSearchedCamDID = info.getDID();
						// Stopping here is what carries the found DID forward, because
						// stopSmartConfig switches to the password step.
						stopSmartConfig(false);
					}	
				}			
			} else {
				stopSmartConfig(false);
			}
		}

	};

	public int getHintByResult(int result, boolean bExist)
	{
		// Any code not listed below, such as RESULT_NONE, returns 0.
		int nRet = 0;
		
		switch (result) {
		case RESULT_IMPORT_SUCCESS:
			nRet = R.string.add_camera_success;
			break;
		case RESULT_MODIFY_SUCCESS:
			nRet = R.string.modify_camera_success;
			break;
		case RESULT_CHANGEPWD_SUCCESS:
			// A password change reuses the modify or add message, depending on whether the camera
			// was already in the list.
			nRet = bExist ? R.string.modify_camera_success : R.string.add_camera_success;
			break;
		case RESULT_MODIFY_FAILED:
			nRet = R.string.modify_camera_failed;
			break;
		case RESULT_CONNECT_FAILED:
			nRet = R.string.connect_fail;
			break;
		case RESULT_WRONG_PASSWORD:
			nRet = R.string.wrong_password;
			break;
		case RESULT_IMPORT_FAILED:
			nRet = R.string.add_camera_failed;
			break;
		case RESULT_CHANGEPWD_FAILED:
			nRet = R.string.failed_change_pwd;
			break;
		case RESULT_ALREADY_EXISTS:
			nRet = R.string.camera_exist;
			break;
		}
		
		return nRet;
	}
}
