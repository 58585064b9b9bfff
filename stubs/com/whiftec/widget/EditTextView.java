// Stand-in for the camera SDK's com.whiftec.widget.EditTextView (a labelled text input row).
package com.whiftec.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Child 0 is the label, child 1 the EditText. */
public class EditTextView extends LinearLayout {
    private final EditText mEdit;

    public EditTextView(Context context, String label, String text, boolean password) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        TextView labelView = new TextView(context);
        labelView.setText(label);
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        mEdit = new EditText(context);
        mEdit.setSingleLine(true);
        if (password)
            mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEdit.setText(text);
        addView(mEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 2.0f));
    }

    /** The entered text, "" when empty. */
    public String getText() {
        return mEdit.getText().toString();
    }

    /** Limits the input to maxLength characters. */
    public void setTextLimit(int maxLength) {
        mEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
    }
}
