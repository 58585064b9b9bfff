/*
 * A ViewPager with the two standard constructors, so code or a layout can create it. It adds no
 * behavior of its own.
 */
package com.brisazo.uicontrols;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the full-screen photo viewer (layout_image_viewpager).
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
