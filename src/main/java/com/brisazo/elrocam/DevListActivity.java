/*
 * Lets the user pick a camera found by a network search run through JniIntf, and returns its DID
 * and name to the caller as the activity result. A search starts on create and on each tap of the
 * title-bar button. The handler registered with JniIntf gets what 0 for each found node and what 1
 * for the timeout. Found nodes go into mSearched, which backs DevListAdapter. mSearchEnabled keeps
 * a search from being started or stopped twice. Cameras already in the app's camera list are
 * greyed out and cannot be picked.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.uicontrols.BaseActivity;
import com.brisazo.utils.DialogUtil;
import com.whiftec.util.Util;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.SearchInfo;

import java.util.ArrayList;
import java.util.List;

public class DevListActivity extends BaseActivity {

	private ListView mListView = null;
	private DevListAdapter mAdapter = null;
	private boolean mSearchEnabled = false;
	/**
	 * The adapter holds this same list, so it is only cleared or appended in place, each time
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<SearchInfo> mSearched = new ArrayList<SearchInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.evtlist);
		setWindowText(R.string.selectdevice);
		
		mListView = findViewById(R.id.strlist);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mAdapter.getItem(position) == null ) return;
				// A camera already in the app's list is refused with a toast, so it can never be
				// returned a second time.
				int n = FindCameraInExistList(mAdapter.getItem(position));
				if(n >= 0){
					DialogUtil.showToast(DevListActivity.this, R.string.camera_exist);
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("did", mAdapter.getItem(position).getDID());
				intent.putExtra("name", mAdapter.getItem(position).getName());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		mAdapter = new DevListAdapter(this, mSearched);
		mListView.setAdapter(mAdapter);

		ImageButton btn = findViewById(R.id.btn_right);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});
		startSearch();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the search and unregisters the handler. onResume does not
		// restart it, so the user must tap the button.
		stopSearch(false);
	}
	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Handler mSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// CORE_NOTIFY_SEARCHED_NODE:
				// Node messages that arrive after stopSearch are dropped.
				if (!mSearchEnabled)
					break;
				SearchInfo sch = (SearchInfo) msg.obj;
				// Entries with a null or empty DID are ignored.
				if (sch == null || sch.getDID() == null || sch.getDID().length() <= 0) return;
				// Duplicates are detected by DID, so a camera reported several times appears once.
				if (FindCameraInSearchedList(sch) < 0) {
					mSearched.add(sch);
					mAdapter.notifyDataSetChanged();
				}
				break;

			case 1:// CORE_NOTIFY_TIMEOUT:
				if (mSearched.size() > 0) {
					ShowCameraSearchResult();
				} else {
					DialogUtil.showToast(DevListActivity.this, R.string.no_cam_found);
				}
				// stopSearch also shows its own toast when nothing was found.
				stopSearch(false);
				break;
			}
		}
	};

	/**
	 * Linear scan that returns the index of the matching DID, or -1. With 3 entries and no match
	 * the loop ends at i = 3, which becomes -1.
	 */
	int FindCameraInSearchedList(SearchInfo sch) {
		int i, n = mSearched.size();
		for (i = 0; i < n; i++) {
			if (Util.CompareDID(mSearched.get(i).getDID(), sch.getDID()))
				break;
		}
		if (i >= n)
			i = -1;
		return i;
	}

	/**
	 * Same scan over the app's camera list; getView calls it for every row it draws.
	 */
	int FindCameraInExistList(SearchInfo sch) {
		JCameraApp app = (JCameraApp) this.getApplication();
		int i, n = app.GetCameraList().size();
		for (i = 0; i < n; i++) {
			if (Util.CompareDID(app.GetCameraList().get(i).getDID(), sch.getDID()))
				break;
		}
		if (i >= n)
			i = -1;
		return i;
	}
	void ShowCameraSearchResult() {
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
	}
	/**
	 * Does nothing while a search is running, so repeated button taps do not restart it.
	 */
	void startSearch() {
		if (!mSearchEnabled) {
			mSearched.clear();
			mAdapter.notifyDataSetChanged();
			// The handler is registered before the search starts, so the first notifications have
			// a receiver.
			JniIntf.set_search_notifier2(mSearchHandler);
			JniIntf.native_search_start(0, 3000);
			ShowLoadingDialog(R.string.searchingfornew);
			mSearchEnabled = true;
		}
	}

	void stopSearch(boolean enableSearch) {
		if (mSearchEnabled) {
			JniIntf.native_search_stop();
			// Clears the notifier only if it is still this handler, leaving any other registered
			// handler in place.
			if(JniIntf.get_search_notifier2() == mSearchHandler)
				JniIntf.set_search_notifier2(null);
			DismissLoadingDialog();
			mSearchEnabled = false;
			if (mSearched.size() <= 0) {
				DialogUtil.showToast(DevListActivity.this, R.string.no_camera_found);
			}
		}
	}
	
    static class DevListAdapter extends ArrayAdapter<SearchInfo> {
        public DevListAdapter(Activity activity, List<SearchInfo> items) {
            super(activity, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Activity activity = (Activity) getContext();
            
            // Inflate the views from XML
    		ViewHolder holder;
            if(convertView == null) {
            	convertView = activity.getLayoutInflater().inflate(R.layout.tzitem, null);
            	holder = new ViewHolder();
            	holder.text = convertView.findViewById(R.id.text_label);
            	convertView.setTag(holder);
            }
            else {
            	holder = (ViewHolder)convertView.getTag();
            }
            
            // Load the holder with the data
            SearchInfo item = getItem(position);
            
            // Rows for cameras the app already has get the disabled text color; all others get the
            // label color.
            int n = ((DevListActivity)activity).FindCameraInExistList(item);
            if(n >= 0){
            	holder.text.setTextColor(activity.getResources().getColor(R.color.text_disabled));
            }else{
            	holder.text.setTextColor(activity.getResources().getColor(R.color.label_color));
            }
            holder.text.setText(item.getDID());
 
        	return convertView;
        }
        
        public final class ViewHolder{
        	public TextView text;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }
	}

}
