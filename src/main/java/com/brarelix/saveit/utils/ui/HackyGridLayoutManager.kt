/*
 * A GridLayoutManager with two columns by default that runs each children layout pass inside
 * runSafely rather than calling the superclass directly.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarelix.saveit.utils.extensions.runSafely

class HackyGridLayoutManager(context: Context, spanCount: Int = 2) :
    GridLayoutManager(context, spanCount) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        runSafely {
            super.onLayoutChildren(recycler, state)
        }
    }
}
