package com.brarelix.saveit.utils.extensions

/** Runs the block; anything it throws is printed and dropped. */
inline fun runSafely(block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
