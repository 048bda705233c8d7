/*
 * Context helpers for sizes and device type, each answering from the given context on every call.
 */
package com.brarelix.saveit.utils.extensions

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration

/** PrimitiveKt.dpToPx in the plain form the viewers call. */
fun dpToPx(dp: Int, context: Context) = PrimitiveKt.dpToPx(dp, context)

/**
 * False when the UiModeManager service is missing, because a null mode type never equals the
 * television constant.
 */
fun isTVFromContext(context: Context) =
    context.getSystemService(UiModeManager::class.java)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
