/*
 * A LinearLayoutManager, vertical and not reversed by default, that runs each children layout pass
 * through runSafely around the superclass implementation instead of calling it directly.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brarelix.saveit.utils.extensions.runSafely

class HackyLinearLayoutManager(
    context: Context,
    orientation: Int = LinearLayoutManager.VERTICAL,
    reverseLayout: Boolean = false
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        runSafely {
            super.onLayoutChildren(recycler, state)
        }
    }
}
