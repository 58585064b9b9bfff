/*
 * Builds one of four settings screens from the view extra into a single grouped layout and handles
 * its row taps in onMenuItemSelected. Hub rows open other screens with mPos as the focused extra.
 * The event selector keeps a date range and hands it to EvtListActivity. The timer editor works on
 * copies of start, stop and day bits, and only onApply writes them into a LightTimer in the app's
 * shared list. Each picker writes its field and calls buildView again, so the screen shows the
 * current working values.
 */
package com.brisazo.elrocam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.brisazo.uicontrols.ActionActivity;
import com.whiftec.util.CalendarUtil;
import com.whiftec.widget.GroupedTextView;
import com.whiftec.wftl.LightTimer;

import java.util.Calendar;
import java.util.Date;

/**
 * Settings screens of one camera (the "focused" extra), picked by the "view" extra: the settings
 * hub (0), the event selector (4), about (25) and the light timer editor (29).
 */
public class PrefrenceActivity extends ActionActivity {

	public static final int PREF_VIEW_TYPE_SETTINGS = 0;
	public static final int PREF_VIEW_TYPE_EVTSELECTOR = 4;
	public static final int PREF_VIEW_TYPE_ABOUT = 25;
	public static final int PREF_VIEW_TYPE_TIMER = 29;

	/**
	 * Row ids passed to addLabelTextView and matched in onMenuItemSelected alongside R.id.apply,
	 * so each must stay distinct from that id.
	 */
	public static final int VIEW_CTLID_EVENTS = 1;
	public static final int VIEW_CTLID_WLAN = 2;
	public static final int VIEW_CTLID_TIMERS = 3;
	public static final int VIEW_CTLID_CHANGEPWD = 4;
	public static final int VIEW_CTLID_FROM = 5;
	public static final int VIEW_CTLID_TO = 6;
	public static final int VIEW_CTLID_APPNAME = 7;
	public static final int VIEW_CTLID_VERSION = 8;
	public static final int VIEW_CTLID_START = 9;
	public static final int VIEW_CTLID_STOP = 10;
	public static final int VIEW_CTLID_REPEAT = 11;

	/** day bits in the order of R.array.shortnameofweekdays, as TimerListActivity reads them */
	static final int DAY_BITS[] = {64, 1, 2, 4, 8, 16, 32};

	private GroupedTextView groupedView;
	private int mType = PREF_VIEW_TYPE_SETTINGS;

	/**
	 * The event range, set only for the event selector; other views leave both null.
	 */
	private Date mFrom = null;
	private Date mTo = null;

	/**
	 * Working copy of the edited timer, where -1 means a new one. Times are seconds since
	 * midnight, and mDays holds the low seven day bits.
	 */
	private int mTimerIndex = -1;
	private int mStartTime = 0;
	private int mStopTime = 0;
	private int mDays = 0;
	/**
	 * Scratch date reused by getTimeText; each call sets only its hour and minute fields.
	 */
	private Date mDate = new Date();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mType = getIntent().getIntExtra("view", PREF_VIEW_TYPE_SETTINGS);
		if (mType == PREF_VIEW_TYPE_EVTSELECTOR) {
			// The range starts as today 00:00 to now, the same defaults EvtListActivity uses.
			mFrom = new CalendarUtil().getToday();
			mTo = CalendarUtil.getNowTime();
		} else if (mType == PREF_VIEW_TYPE_TIMER) {
			// -1 adds a new timer; otherwise the timer at that list position is edited.
			mTimerIndex = getIntent().getIntExtra("timer_index", -1);
			// For an edit, the index must be within the shared timer list or get throws; a new
			// timer takes the values of a fresh LightTimer.
			LightTimer timer = mTimerIndex >= 0 ? mApp.GetLightTimerList().get(mTimerIndex) : new LightTimer();
			mStartTime = timer.getStartTime();
			mStopTime = timer.getStopTime();
			// Masking with 0x7f drops the top bit, which onApply keeps as the enable flag; for
			// example, mask 0xC1 gives mDays 0x41.
			mDays = timer.getMask() & 0x7f;
		}
		buildView(mType);
	}

	/**
	 * Since the layout is set anew, groupedView and the apply button are looked up again and every
	 * row shows the current fields. The switch has no default, so an unknown type leaves only the
	 * empty layout with the button still shown.
	 */
	public void buildView(int type) {
		// Every view is rebuilt whole, also after a picker changed one of its values.
		setContentView(R.layout.group1withapply);
		groupedView = this.findViewById(R.id.grouped_view);
		Button button = this.findViewById(R.id.apply);

		switch (type) {
		case PREF_VIEW_TYPE_SETTINGS:
			groupedView.addLabelTextView(VIEW_CTLID_EVENTS, R.string.event_list, null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_WLAN, R.string.wlan_network, null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_TIMERS, R.string.light_timer, null, true, this);
			groupedView.addLabelTextView(VIEW_CTLID_CHANGEPWD, R.string.change_pwd, null, true, this);
			setWindowText(getResources().getStringArray(R.array.context_menu_selectors)[3]);
			// The rows act on tap, so the hub has no apply button.
			button.setVisibility(View.GONE);
			break;
		case PREF_VIEW_TYPE_EVTSELECTOR:
			groupedView.addLabelTextView(VIEW_CTLID_FROM, R.string.pref_from,
					CalendarUtil.convertDateTimeToString(mFrom, "yyyy-MM-dd HH:mm"), true, this);
			groupedView.addLabelTextView(VIEW_CTLID_TO, R.string.pref_to,
					CalendarUtil.convertDateTimeToString(mTo, "yyyy-MM-dd HH:mm"), true, this);
			setWindowText(R.string.event_list);
			button.setText(R.string.ok);
			button.setOnClickListener(this);
			break;
		case PREF_VIEW_TYPE_ABOUT: {
			// Stays null when the package lookup fails, and the version row then gets null as its
			// text.
			String version = null;
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// These rows pass false and a null listener, unlike the tappable rows of the other
			// screens.
			groupedView.addLabelTextView(VIEW_CTLID_APPNAME, R.string.app_name, null, false, null);
			groupedView.addLabelTextView(VIEW_CTLID_VERSION, R.string.pref_version, version, false, null);
			setWindowText(R.string.pref_about);
			button.setVisibility(View.GONE);
		}
			break;
		case PREF_VIEW_TYPE_TIMER:
			groupedView.addLabelTextView(VIEW_CTLID_START, R.string.pref_start_time, getTimeText(mStartTime), true, this);
			groupedView.addLabelTextView(VIEW_CTLID_STOP, R.string.pref_stop_time, getTimeText(mStopTime), true, this);
			groupedView.addLabelTextView(VIEW_CTLID_REPEAT, R.string.pref_repeat, getRepeatText(), true, this);
			setWindowText(R.string.light_timer);
			button.setText(R.string.save);
			button.setOnClickListener(this);
			break;
		}
	}

	/**
	 * Returns true for every id, handled or not. Hub rows forward mPos as the focused extra to the
	 * next screen, date and time rows open pickers, and R.id.apply runs onApply.
	 */
	@Override
	public boolean onMenuItemSelected(int itemId) {
		switch (itemId) {
		case VIEW_CTLID_EVENTS:
			mIntent.putExtra("focused", mPos);
			mIntent.putExtra("view", PREF_VIEW_TYPE_EVTSELECTOR);
			mIntent.setClass(this, PrefrenceActivity.class);
			startActivity(mIntent);
			break;
		case VIEW_CTLID_WLAN:
			mIntent.putExtra("focused", mPos);
			mIntent.setClass(this, WLANListActivity.class);
			startActivity(mIntent);
			break;
		case VIEW_CTLID_TIMERS:
			mIntent.putExtra("focused", mPos);
			mIntent.setClass(this, TimerListActivity.class);
			startActivity(mIntent);
			break;
		case VIEW_CTLID_CHANGEPWD:
			mIntent.putExtra("focused", mPos);
			mIntent.putExtra("view", WizardActivity.WIZARD_VIEW_TYPE_CHANGEPWD);
			mIntent.setClass(this, WizardActivity.class);
			startActivity(mIntent);
			break;
		case VIEW_CTLID_FROM:
		case VIEW_CTLID_TO:
			showDatePicker(itemId);
			break;
		case VIEW_CTLID_START:
		case VIEW_CTLID_STOP:
			showTimePicker(itemId);
			break;
		case VIEW_CTLID_REPEAT:
			showRepeatDays();
			break;
		case R.id.apply:
			onApply();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Acts only for the event selector and the timer editor; the hub and about screens hide the
	 * button, and for them this does nothing.
	 */
	public void onApply() {
		if (mType == PREF_VIEW_TYPE_EVTSELECTOR) {
			// The event list comes back here through its own back, so this selector closes.
			mIntent.putExtra("focused", mPos);
			mIntent.putExtra("from", mFrom);
			mIntent.putExtra("to", mTo);
			mIntent.setClass(this, EvtListActivity.class);
			startActivity(mIntent);
			finish();
		} else if (mType == PREF_VIEW_TYPE_TIMER) {
			// A new timer is appended enabled (0x80); an edited one keeps its enable bit. The list's
			// Save sends them to the camera.
			LightTimer timer = mTimerIndex >= 0 ? mApp.GetLightTimerList().get(mTimerIndex) : new LightTimer();
			timer.setStartTime(mStartTime);
			timer.setStopTime(mStopTime);
			// Example: an old mask 0x81 with mDays 0x06 gives 0x86, while an old 0x01 gives 0x06,
			// keeping the enable bit clear.
			if (mTimerIndex >= 0) {
				timer.setMask((timer.getMask() & 0x80) | mDays);
			} else {
				timer.setMask(0x80 | mDays);
				mApp.GetLightTimerList().add(timer);
			}
			// The timer was changed in place or appended to the shared list, so the result carries
			// no intent.
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The dialog opens on the stored date of the tapped end; only the day is picked, and the
	 * handler sets the time part.
	 */
	void showDatePicker(final int id) {
		final Calendar cal = Calendar.getInstance();
		cal.setTime(id == VIEW_CTLID_FROM ? mFrom : mTo);
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The start of the range is the picked day's 00:00, the end its last second.
				if (id == VIEW_CTLID_FROM) {
					cal.set(year, month, day, 0, 0, 0);
					mFrom = cal.getTime();
				} else {
					cal.set(year, month, day, 23, 59, 59);
					mTo = cal.getTime();
				}
				buildView(mType);
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	void showTimePicker(final int id) {
		// The stored value is in seconds, so dividing by 60 gives minutes, from which the dialog
		// gets hours and minutes; for example, 27000 s is 450 min, shown as 7:30 in 24-hour mode.
		int time = (id == VIEW_CTLID_START ? mStartTime : mStopTime) / 60;
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// Times are kept in seconds since midnight.
				if (id == VIEW_CTLID_START)
					mStartTime = hour * 3600 + minute * 60;
				else
					mStopTime = hour * 3600 + minute * 60;
				buildView(mType);
			}
		}, time / 60, time % 60, true).show();
	}

	/**
	 * Checks start from mDays and change only in the local array. Cancel drops them, and OK
	 * rebuilds mDays from scratch.
	 */
	void showRepeatDays() {
		final boolean checked[] = new boolean[DAY_BITS.length];
		for (int j = 0; j < DAY_BITS.length; j++)
			checked[j] = (mDays & DAY_BITS[j]) != 0;
		new AlertDialog.Builder(this)
			.setTitle(R.string.pref_repeat)
			.setMultiChoiceItems(R.array.shortnameofweekdays, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Example: with only the first two items checked, mDays becomes 64 | 1 = 65.
					mDays = 0;
					for (int j = 0; j < DAY_BITS.length; j++)
						if (checked[j]) mDays |= DAY_BITS[j];
					buildView(mType);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * The hour comes from seconds/3600 and the minute from the remainder; for example, 27000 gives
	 * 7 and 30. Any seconds below a minute are dropped.
	 */
	String getTimeText(int seconds) {
		mDate.setHours(seconds / 3600);
		mDate.setMinutes(seconds / 60 % 60);
		return CalendarUtil.convertTimeToString(mDate);
	}

	/**
	 * Names follow DAY_BITS order, joined by single spaces; for example, mDays 65 lists the first
	 * two short names, and no bits gives the never string.
	 */
	String getRepeatText() {
		if (mDays == 0)
			return getResources().getString(R.string.never);
		String str = "";
		for (int j = 0; j < DAY_BITS.length; j++) {
			if ((mDays & DAY_BITS[j]) != 0) {
				if (str.length() > 0) str += " ";
				str += getResources().getStringArray(R.array.shortnameofweekdays)[j];
			}
		}
		return str;
	}
}
