/*
 * Draws the switch itself from its size and checked state, so no drawables or text are used.
 */
package com.brisazo.uicontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * On/off switch: a rounded track with a round thumb at the right when checked. A click toggles
 * it (CompoundButton.performClick), which reaches the OnCheckedChangeListener.
 */
public class SwitchButton extends CompoundButton {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes taps reach performClick, so the switch toggles without the layout setting
        // clickable.
        setClickable(true);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Forces a redraw, so the track color and thumb side follow the new state at once.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48 x 28 dp unless the layout gives a size.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (48 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Half the height makes the track ends fully round and sets the thumb radius; for example,
        // 28 dp at density 2 is 56 px, giving r = 28.
        float r = h / 2;
        mRect.set(0, 0, w, h);
        mPaint.setColor(isChecked() ? Color.rgb(0x33, 0xb5, 0xe5) : Color.LTGRAY);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(Color.WHITE);
        // The thumb sits one radius in from the chosen edge and is 2 px smaller than r, which
        // leaves a rim of track around it; on a 96 px track it is centered at 68 when checked and
        // at 28 when not.
        canvas.drawCircle(isChecked() ? w - r : r, r, r - 2, mPaint);
    }
}
