// Stand-in for the camera SDK's com.whiftec.widget.SimpleGestureFilter (swipes and taps from touch events).
package com.whiftec.widget;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    /** Mode 0: gestures are ignored; mode 1: gestures are detected and their touches consumed. */
    public static final int MODE_DISABLED = 0;
    public static final int MODE_SOLID = 1;

    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    public interface SimpleGestureListener {
        void onSwipe(int direction);
        void onDoubleTap();
        void onSingleTapUp();
    }

    private final GestureDetector mDetector;
    private final SimpleGestureListener mListener;
    private int mMode = MODE_SOLID;

    public SimpleGestureFilter(Activity context, SimpleGestureListener listener) {
        mDetector = new GestureDetector(context, this);
        mListener = listener;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /** Feeds one touch event; true when it was consumed. */
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == MODE_DISABLED)
            return false;
        mDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null)
            return false;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
                return false;
            mListener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
        } else {
            if (Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
                return false;
            mListener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mListener.onSingleTapUp();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        mListener.onDoubleTap();
        return true;
    }
}
