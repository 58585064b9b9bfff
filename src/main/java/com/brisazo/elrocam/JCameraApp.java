package com.brisazo.elrocam;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import com.brisazo.uicontrols.ImageFileItem;
import com.whiftec.util.AsyncImageLoader;
import com.whiftec.util.DatabaseHelper;
import com.whiftec.util.Util;
import com.whiftec.wftl.EventInfo;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.LightTimer;

import java.util.ArrayList;

/**
 * The application: holds the lists the screens share for the app's life (cameras, scanned photo
 * folders, the event list of the last query, light timers) and the camera being imported.
 */
public class JCameraApp extends Application {
	/**
	 * Shared setting holding the list order as comma-joined camera row ids.
	 */
	static final String KEY_CAMERA_INDEX = "cam_index";

	private final ArrayList<JCamera> mCameraList = new ArrayList<JCamera>();
	private JCamera mImportCamera = new JCamera();
	private String mRecentUpdatedDID = null;

	private final ArrayList<ImageFileItem> mImageFolderList = new ArrayList<ImageFileItem>();
	private ImageFileItem mCurrentFolder = null;
	private AsyncImageLoader mImageLoader = null;
	private Bitmap mDefaultPhoto = null;

	private final ArrayList<EventInfo> mEventList = new ArrayList<EventInfo>();
	private final ArrayList<LightTimer> mLightTimerList = new ArrayList<LightTimer>();

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Cameras
	////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<JCamera> GetCameraList() {
		return mCameraList;
	}

	/**
	 * Returns null when pos is outside the list.
	 */
	public JCamera GetCamera(int pos) {
		if (pos >= 0 && pos < mCameraList.size())
			return mCameraList.get(pos);
		return null;
	}

	/**
	 * Fills an empty list from TabCameras: first the cameras in the saved order, then any row the
	 * saved order lacks, by _id.
	 */
	public void LoadCameraListIfNecessary() {
		if (!mCameraList.isEmpty())
			return;

		ArrayList<JCamera> rows = new ArrayList<JCamera>();
		for (ContentValues values : DatabaseHelper.query(this, "TabCameras")) {
			JCamera camera = new JCamera();
			camera.setUniqueId(values.getAsLong("_id"));
			camera.setName(values.getAsString("cam_name"));
			camera.setDID(values.getAsString("cam_did"));
			camera.setPassword(values.getAsString("cam_pwd"));
			rows.add(camera);
		}

		for (String id : Util.getSharedString(this, KEY_CAMERA_INDEX).split(",")) {
			for (int i = 0; i < rows.size(); i++) {
				if (String.valueOf(rows.get(i).getUniqueId()).equals(id)) {
					mCameraList.add(rows.remove(i));
					break;
				}
			}
		}
		mCameraList.addAll(rows);
	}

	/**
	 * Saves the current list order as the row ids joined by commas.
	 */
	public void saveCameraIndex() {
		StringBuilder sb = new StringBuilder();
		for (JCamera camera : mCameraList) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(camera.getUniqueId());
		}
		Util.setSharedString(this, KEY_CAMERA_INDEX, sb.toString());
	}

	/**
	 * Closes the open sessions and empties the list; the next LoadCameraListIfNecessary reads the
	 * table again.
	 */
	public void ClearCameraList() {
		disconnectAll();
		mCameraList.clear();
	}

	public JCamera getImportCamera() {
		return mImportCamera;
	}

	public void cleanImortCamera() {
		mImportCamera = new JCamera();
	}

	public String getRecentUpdatedDID() {
		return mRecentUpdatedDID;
	}

	public void setRecentUpdatedDID(String did) {
		mRecentUpdatedDID = did;
	}

	/**
	 * Closes every open session; each camera is left with session id -1.
	 */
	public void disconnectAll() {
		for (int i = 0; i < mCameraList.size(); i++) {
			JCamera camera = mCameraList.get(i);
			if (camera.getSessionId() >= 0) {
				JniIntf.native_close_session(camera.getSessionId(), false);
				camera.setSessionId(-1);
			}
		}
	}

	/**
	 * Runs before the app ends: closes all sessions. Without notify nothing stays behind, so the
	 * push service is stopped too.
	 */
	public static void finalizeApp(Context context, boolean notify) {
		JCameraApp app = (JCameraApp) context.getApplicationContext();
		app.disconnectAll();
		if (!notify)
			context.stopService(new Intent(context, JCameraService.class));
	}

	/**
	 * Push app id per app type: 1 FCM, 2 P2P.
	 */
	public static String getPushAppID(int type) {
		String appId = JCameraApp.class.getPackage().getName();
		return (type == 1) ? appId + ".fcm" : appId + ".p2p";
	}

	/**
	 * Sound played on an alert: the system's notification sound.
	 */
	public static Uri getNotificationResource(Context context) {
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Gallery
	////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<ImageFileItem> GetImageFolderList() {
		return mImageFolderList;
	}

	public void clearImageFolderList() {
		mImageFolderList.clear();
	}

	/**
	 * The folder itself is kept, so it stays valid when the folder list is scanned again.
	 */
	public void setCurrentFolder(int pos) {
		if (pos >= 0 && pos < mImageFolderList.size())
			mCurrentFolder = mImageFolderList.get(pos);
	}

	public ImageFileItem getCurrentFolder() {
		return mCurrentFolder;
	}

	public AsyncImageLoader getAsyncImageLoader() {
		if (mImageLoader == null)
			mImageLoader = new AsyncImageLoader();
		return mImageLoader;
	}

	public Bitmap getDefaultPhoto() {
		if (mDefaultPhoto == null)
			mDefaultPhoto = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		return mDefaultPhoto;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Events
	////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<EventInfo> GetEventList() {
		return mEventList;
	}

	/**
	 * Event time in seconds; 0 when pos is outside the list.
	 */
	public long getEventTime(int pos) {
		if (pos >= 0 && pos < mEventList.size())
			return mEventList.get(pos).getTime();
		return 0;
	}

	/**
	 * 4 (no single channel) when pos is outside the list.
	 */
	public int getEventChannel(int pos) {
		if (pos >= 0 && pos < mEventList.size())
			return mEventList.get(pos).getChannel();
		return 4;
	}

	/**
	 * The device's index of the event; -1 when pos is outside the list.
	 */
	public int getEventIdx(int pos) {
		if (pos >= 0 && pos < mEventList.size())
			return mEventList.get(pos).getIndex();
		return -1;
	}

	public void setEventPlayed(int pos, boolean played) {
		if (pos >= 0 && pos < mEventList.size())
			mEventList.get(pos).setPlayed(played);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Light timers
	////////////////////////////////////////////////////////////////////////////////////////////////
	public ArrayList<LightTimer> GetLightTimerList() {
		return mLightTimerList;
	}
}
