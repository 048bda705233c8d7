/*
 * Implemented by the grid's host; a long press returns whether the host consumed it.
 */
package com.brarelix.saveit.ui.adapters.listeners

/** Taps on the status grid's items, by adapter position. */
interface StatusClickListener {
    fun onStatusClicked(position: Int)

    fun onStatusLongClicked(position: Int): Boolean
}
