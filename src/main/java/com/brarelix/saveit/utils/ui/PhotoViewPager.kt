/*
 * Behaves as a plain ViewPager, except that one kind of interception error is swallowed.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager of zoomable photos: a pinch on a page can make the pager's touch interception throw
 * IllegalArgumentException (pointer index out of range), which is dropped.
 */
class PhotoViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * Returning false means the pager does not take the gesture, so the page under the finger
     * keeps receiving it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent) = try {
        super.onInterceptTouchEvent(ev)
    } catch (e: IllegalArgumentException) {
        false
    }
}
