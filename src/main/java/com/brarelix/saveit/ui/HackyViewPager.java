/*
 * Wraps ViewPager's touch interception so the pointer error that a multi-touch gesture can raise
 * is swallowed instead of crashing the screen.
 */
package com.brarelix.saveit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager for zoomable pages: a pinch that ends while the pager intercepts touches makes
 * ViewPager throw IllegalArgumentException ("pointerIndex out of range"); such a touch is ignored.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false lets that event go on to the page under the finger instead of
            // starting a swipe.
            return false;
        }
    }
}
