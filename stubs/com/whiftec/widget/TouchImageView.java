// Stand-in for the camera SDK's com.whiftec.widget.TouchImageView (the photo view of the image pager).
package com.whiftec.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
