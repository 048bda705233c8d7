/*
 * Because runSafely is inline, the block's code is copied into each caller, and Error subclasses
 * are caught along with exceptions.
 */
package com.brarelix.saveit.utils.extensions

import unnamed.Logger

/** Runs [block]; a throwable from it is logged and dropped (as the Hacky*Manager classes do). */
inline fun runSafely(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        Logger.log(e)
        e.printStackTrace()
    }
}
