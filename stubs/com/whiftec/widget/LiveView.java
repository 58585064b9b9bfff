// Stand-in for the camera SDK's com.whiftec.widget.LiveView (the video surface, passing touches to a gesture filter).
package com.whiftec.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.Proxy;

public class LiveView extends SurfaceView {
    private SimpleGestureFilter mDetector = null;
    private SurfaceHolder mHolder = null;

    public LiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The host's SurfaceView holder has no surface; this one gives the view a surface as a device does. */
    @Override
    public SurfaceHolder getHolder() {
        if (mHolder == null) {
            final SurfaceHolder holder = super.getHolder();
            final Surface surface = new Surface(new SurfaceTexture(0));
            mHolder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                    (proxy, m, args) -> m.getName().equals("getSurface") ? surface : m.invoke(holder, args));
        }
        return mHolder;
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
