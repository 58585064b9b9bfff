// Stand-in for the camera SDK's com.whiftec.widget.LiveView (the video surface, passing touches to a gesture filter).
package com.whiftec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class LiveView extends SurfaceView {
    private SimpleGestureFilter mDetector = null;

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Touches go to the filter; null stops that. */
    public void setSingleGestureDetector(SimpleGestureFilter detector) {
        mDetector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector != null && mDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }
}
