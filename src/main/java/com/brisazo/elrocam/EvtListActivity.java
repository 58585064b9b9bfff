/*
 * Shows a camera's recorded events for one channel and time range, and lets the user play, delete
 * or download them. Startup runs a chain of native requests: check the device's storage first,
 * then fetch the event list; each reply arrives in endAction, which may start the next step. Bits
 * in mActionFlags track which requests are still outstanding, and progress is hidden only when
 * none remain. Downloads go through file-info and chunk-receive steps, with progress saved through
 * EventDBHelper so a partial file can be resumed. The adapter and activity share one list, and
 * adapter positions index it directly.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.uicontrols.ActionActivity;
import com.brisazo.utils.DialogUtil;
import com.brisazo.utils.EventDBHelper;
import com.whiftec.util.CalendarUtil;
import com.whiftec.util.Util;
import com.whiftec.wftl.DeviceInfo;
import com.whiftec.wftl.EventInfo;
import com.whiftec.wftl.FileInfo;
import com.whiftec.wftl.JniIntf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rebus.permissionutils.AskAgainCallback;
import rebus.permissionutils.PermissionEnum;
import rebus.permissionutils.PermissionManager;
import rebus.permissionutils.SimpleCallback;

public class EvtListActivity extends ActionActivity {
	/**
	 * Renders each event either as a checkable row in edit mode or as a timestamped row with a
	 * download button that reflects how much of the file has been fetched.
	 */
	static class EvtListAdapter extends ArrayAdapter<EventInfo> {
		public final class ViewHolder {
			public TextView text;
			public CheckBox chk;
			public ImageView accessory;
			public ImageButton btndownload;
		}
		/**
		 * Changing this rebinds every row, because the checkbox and download button visibility
		 * depend on it.
		 */
		private boolean mEditMode = false;

		public EvtListAdapter(Activity activity, ListView listView, List<EventInfo> imageAndTexts) {
			super(activity, 0, imageAndTexts);
		}

		public void setEditMode(boolean value) {
			if (mEditMode != value) {
				mEditMode = value;
				notifyDataSetChanged();
			}
		}

		public boolean getEditMode() {
			return mEditMode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The adapter is only ever built with an EvtListActivity, so the context cast is used
			// to reach its time formatting and click handling.
			EvtListActivity c = (EvtListActivity) getContext();
			View view = convertView;

			final ViewHolder holder;
			if (view == null) {
				view = c.getLayoutInflater().inflate(R.layout.evtitem2, null);
				holder = new ViewHolder();
				holder.text = view.findViewById(R.id.text_label);
				holder.chk = view.findViewById(R.id.item_chk);
				holder.accessory = view.findViewById(R.id.accessory);
				holder.btndownload = view.findViewById(R.id.download);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.text.setText(c.getEventTime(position));
			holder.btndownload.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
			// The activity handles the click, and the tag carries the row position that
			// onMenuItemSelected(featureId, item) later reads back as an Integer.
			holder.btndownload.setOnClickListener(c);
			holder.btndownload.setTag(position);
			holder.chk.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
			if (mEditMode) {
				holder.chk.setChecked(getItem(position).getChecked());
				holder.text.setTextColor(c.getResources().getColor(R.color.label_color));
			} else {
				final EventInfo eventInfo = getItem(position);
				// Events already played are greyed out.
				if (eventInfo.getPlayed())
					holder.text.setTextColor(c.getResources().getColor(R.color.text_disabled));
				else
					holder.text.setTextColor(c.getResources().getColor(R.color.label_color));

				// Icon reflects download state: offset 0 shows download_0, offset equal to size
				// (e.g. 2048 of 2048) shows download_1, and a partial offset (e.g. 512 of 2048)
				// shows ic_restore.
				if (eventInfo.getFileOffset() > 0) {
					if (eventInfo.getFileOffset() == eventInfo.getFileSize()) {
						holder.btndownload.setImageResource(R.drawable.download_1);
					} else {
						holder.btndownload.setImageResource(R.drawable.ic_restore);
					}
				} else
					holder.btndownload.setImageResource(R.drawable.download_0);
			}

			return view;
		}
	}

	/**
	 * The list object returned by mApp.GetEventList(), so the application and this screen share
	 * one list; it is cleared on create and refilled when the event list reply arrives.
	 */
	private ArrayList<EventInfo> mListContent = null;
	private ListView mListView = null;
	private EvtListAdapter mAdapter = null;
	private int mChannel;
	private Date mDate = new Date();
	private CalendarUtil mCalendar = new CalendarUtil();
	private DeviceInfo mDeviceInfo = new DeviceInfo();
	private Date mEventDateFrom;
	private Date mEventDateTo;
	private FileInfo mEvtFileInfo = new FileInfo();
	/**
	 * Byte offset from which the next file receive starts; 0 means start from scratch.
	 */
	private int mEvtFileOffset = 0;
	/**
	 * Position of the event being downloaded, or -1 when no download is in progress.
	 */
	private int mDownloaderEvtPos = -1;
	private EventDBHelper mDownloaderDB;
	private String mEvtFilePath;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.evtlist);
		setWindowText(R.string.event_list);

		// The "from" and "to" extras fall back to today and now when absent. getExtras() itself
		// must be non-null.
		mEventDateFrom = (Date) getIntent().getExtras().getSerializable("from");
		if (mEventDateFrom == null)
			mEventDateFrom = mCalendar.getToday();
		mEventDateTo = (Date) getIntent().getExtras().getSerializable("to");
		if (mEventDateTo == null)
			mEventDateTo = CalendarUtil.getNowTime();
		// Channel defaults to 4 when the intent carries none.
		mChannel = getIntent().getIntExtra("channel", 4);

		mListContent = mApp.GetEventList();
		mListContent.clear();

		ImageButton imgBtnRight = findViewById(R.id.btn_right);
		imgBtnRight.setVisibility(View.VISIBLE);
		imgBtnRight.setImageResource(R.drawable.ic_edit);
		imgBtnRight.setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);

		mDownloaderDB = new EventDBHelper(this);
		mListView = findViewById(R.id.strlist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				if (mAdapter.getItem(position) == null)
					return;
				// In edit mode a tap toggles the row's check, and the delete button is enabled
				// only while at least one row is checked.
				if (mAdapter.getEditMode()) {
					mAdapter.getItem(position).setChecked(!mAdapter.getItem(position).getChecked());
					findViewById(R.id.btn_right).setEnabled(hasEventSelected());
					mAdapter.notifyDataSetChanged();
				} else {
					// Otherwise the shared mBundle/mIntent are reused to open LiveActivity with
					// the tapped position as the event to play and the list size as the total.
					mBundle.putInt("focused", mPos);
					mBundle.putInt("play", position);
					mBundle.putInt("total", mListContent.size());
					mIntent.putExtras(mBundle);
					mIntent.setClass(EvtListActivity.this, LiveActivity.class);
					startActivity(mIntent);
				}
			}
		});

		mAdapter = new EvtListAdapter(this, mListView, mListContent);
		mListView.setAdapter(mAdapter);

		// check the device (storage) first; the event list is requested afterwards
		goingToDo(5);
	}

	@Override
		protected void onPause() {
		super.onPause();
		// Saves any download progress when the screen leaves the foreground; see cancelAction.
		cancelAction();
	}

	@Override
		protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
		protected void onDestroy() {
		super.onDestroy();
	}

	public void toogleEditMode() {
		if (mAdapter != null) {
			mAdapter.setEditMode(!mAdapter.getEditMode());
			if (mAdapter.getEditMode()) {
				// Entering edit mode starts with nothing checked, so the delete button starts
				// disabled until a row is checked.
				deselectall();
				mAdapter.notifyDataSetChanged();
				final ImageButton imgBtnRight = findViewById(R.id.btn_right);
				imgBtnRight.setImageResource(R.drawable.ic_discard);
				imgBtnRight.setEnabled(false);
				((ImageButton) findViewById(R.id.btn_left)).setImageResource(R.drawable.ic_undo);
			} else {
				final ImageButton imgBtnRight = findViewById(R.id.btn_right);
				imgBtnRight.setImageResource(R.drawable.ic_edit);
				imgBtnRight.setEnabled(true);
				((ImageButton) findViewById(R.id.btn_left)).setImageResource(R.drawable.ic_launcher);
			}
		}
	}

	@Override public void onBackPressed() {
		// Back leaves edit mode first; only outside edit mode does it return to the event selector
		// and close this screen.
		if (mAdapter.getEditMode())
			toogleEditMode();
		else
			ShowEventSelector();
	}

	void ShowEventSelector() {
		mIntent.putExtra("focused", mPos);
		mIntent.putExtra("view", PrefrenceActivity.PREF_VIEW_TYPE_EVTSELECTOR);
		mIntent.setClass(this, PrefrenceActivity.class);
		startActivity(mIntent);
		finish();
	}

	@Override public boolean onMenuItemSelected(int featureId, Object item) {
		switch (featureId) {
		case R.id.download:
			// A download starts only when mActionToDo is 0. Storage write permission is requested
			// first, and action 11 (the file-info request) runs only if it is granted.
			if (mActionToDo == 0) {
				mDownloaderEvtPos = (Integer) item;
				PermissionManager.Builder()
					.key(66)
					.permission(PermissionEnum.WRITE_EXTERNAL_STORAGE)
					.askAgain(true)
					.askAgainCallback(new AskAgainCallback() {
						@Override
							public void showRequestPermission(UserResponse response) {
						}
					})
					.callback(new SimpleCallback() {
							@Override
								public void result(boolean allPermissionsGranted) {
								if (allPermissionsGranted) {
									goingToDo(11);
								}
							}
						})
	                .ask(this);
			}
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
		public boolean onMenuItemSelected(int itemId) {
		switch (itemId) {
		case R.id.btn_right:
			// The right button deletes in edit mode, after confirmation and only if something is
			// checked. Outside edit mode it enters edit mode, but only when the list is not empty.
			if (mAdapter.getEditMode()) {
				if (getEventSelected() > 0)
					confirmForDeleteEvt();
			} else {
				if (mAdapter.getCount() > 0)
					toogleEditMode();
			}
			break;
		case R.id.btn_left:
			if (mAdapter.getEditMode())
				toogleEditMode();
			break;
		default:
			// Ids other than the two title buttons are reported as not handled.
			return false;
		}
		return true;
	}

	public String getEventTime(int pos) {
		String strTime = null;

		// Returns null for an out-of-range position or a non-positive time. Times are in seconds
		// and are scaled to milliseconds, so 1700000000 becomes 1700000000000 ms before
		// formatting.
		if (pos >= 0 && pos < mApp.GetEventList().size()) {
			long l = mApp.getEventTime(pos);
			if (l > 0) {
				mDate.setTime(l * 1000);
				strTime = CalendarUtil.convertDateTimeToString(mDate, "yyyy-MM-dd HH:mm:ss");
			}
		}

		return strTime;
	}

	public boolean hasEventSelected() {
		for (int i = 0; i < mListContent.size(); i++) {
			if (mListContent.get(i).getChecked())
				return true;
		}
		return false;
	}

	public int getEventSelected() {
		int count = 0;
		for (int i = 0; i < mListContent.size(); i++) {
			if (mListContent.get(i).getChecked())
				++count;
		}

		return count;
	}

	public void deselectall() {
		for (int i = 0; i < mListContent.size(); i++) {
			mListContent.get(i).setChecked(false);
		}
	}

	public void removeSelected() {
		for (int i = 0; i < mListContent.size(); i++) {
			if (mListContent.get(i).getChecked()) {
				// Stepping i back after a removal re-examines the element that shifted into slot
				// i, so adjacent checked items are all removed.
				mListContent.remove(i);
				--i;
			}
		}
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	boolean UpdateDownloadEventResult(int pos, int offset, int fsize, boolean update) {
		final EventInfo ei = mAdapter.getItem(pos);

		// A negative offset or size leaves that field unchanged. When update is false, only the
		// in-memory event changes and the result is true; otherwise the result is whether the
		// database write returned a non-negative value.
		if (offset >= 0)
			ei.setFileOffset(offset);
		if (fsize >= 0)
			ei.setFileSize(fsize);

		return update ? mDownloaderDB.InsertOrUpdateEventDownloadInfo(mCamera.getDID(), ei) >= 0 : true;
	}

	public void confirmForDeleteEvt() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(R.string.warning_del_evts);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes,
								  new DialogInterface.OnClickListener() {
									  @Override
										  public void onClick(DialogInterface dialog, int which) {
										  // Action 8 sends the delete request; the list is changed
										  // only after the reply reports success.
										  goingToDo(8);
									  }
								  });
		builder.show();
	}

	@Override
		protected void ShowProgressDialog(int resId) {
		// The dialog is created once; later calls re-show the same instance, which keeps the
		// message it was created with.
		if (mLoadingDialog == null) {
			mLoadingDialog = DialogUtil.showProgress(this, getResources().getString(resId));
			mLoadingDialog.setProgress(0);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		} else {
			mLoadingDialog.show();
		}
	}

	@Override
		protected void ShowProcessDialog(boolean show) {
		// Only a change in visibility does any work. While a file chunk download (action 12) is
		// running, a determinate progress dialog is used; for other actions an indeterminate bar
		// is shown.
		if (mShowProgress != show) {
			if (show) {
				if (mActionToDo == 12)
					ShowProgressDialog(R.string.downloading);
				else
					showIndeterminateProgressbar(show);
			} else {
				DismissLoadingDialog();
				showIndeterminateProgressbar(false);
			}
			mShowProgress = show;
		}

		// The right button is hidden while any progress is shown, so edit or delete cannot start
		// mid-request.
		findViewById(R.id.btn_right).setVisibility(mShowProgress ? View.GONE : View.VISIBLE);
	}

	@Override
		protected boolean doAction(int action_id) {
		if (action_id == 5) {
			// Each request branch clears the outstanding flags before setting its own bit; action
			// 12 instead adds its bit to whatever remains.
			if (mActionFlags != 0)
				mActionFlags = 0;

			if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 23, 0, 0) >= 0) {
				mActionFlags |= ACTION_FLAG_GETDEVINFO;
			}
		} else if (action_id == 1) {
			if (mActionFlags != 0)
				mActionFlags = 0;

			// The range is sent in seconds, hence the division of millisecond times by 1000.
			if (JniIntf.native_get_events(mCamera.getSessionId(),
										  mChannel, mEventDateFrom.getTime() / 1000, mEventDateTo.getTime() / 1000) < 0)
				ShowMessageBox(R.string.op_failed, true);
			else
				mActionFlags |= ACTION_FLAG_GETEVTLIST;
		} else if (action_id == 8) {
			if (mActionFlags != 0)
				mActionFlags = 0;

			int count = getEventSelected();
			if (count > 0) {
				// Fills the first count slots with the device-side indices of the checked events
				// and passes count as the number to remove.
				final int[] indices = new int[count + 1];

				count = 0;
				for (int i = 0; i < mListContent.size(); i++) {
					if (mListContent.get(i).getChecked()) {
						indices[count] = mListContent.get(i).getIndex();
						++count;
					}
				}
				if (JniIntf.native_remove_events(mCamera.getSessionId(), mChannel, indices, count) < 0)
					ShowMessageBox(R.string.op_failed, true);
				else
					mActionFlags |= ACTION_FLAG_DELEVTLIST;
			}
		} else if (action_id == 11) {
			if (mActionFlags != 0)
				mActionFlags = 0;

			if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 60,
										   mApp.getEventIdx(mDownloaderEvtPos), 0) < 0)
				ShowMessageBox(R.string.op_failed, true);
			else
				mActionFlags |= ACTION_FLAG_GETFILEINFO;
		} else if (action_id == 12) {
			final long evtTime = mApp.getEventTime(mDownloaderEvtPos);

			Util.createDirIfNotExists(getSavePath(evtTime, true));
			mEvtFilePath = getSavePath(evtTime, false);

			// Starts receiving the selected event's file into mEvtFilePath from mEvtFileOffset.
			// Chunks are at most MAX_READ_EVTFILECHUNKSIZE bytes, and progress arrives in
			// endAction as message 61.
			if (JniIntf.native_begin_recv_event_file(mCamera.getSessionId(),
													 mApp.getEventIdx(mDownloaderEvtPos),
													 mEvtFilePath,
													 mEvtFileOffset,
													 MAX_READ_EVTFILECHUNKSIZE) >= 0) {
				mActionFlags |= ACTION_FLAG_GETFILECHUNK;
			}
		}

		// Request failures are reported by message box, never through the return value.
		return true;
	}

	@Override
		protected void endAction(int msgId, int flag) {
		if (msgId == 23) {
			mActionFlags &= ~ACTION_FLAG_GETDEVINFO;

			if (JniIntf.native_get_device_info(mCamera.getSessionId(), mDeviceInfo) >= 0) {
				// A non-positive total space ends the screen with an error: 0 picks entry 2 of
				// format_sd_resp and a negative value picks entry 4. A positive value moves on to
				// action 1, the event list request.
				final int rescode = mDeviceInfo.getTotalSpace();

				if (rescode <= 0) {
					final String[] errors = getResources().getStringArray(R.array.format_sd_resp);
					String errstr = errors[rescode == 0 ? 2 : 4];
					ShowExitMessageBox(errstr);
				} else {
					goingToDo(1);
				}
				// Returning here skips the final check, so progress stays visible while the next
				// request runs; if reading device info fails, the code falls through to that check
				// instead.
				return;
			}
		} else if (msgId == 18) {
			// The list is rebuilt only when the high word of flag is positive.
			if (Util.GetHiWord(flag) > 0) {
				int count = JniIntf.native_get_event_count(mCamera.getSessionId());
				if (count > 0) {
					mListContent.clear();
					for (int i = 0; i < count; i++) {
						long time = JniIntf.native_get_event_by_index(mCamera.getSessionId(), i);
						int nChannel = JniIntf.native_get_event_channel(mCamera.getSessionId(), i);
						// Reading stops at the first entry with a non-positive time or negative
						// channel, so later entries are dropped. Each kept event records its loop
						// index i, which is later used to address it on the device.
						if (time <= 0 || nChannel < 0) {
							break;
						}
						final EventInfo event = new EventInfo(time, nChannel, i, false);
						// Loads any stored download offset and size for this event, so row icons
						// and resume offsets reflect earlier downloads.
						mDownloaderDB.QueryEventDownloadInfo(mCamera.getDID(), event, true);
						mListContent.add(event);
					}
					mAdapter.notifyDataSetChanged();
					mAdapter.notifyDataSetInvalidated();
				} else {
					ShowMessageBox(R.string.no_evt_found, true);
				}
				mActionFlags &= ~ACTION_FLAG_GETEVTLIST;
			}
		} else if (msgId == 26) {
			if (flag != 0)
				ShowMessageBox(R.string.failed_apply_settings, true);
			else {
				// Local rows are removed only after the device confirms the deletion with a zero
				// flag.
				removeSelected();
				toogleEditMode();
				ShowMessageBox(R.string.del_evts_success, true);
			}
			mActionFlags &= ~ACTION_FLAG_DELEVTLIST;
		} else if (msgId == 60) {
			if (JniIntf.native_get_event_file_info(mCamera.getSessionId(), mEvtFileInfo) < 0) {
				ShowMessageBox(R.string.op_failed, true);
				mActionFlags &= ~ACTION_FLAG_GETFILEINFO;
			} else {
				mActionFlags &= ~ACTION_FLAG_GETFILEINFO;

				// Stores the reported file size, then works out where to resume before action 12
				// starts the transfer.
				UpdateDownloadEventResult(mDownloaderEvtPos, -1, mEvtFileInfo.getSize(), true);
				mEvtFileOffset = getActualFileOffset(mDownloaderEvtPos);
				ShowProcessDialog(false);

				goingToDo(12);
				return;
			}
		} else if (msgId == 61) {
			// flag is the number of bytes received so far. The 100L keeps the multiplication in
			// long, so large files do not overflow: 5000000 of 20000000 bytes gives 25 percent.
			UpdateProgress((int) (flag * 100L / mEvtFileInfo.getSize()));
			// Intermediate chunks update only memory; the database is written once the received
			// bytes equal the file size.
			UpdateDownloadEventResult(mDownloaderEvtPos,
									  flag,
									  mEvtFileInfo.getSize(),
									  flag == mEvtFileInfo.getSize());
			if (flag == mEvtFileInfo.getSize()) {
				mAdapter.notifyDataSetChanged();
				// On completion the saved file is handed to the media scanner and the download
				// slot is freed.
				scanFileAsync(mEvtFilePath);
				mDownloaderEvtPos = -1;
				ShowMessageBox(R.string.save_video_success, true);
				mActionFlags &= ~ACTION_FLAG_GETFILECHUNK;
			}
		}

		if (mActionFlags == 0)
			ShowProcessDialog(false);
	}

	@Override
		protected void cancelAction() {
		// If a download is in progress, its size is written to the database together with the
		// offset already held in memory.
		if (mDownloaderEvtPos >= 0) {
			UpdateDownloadEventResult(mDownloaderEvtPos, -1, mEvtFileInfo.getSize(), true);
			mAdapter.notifyDataSetChanged();
		}
	}

	void scanFileAsync(String file) {
		final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanFileIntent.setData(Uri.fromFile(new File(file)));
		sendBroadcast(scanFileIntent);
	}

	int getActualFileOffset(int pos) {
		final EventInfo ei = mAdapter.getItem(pos);
		int offset = 0;
		// Resuming applies only to a partial download whose database record can be read. The
		// offset used is the actual length of the local file, not the stored offset, and a
		// non-positive length restarts from 0.
		if (ei != null && ei.getFileOffset() > 0 && ei.getFileOffset() != ei.getFileSize()
			&& mDownloaderDB.QueryEventDownloadInfo(mCamera.getDID(), ei, true)) {
			offset = (int) Util.getFileSize(getSavePath(ei.getTime(), false));
			if (offset <= 0)
				offset = 0;
		}
		return offset;
	}

	/**
	 * With pathOrFile true, returns the camera's directory under external storage; otherwise
	 * returns the file inside it named from the event time. For example, an event at 2023-11-14
	 * 22:13:20 local time becomes 20231114221320.mov. evtTime is in seconds.
	 */
	String getSavePath(long evtTime, boolean pathOrFile) {
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		final String ts = formatter.format(new Date(evtTime * 1000));

		final StringBuilder sb = new StringBuilder();

		sb.setLength(0);
		sb.append(Util.getExternalStoragePath());
		sb.append("/ELRO IPCam/");
		sb.append(mCamera.getIdStr());
		if (pathOrFile)
			sb.append("/");
		else
			sb.append("/" + ts + ".mov");

		return sb.toString();
	}

	/**
	 * Distinct bits so several outstanding requests can be tracked together in mActionFlags and
	 * cleared one by one in endAction.
	 */
	static final int ACTION_FLAG_GETDEVINFO = 0x01;
	static final int ACTION_FLAG_GETEVTLIST = 0x02;
	static final int ACTION_FLAG_DELEVTLIST = 0x04;
	static final int ACTION_FLAG_GETFILEINFO = 0x08;
	static final int ACTION_FLAG_GETFILECHUNK = 0x10;
	/**
	 * 64 * 512 - 1024 = 31744 bytes per received chunk.
	 */
	final static int MAX_READ_EVTFILECHUNKSIZE = (64 * 512 - 1024);
}
