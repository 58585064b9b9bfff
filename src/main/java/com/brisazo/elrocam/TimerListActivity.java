/*
 * Shows a camera's light timers in a list where the user can switch each timer on or off, open one
 * in PrefrenceActivity to edit it or add a new one, delete checked rows in an edit mode, and save
 * the whole list back to the camera. On create it starts action 1, which posts a native request
 * for the list. endAction rebuilds the list from native calls when reply 57 arrives. The list
 * belongs to the application and is the same object the adapter reads, so any change shows after a
 * notify call. Saving sends the list as an array, and reply 58 reports the outcome.
 */
package com.brisazo.elrocam;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.brisazo.uicontrols.ActionActivity;
import com.brisazo.uicontrols.SwitchButton;
import com.whiftec.util.CalendarUtil;
import com.whiftec.util.Util;
import com.whiftec.wftl.JniIntf;
import com.whiftec.wftl.LightTimer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the listener for every row's on/off switch, so each toggle writes straight into the
 * timer mask held in the shared list.
 */
public class TimerListActivity extends ActionActivity implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApp = (JCameraApp) getApplication();
        // The camera index from the "focused" extra is kept in mPos so that every editor screen
        // opened later gets the same camera.
        mPos = getIntent().getIntExtra("focused", 0);
        mCamera = mApp.GetCamera(mPos);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.timer_list);
        setWindowText(R.string.light_timer);

        // hook right button
        ImageButton pButton = findViewById(R.id.btn_right);
        pButton.setVisibility(View.VISIBLE);
        pButton.setImageResource(R.drawable.ic_edit);
        pButton.setOnClickListener(this);

        // show divider and hook left button
		View div = findViewById(R.id.div);
		div.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_left).setOnClickListener(this);

        // hook add button
        pButton = findViewById(R.id.btn_add);
        pButton.setVisibility(View.VISIBLE);
        pButton.setOnClickListener(this);

        Button pApply = findViewById(R.id.apply);
        pApply.setText(R.string.save);
        pApply.setOnClickListener(this);
        
        // setup list
        mListContent = mApp.GetLightTimerList();
        mListView = findViewById(R.id.strlist);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter.getItem(position)==null) return;
                // In edit mode a tap only flips the row's selection, and the discard button is
                // enabled only while at least one row is checked. Otherwise the tap opens that
                // timer in the editor, with R.id.btn_edit as the request code so that
                // onActivityResult redraws.
                if (mAdapter.getEditMode()) {
                    mAdapter.getItem(position).setChecked(!mAdapter.getItem(position).getChecked());
                    findViewById(R.id.btn_right).setEnabled(hasItemSelected());
                    mAdapter.notifyDataSetChanged();
                } else {
                    mIntent.putExtra("focused", mPos);
                    mIntent.putExtra("view", PrefrenceActivity.PREF_VIEW_TYPE_TIMER);
                    mIntent.putExtra("timer_index", position);
                    mIntent.setClass(TimerListActivity.this, PrefrenceActivity.class);
                    startActivityForResult(mIntent, R.id.btn_edit);
                }
            }     
        });

        mAdapter = new TimerListAdapter(this, mListView, mListContent);
        mListView.setAdapter(mAdapter);
        
        // Action 1 matches the doAction branch that posts the list request.
        goingToDo(1);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data); 

        Util.trace("request" + requestCode + "result" + resultCode);
        
        // Add and edit results only need a redraw, because rows are read again from mListContent;
        // a cancelled result changes nothing.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
            case R.id.btn_add:
            case R.id.btn_edit:
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Entering edit mode clears all selections, turns the right button into a discard button that
     * stays disabled until a row is checked, and shows undo on the left. Leaving edit mode
     * restores the edit and launcher icons. The bottom bar stays hidden for as long as edit mode
     * is on.
     */
    public void toogleEditMode() {
        if (mAdapter != null) {
            mAdapter.setEditMode(!mAdapter.getEditMode());
            if (mAdapter.getEditMode()) {
                deselectall();
                mAdapter.notifyDataSetChanged();  
                ImageButton pb = findViewById(R.id.btn_right);
                pb.setImageResource(R.drawable.ic_discard);
                pb.setEnabled(false);
                pb = findViewById(R.id.btn_left);
                pb.setImageResource(R.drawable.ic_undo);
            } else {
                ImageButton pb = findViewById(R.id.btn_right);
                pb.setImageResource(R.drawable.ic_edit);
                pb.setEnabled(true);
                pb = findViewById(R.id.btn_left);
                pb.setImageResource(R.drawable.ic_launcher);
            }
            findViewById(R.id.btm_bar).setVisibility(mAdapter.getEditMode() ? View.GONE : View.VISIBLE);
        }
    }
    
    public void onBackPressed() {
        // Back leaves edit mode first and closes the screen only when edit mode is off.
        if (mAdapter.getEditMode()) {
            toogleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onMenuItemSelected(int id) {
        boolean result = true;
        switch (id) {
        case R.id.btn_right:
            // In edit mode the right button deletes the checked rows and then leaves edit mode;
            // with nothing checked it does nothing and edit mode stays on.
            if (mAdapter.getEditMode()) {
                if (getItemSelected()>0) {
                    removeSelected();
                    toogleEditMode();
                }
                break;  
            } else if (mAdapter.getCount()>0) {
                toogleEditMode();
                break;
            }
            // Intentional drop-through, that pEdit is pressed.
        case R.id.btn_left:
            // This is reached from btn_left, or from btn_right when the list is empty and edit
            // mode is off; in that second case nothing happens and true is still returned.
            if (mAdapter.getEditMode()) {
                toogleEditMode();
                break;  
            }
            break;
        case R.id.btn_add:
            mIntent.putExtra("focused", mPos);
            mIntent.putExtra("view", PrefrenceActivity.PREF_VIEW_TYPE_TIMER);
            // Index -1 asks the editor for a new timer, and btn_add is the request code that
            // onActivityResult expects.
            mIntent.putExtra("timer_index", -1);
            mIntent.setClass(TimerListActivity.this, PrefrenceActivity.class);
            startActivityForResult(mIntent, id);
            break;
        case R.id.apply:
            goingToDo(2);
            break;
        default:
            result = false;
        }
        
        return result;
    }
    
    /**
     * Stops at the first checked timer, whereas getItemSelected always counts them all.
     */
    public boolean hasItemSelected() {
        for (int j = 0; j < mListContent.size(); j++) {
            if (mListContent.get(j).getChecked()) {
                return true;
            }
        }
        return false;
    }
    
    public int getItemSelected() {
        int count = 0;
        for (int j = 0; j < mListContent.size(); j++) {
            if (mListContent.get(j).getChecked()) {
                count++;
            }
        }
        return count;
    }
    
    public void deselectall() {
        for (int j = 0; j < mListContent.size(); j++) {
            mListContent.get(j).setChecked(false);
        }
    }

    public void removeSelected() {
        // After a removal the later items shift down one place, so j is stepped back to test the
        // item that now sits at the same index. For [A checked, B checked, C], removing A at 0
        // sets j to -1, the loop brings it back to 0, B is removed too, and [C] is left.
        for (int j = 0; j < mListContent.size(); j++) {            
            if (mListContent.get(j).getChecked()) {
                mListContent.remove(j);
                j--;
            }
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    protected void ShowProcessDialog(boolean isShow) {
        // The progress bar is switched only when its state changes, but the bottom bar and the
        // right button are reset on every call and stay hidden while progress shows.
        if (mShowProgress != isShow) {
            showIndeterminateProgressbar(isShow);
            mShowProgress = isShow;
        }
        findViewById(R.id.btm_bar).setVisibility(mShowProgress ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_right).setVisibility(mShowProgress ? View.GONE : View.VISIBLE);
    }
    
    void updateLightTimers() {
        LightTimer timer;
        int cnt, i;
        
        // The count is read first, then each timer by index. A timer whose info call returns a
        // negative value is skipped, so list positions can then differ from the camera's indexes.
        // The list is cleared even when the count is zero or negative, which leaves it empty.
        cnt = JniIntf.native_get_light_timer_count(mCamera.getSessionId());
        mListContent.clear();
        if (cnt > 0) {
            for (i = 0; i < cnt; i++) {
                timer = new LightTimer();
                if (JniIntf.native_get_light_timer_info(mCamera.getSessionId(), i, timer) >= 0) {
                    mListContent.add(timer);
                }
            }
            mAdapter.notifyDataSetChanged();  
            mAdapter.notifyDataSetInvalidated();
        } else {

            mAdapter.notifyDataSetChanged();  
            mAdapter.notifyDataSetInvalidated();
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Routine for Background
	////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected boolean doAction (int action) {
		if (action==1) {
            // Clearing the flags drops any reply still pending from an earlier action before this
            // action sets its own bit.
            if (mActionFlags!=0) mActionFlags = 0;
            // ioctrl 57 requests the light timer list
            if (JniIntf.native_post_ioctrl(mCamera.getSessionId(), 57, 0L, 0L) < 0) {
    			ShowExitMessageBox(R.string.failed_retrieve_settings);
			} else {
				// Bit 1 marks the list request as pending until endAction sees reply 57.
				mActionFlags |= 1;
			}
		} else if (action==2) {
		    if (mActionFlags!=0) mActionFlags = 0;
			// All timers, including disabled ones, go out as one array, and bit 2 then waits for
			// reply 58.
			if (JniIntf.native_set_light_timers(mCamera.getSessionId(), 
			        mListContent.toArray(new LightTimer[mListContent.size()])) < 0) {
				ShowMessageBox(R.string.failed_apply_settings, true);
			} else {
				mActionFlags |= 2;
			}
		}

		// Always returns true; failures are reported through message boxes instead.
		return true;
	}
	
	@Override
	protected void endAction (int action, int result) {
		// endAction is keyed by the reply codes 57 and 58, not by the action numbers 1 and 2 that
		// doAction takes.
		if (action==57) {
		    mActionFlags &= ~1;
		    updateLightTimers();
		} else if (action==58) {
		    mActionFlags &= ~2;
			// A non-zero result means the save failed.
			ShowExitMessageBox(result!=0 ? R.string.failed_apply_settings : R.string.success_apply_settings);
		}
		// The progress indicator is hidden only after every posted action has had its reply.
		if (mActionFlags==0) ShowProcessDialog(false);
	}
	
	public String buildTimerRepeat(LightTimer timer) {
	    int stringId = 0;
	    String str = "";
        // Only the low seven bits hold days, and masking off the 0x80 enable bit keeps it out of
        // the text. A value of 0 gives never, 127 (all seven bits) gives every day, and 31 (the
        // five lowest bits) gives weekdays.
        int days_of_week = timer.getMask() & 0x7f;
		if (days_of_week == 0) {
			stringId = R.string.never;
		} else if (days_of_week == 127) {
			stringId = R.string.every_day;
		} else if (days_of_week == 31) {
			stringId = R.string.weekdays;
		} else {
			str = "";
            // day bits in the order of the short weekday names
            int values[] = {64, 1, 2, 4, 8, 16, 32};
			// Any other mix lists the short names whose bits are set, in array order; mask 65 (64
			// + 1) gives the names at indexes 0 and 1, joined by a space.
			for (int j = 0; j < values.length; j++) {
				if ((days_of_week & values[j]) != 0) {
					if (str.length() > 0) str += " ";
					str += getResources().getStringArray(R.array.shortnameofweekdays)[j];
				}
			}
		}
		return (stringId != 0) ? getResources().getString(stringId) : str  ;
	}
	
	String buildTimerTitle(LightTimer timer) {
		// Times are in seconds: dividing by 60 gives minutes, which are then split into hours and
		// minutes. For example, 27000 s is 450 minutes, giving 7 hours and 30 minutes. mDate is
		// reused for both ends, and only its hours and minutes are set.
		int time = timer.getStartTime() / 60;
		mDate.setHours(time / 60);
		mDate.setMinutes(time % 60);
		String period = CalendarUtil.convertTimeToString(mDate);
		time = timer.getStopTime() / 60;
		mDate.setHours(time / 60);
		mDate.setMinutes(time % 60);
		period += " ~ " + CalendarUtil.convertTimeToString(mDate);
		return period;
	}
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row position that getView stored on the switch; a tag outside the current
        // list size is ignored.
        int idx = (Integer) buttonView.getTag();
        if (idx>=0 && idx<mListContent.size()) {
            LightTimer timer = mListContent.get(idx);
            // bit 0x80 marks the timer as enabled
            if (isChecked) {
                timer.setMask(timer.getMask() | 0x80);
            } else {
                timer.setMask(timer.getMask() & ~0x80);
            }
        }
    }
    
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Data
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<LightTimer> mListContent = null;
    private ListView            mListView = null;
    private TimerListAdapter    mAdapter = null;
    /**
     * Scratch date, used only by buildTimerTitle to format start and stop times.
     */
    private Date                mDate = new Date();

    

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Adapter for List View
    ////////////////////////////////////////////////////////////////////////////////////////////////
    static class TimerListAdapter extends ArrayAdapter<LightTimer> {

        /**
         * Resource id 0 is passed because getView inflates its own row layout, and data keeps the
         * same list so that counts and items are read from it directly.
         */
        public TimerListAdapter(Activity context, ListView listView, List<LightTimer> objects) {
            super(context, 0, objects);
            data = objects;
        }

        public void setEditMode(boolean editmode) {
            // Redraws only when the mode actually changes.
            if (mEditMode!=editmode) {
                mEditMode = editmode;
                notifyDataSetChanged();
            }
        }
        
        public boolean getEditMode() {
            return mEditMode;
        }
        
        public int getCount() {
            // A null list counts as empty.
            return (data!=null ? data.size() : 0);
        }

        public LightTimer getItem(int position) {
            // There is no bounds check, so position must lie within data.
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The context has to be a TimerListActivity, because the row text and the switch
            // handling come from its methods.
            TimerListActivity listActivity = (TimerListActivity) getContext();
            // A reused row brings its ViewHolder in its tag, which saves repeating the view
            // lookups.
            if (convertView == null) {
                convertView = listActivity.getLayoutInflater().inflate(R.layout.timer_list_item, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.timer_name);
                holder.repeat = convertView.findViewById(R.id.timer_repeat);
                holder.chk = convertView.findViewById(R.id.item_chk);
                holder.onoff = convertView.findViewById(R.id.item_onoff);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(listActivity.buildTimerTitle(getItem(position)));
            holder.repeat.setText(listActivity.buildTimerRepeat(getItem(position)));
            // Edit mode shows the selection checkbox and hides the on/off switch, and normal mode
            // does the reverse.
            holder.chk.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
            holder.onoff.setVisibility(mEditMode ? View.GONE : View.VISIBLE);
            holder.onoff.setTag(Integer.valueOf(position));
            holder.onoff.setOnCheckedChangeListener(listActivity);

            // Only the visible control is set: the checkbox from the selection flag, or the switch
            // from the 0x80 enable bit.
            if (mEditMode) {
                holder.chk.setChecked(getItem(position).getChecked());
            } else {
                int sday = getItem(position).getMask();
                holder.onoff.setChecked((sday & 0x80)!=0);
            }
            return convertView;
        }
        

        ////////////////////////////////////////////////////////////////////////////////////////////////
        // Data
        ////////////////////////////////////////////////////////////////////////////////////////////////
        private boolean     mEditMode = false;
        private List<LightTimer> data = null;

        public final class ViewHolder {
            public TextView name;
            public TextView repeat;
            public CheckBox chk;
            public SwitchButton onoff;
        }
    }
}
