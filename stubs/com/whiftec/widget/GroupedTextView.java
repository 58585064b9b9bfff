// Stand-in for the camera SDK's com.whiftec.widget.GroupedTextView (a vertical group of setting rows).
package com.whiftec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GroupedTextView extends LinearLayout {
    public GroupedTextView(Context context) {
        this(context, null);
    }

    public GroupedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (Appearance.app_group_view_border != 0)
            setBackgroundResource(Appearance.app_group_view_border);
    }

    /**
     * Adds a row "label  value  >" whose view id is id; with a listener the row is clickable and
     * its clicks go to it.
     */
    public void addLabelTextView(int id, String label, String value, boolean accessory, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        row.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        if (value != null) {
            TextView valueView = new TextView(getContext());
            valueView.setText(value);
            row.addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        if (accessory)
            row.addView(newAccessory(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (listener != null) {
            row.setClickable(true);
            row.setOnClickListener(listener);
        }
        addRow(id, row, listener != null);
    }

    public void addLabelTextView(int id, int labelId, String value, boolean accessory, View.OnClickListener listener) {
        addLabelTextView(id, getResources().getString(labelId), value, accessory, listener);
    }

    /** Adds an EditTextView whose view id is id. */
    public void addEditTextView(int id, int labelId, String text, boolean password) {
        addRow(id, new EditTextView(getContext(), getResources().getString(labelId), text, password), false);
    }

    /** Adds a row holding only the text, e.g. a hint. */
    public void addPlainTextView(int id, int textId, boolean accessory) {
        addLabelTextView(id, textId, null, accessory, null);
    }

    private TextView newAccessory() {
        TextView arrow = new TextView(getContext());
        arrow.setText("\u203A");
        arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        return arrow;
    }

    private void addRow(int id, View row, boolean clickable) {
        int background = clickable ? Appearance.app_button_selector : Appearance.app_group_view_backgroud;
        if (background != 0)
            row.setBackgroundResource(background);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        row.setMinimumHeight(pad * 4);
        row.setId(id);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
