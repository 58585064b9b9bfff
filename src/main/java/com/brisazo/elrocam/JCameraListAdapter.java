package com.brisazo.elrocam;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.whiftec.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the main camera list: thumbnail, name, state and an edit button. The edit button's
 * click goes to the activity with the row position as tag, so BaseActivity.onClick passes it on
 * as onMenuItemSelected(R.id.btn_edit, position).
 */
public class JCameraListAdapter extends BaseAdapter {
	static final class ViewHolder {
		ImageView thumb;
		TextView name;
		TextView state;
		ImageButton edit;
	}

	private final MainActivity mActivity;
	private final ArrayList<JCamera> mCameras;
	/**
	 * Thumbnails by file path; a camera marked updated has a new one written by LiveActivity.
	 */
	private final HashMap<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();

	public JCameraListAdapter(MainActivity activity, ListView listView, ArrayList<JCamera> cameras) {
		mActivity = activity;
		mCameras = cameras;
	}

	@Override
	public int getCount() {
		return (mCameras != null) ? mCameras.size() : 0;
	}

	/**
	 * Returns null when position is outside the list.
	 */
	@Override
	public JCamera getItem(int position) {
		if (position >= 0 && position < getCount())
			return mCameras.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.cam_item, parent, false);
			holder = new ViewHolder();
			holder.thumb = convertView.findViewById(R.id.cam_thumb);
			holder.name = convertView.findViewById(R.id.cam_name);
			holder.state = convertView.findViewById(R.id.cam_state);
			holder.edit = convertView.findViewById(R.id.btn_edit);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		JCamera camera = mCameras.get(position);
		holder.thumb.setImageBitmap(getThumbnail(camera));
		holder.name.setText(camera.getIdStr());
		holder.state.setText(getStateText(camera.getState()));
		// Recycled rows: the position tag is set on every bind.
		holder.edit.setTag(Integer.valueOf(position));
		holder.edit.setOnClickListener(mActivity);
		return convertView;
	}

	/**
	 * The thumbnail LiveActivity saved when it stopped the camera, else the default photo.
	 */
	Bitmap getThumbnail(JCamera camera) {
		String path = Util.getThumbnailPath("ELRO IPCam", camera.getIdStr(), false);
		Bitmap bitmap = mThumbnails.get(path);
		if (bitmap == null || camera.getUpdated()) {
			camera.setUpdated(false);
			bitmap = Util.fileExists(path) ? BitmapFactory.decodeFile(path) : null;
			if (bitmap != null)
				mThumbnails.put(path, bitmap);
		}
		return (bitmap != null) ? bitmap : ((JCameraApp) mActivity.getApplication()).getDefaultPhoto();
	}

	int getStateText(int state) {
		switch (state) {
		case JCamera.CAMERA_STATE_CONNECTING:
			return R.string.connting2yourcamera;
		case JCamera.CAMERA_STATE_DISCONNECTED:
			return R.string.cam_state_offline;
		case JCamera.CAMERA_STATE_CONNECTED:
			return R.string.connected;
		case JCamera.CAMERA_STATE_AUTHFAILED:
			return R.string.wrong_password;
		default:
			return R.string.cam_state_none;
		}
	}
}
