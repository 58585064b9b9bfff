/*
 * Shows a grid of image folders, or of the images inside one folder, and lets the user check
 * entries and delete them. When started with the "scan" extra set to true, it clears the app's
 * shared folder list and fills it from ImageScanner callbacks, keeping only directories. Otherwise
 * it shows the sub-file list of the app's current folder. Tapping a folder makes it current and
 * opens another instance of this activity; tapping an image opens ImageViewPagerActivity at that
 * index. The adapter, the selection helpers and deletion all work on the same list object held by
 * the app, while thumbnails arrive later through imageLoaded, matched by the file path tagged on
 * each ImageView.
 */
package com.brisazo.elrocam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.uicontrols.ImageFileItem;
import com.brisazo.uicontrols.ImageScanner;
import com.whiftec.util.AsyncImageLoader;
import com.whiftec.util.FileUtils;
import com.whiftec.util.Util;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements ImageScanner.ImageScannerListener,
		AsyncImageLoader.ImageCallback {
	JCameraApp mApp;
	ImageFolderListAdapter fileListAdapter;
	GridView fileListView;
	ArrayList<ImageFileItem> fileList;
	/**
	 * One Intent is reused for every tap, so extras put on it by earlier taps stay on it; a folder
	 * tap sets "scan" to false and an image tap sets "position".
	 */
	protected final Intent mIntent = new Intent();
	ImageScanner scanner = null;
	/**
	 * True only when the launching intent carries "scan" as true; it decides whether the grid is
	 * filled by scanning or from the current folder.
	 */
	boolean mScanFolder = false;
	boolean mLandscape = false;
	/**
	 * Remembers whether the progress bar is shown, so ShowProcessDialog toggles the bar only when
	 * the requested state differs.
	 */
	boolean mShowProgress = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageButton btn = findViewById(R.id.btn_right);
		btn.setVisibility(View.VISIBLE);
		btn.setImageResource(R.drawable.ic_edit);
		btn.setOnClickListener(this);
		findViewById(R.id.btn_left).setOnClickListener(this);
		mApp = (JCameraApp) getApplicationContext();
		
		mScanFolder = this.getIntent().getBooleanExtra("scan", false);

		if (mScanFolder) {
			scanner = new ImageScanner(this);
			// The shared folder list is cleared before it is taken, so the grid starts empty and
			// grows as onScanUpdate adds folders.
			mApp.clearImageFolderList();
			fileList = mApp.GetImageFolderList();
			setWindowText(R.string.photo_gallery);
		} else {
			fileList = mApp.getCurrentFolder().getSubFileList();
			setWindowText(mApp.getCurrentFolder().getShortName());
		}

		fileListAdapter = new ImageFolderListAdapter(GalleryActivity.this, fileList);

		fileListView = findViewById(R.id.list_view);
		fileListView.setAdapter(fileListAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageFileItem item = fileListAdapter.getItem(position);
				if (item == null)
					return;
				// In edit mode a tap only flips the item's check, and the delete button stays
				// enabled while at least one item is checked.
				if (fileListAdapter.getEditMode()) {
					item.setChecked(!item.getChecked());
					findViewById(R.id.btn_right).setEnabled(hasFileItemSelected());
					fileListAdapter.notifyDataSetChanged();
				} else {
					if (item.isDirectory()) {
						// The adapter maps positions straight to list indexes, so the tapped
						// position is also the folder's index in the app's folder list.
						mApp.setCurrentFolder(position);
						mIntent.putExtra("scan", false);
						mIntent.setClass(GalleryActivity.this, GalleryActivity.class);
						startActivity(mIntent);
					} else {
						// The index refers to the current folder's sub-file list, which
						// ImageViewPagerActivity reads again, so the same image is opened.
						mIntent.putExtra("position", position);
						mIntent.setClass(GalleryActivity.this, ImageViewPagerActivity.class);
						startActivity(mIntent);
					}
				}
			}
		});
		mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		updateOrientation(mLandscape);

		// The scan starts only after the list, adapter and grid exist, because onScanStart and
		// onScanUpdate clear the list, add to it and notify the adapter.
		if (scanner != null) {
			scanner.setImageScannerListener(GalleryActivity.this);
			scanner.doScan(Util.getExternalStoragePath() + "/ELRO IPCam", "jpg");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Back first leaves edit mode, and only a second press closes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (fileListAdapter.getEditMode())
			toogleEditMode();
		else 
			super.onBackPressed();
	}

	/**
	 * The left button only cancels edit mode. The right button asks to delete when in edit mode
	 * with at least one checked item, and otherwise enters edit mode only if the grid is not
	 * empty. Any other id returns false, while both buttons return true.
	 */
	@Override
	public boolean onMenuItemSelected(int item)
	{
	    switch(item)
	    {
	        case R.id.btn_left:
	        	if (fileListAdapter.getEditMode())
	        		toogleEditMode();
	        	break; 
	        case R.id.btn_right:
	        	if (fileListAdapter.getEditMode()) {
	        		if (getFileItemSelected() > 0) {
	        			confirmForDeleteFile();
	        		}
	        	}
	        	else {
	        		if (fileListAdapter.getCount() > 0) {
	        			toogleEditMode();
	        		}
	        	}
	            break; 
	        default:
	            return false;
	    }
	    return true;
	}

	/**
	 * Entering edit mode clears every check and disables the delete button until an item is
	 * checked. Leaving edit mode restores the edit icon and re-enables the button. Nothing happens
	 * while the adapter is null.
	 */
	public void toogleEditMode() {
		if (fileListAdapter != null) {
			fileListAdapter.setEditMode(!fileListAdapter.getEditMode()); 
			if (fileListAdapter.getEditMode()) {
				deselectall();
				fileListAdapter.notifyDataSetChanged();
				ImageButton btn = findViewById(R.id.btn_right);
				btn.setImageResource(R.drawable.ic_discard);
				btn.setEnabled(false);
				btn = findViewById(R.id.btn_left);
				btn.setImageResource(R.drawable.ic_undo);
			} else {
				ImageButton btn = findViewById(R.id.btn_right);
				btn.setImageResource(R.drawable.ic_edit);
				btn.setEnabled(true);
				btn = findViewById(R.id.btn_left);
				btn.setImageResource(R.drawable.ic_launcher);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		mLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		updateOrientation(mLandscape);
	}
	
	/**
	 * Landscape gives 3 columns and portrait gives 2; both notifications are sent so the grid
	 * redraws its cells for the new width.
	 */
	public void updateOrientation(boolean landscape) 
	{
		fileListView.setNumColumns(landscape?3:2);
		fileListAdapter.notifyDataSetChanged();
		fileListAdapter.notifyDataSetInvalidated();
	}

	class ImageFolderListAdapter extends BaseAdapter {
		private final Context context;
		private final ArrayList<ImageFileItem> list;
		private boolean		mEditMode = false;
		
		public ImageFolderListAdapter(Context context, ArrayList<ImageFileItem> list) {
			this.context = context;
			this.list = list;
		}
		
		/**
		 * The adapter is notified only on a real change, so setting the same mode again does not
		 * redraw.
		 */
		public void setEditMode(boolean mode) {
			if (mEditMode != mode) {
				mEditMode = mode;
				notifyDataSetChanged();
			}
		}
		
		public boolean getEditMode() {
			return mEditMode;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ImageFileItem getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				// A new cell is inflated only when no recycled view is offered; its holder is
				// stored as the view tag so later reuse skips the findViewById lookups.
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.image_list_item, parent, false);
				holder = new ViewHolder();
				
				holder.thumb = convertView.findViewById(R.id.thumbnail);
				holder.title = convertView.findViewById(R.id.title);
				holder.chk = convertView.findViewById(R.id.item_chk);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			ImageFileItem item = getItem(position);			
			// Tagging the thumbnail with the file path lets imageLoaded find this view later. A
			// recycled cell gets the new item's path, so a bitmap arriving late for its old path
			// no longer matches it.
			holder.thumb.setTag(item.getFilePath());
			holder.thumb.setImageBitmap(((GalleryActivity)context).loadImage(item.getFilePath(), item.getThumbnailPath()));
			holder.title.setText(item.getShortName());
			// The checkbox is visible and updated only in edit mode, so a recycled cell's old
			// check state is never shown outside edit mode.
			holder.chk.setVisibility(mEditMode?View.VISIBLE:View.GONE);
			if (mEditMode)
				holder.chk.setChecked(getItem(position).getChecked());
			return convertView;
		}

		final class ViewHolder {
			public ImageView thumb;
			public TextView title;
			public CheckBox chk;
		}
	}

	@Override
	public void onScanUpdate(ImageFileItem item) {
		if (item.isDirectory()) {
			fileList.add(item);
			fileListAdapter.notifyDataSetChanged();
			fileListAdapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onScanStart() {
		ShowProcessDialog(true);
		fileList.clear();
		fileListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onScanStop() {
		ShowProcessDialog(false);
		fileListAdapter.notifyDataSetChanged();
	}

	/**
	 * The async loader is asked only when a thumbnail path is given and that file exists, with
	 * this activity as its ImageCallback. A bitmap returned at once is used only if it is non-null
	 * and not recycled; in every other case the app's default photo is shown.
	 */
	public Bitmap loadImage(String filePath, String thumbnail) {
		
		if (thumbnail != null && Util.fileExists(thumbnail)) {
			Bitmap bitmap = mApp.getAsyncImageLoader().loadBitmap(filePath, thumbnail, 8, this);
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		} 
		
		return mApp.getDefaultPhoto();
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String tag) {
		// The tag is the file path that getView set on the thumbnail, so a bitmap for a cell that
		// is no longer on screen is dropped.
		ImageView view = fileListView.findViewWithTag(tag);
		if (view != null) {
			view.setImageBitmap(bitmap);
		}
	}

	/**
	 * The right button is hidden while progress is shown, which stops edit or delete from starting
	 * during a scan or a deletion.
	 */
	void ShowProcessDialog(boolean imageScanning) {
		if (mShowProgress != imageScanning) {
			showIndeterminateProgressbar(imageScanning);
			mShowProgress = imageScanning;
		}
		findViewById(R.id.btn_right).setVisibility(mShowProgress?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Only the "yes" button starts doDelete; "no" just closes the dialog and keeps the checks.
	 */
	public void confirmForDeleteFile() {

		AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
		builder.setTitle(null);
		builder.setMessage(R.string.warning_del_photos)
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {  
			
				public void onClick(DialogInterface dialog, int which) 
				{
					doDelete();
				}
			});
		builder.show();
	}
	
	/**
	 * The worker thread queues message 0 before message 1, so the progress bar is shown before the
	 * deletion runs. After deleting, leaving edit mode also redraws the grid through setEditMode's
	 * notify.
	 */
	public void doDelete() 
	{
		// This Handler is created on the UI thread, so the progress (message 0) and the deletion
		// with its list updates (message 1) run there, where the grid reads the list.
		final Handler handler = new Handler() 
		{
        	public void handleMessage(Message msg) 
            {
        	    switch (msg.what)
        	    {
				case 0:
					ShowProcessDialog(true);
					break;
				case 1:
					ShowProcessDialog(false);
					removeSelected();
					if (fileListAdapter != null) {
						if (fileListAdapter.getEditMode())
			        		toogleEditMode();
			        	else
			        		fileListAdapter.notifyDataSetChanged();
					}
					break;
        	    }
            }
		};
		
		(new Thread() { 
			@Override 
			public void run()
			{
                handler.sendMessage(handler.obtainMessage(0));
                handler.sendMessage(handler.obtainMessage(1));
			}
		}).start();
	}

	/**
	 * Stops at the first checked item and returns false for an empty list.
	 */
	public boolean hasFileItemSelected() {
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).getChecked())
				return true;
		}
		return false;
	}
	
	public int getFileItemSelected() {
		int count = 0;
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).getChecked())
				count++;
		}
		return count;
	}
	
	public void deselectall() {
		for (int i = 0; i < fileList.size(); i++) {
			fileList.get(i).setChecked(false);
		}
	}
	
	/**
	 * A checked entry leaves the list only when its file is deleted from storage; if deletion
	 * fails, the entry stays and remains checked. The i-- re-tests the element that shifted into
	 * slot i: with [A checked, B checked, C], A is removed, i goes back to 0, B is now at 0 and is
	 * removed, and C stays.
	 */
	public void removeSelected() {
		for (int i = 0; i < fileList.size(); i++) {
			if (fileList.get(i).getChecked()) {
				if (FileUtils.DeleteFileByPath(fileList.get(i).getFilePath())) {
					fileList.remove(i);
					i--;
				}
			}
			
		}
	} 
}
