/*
 * accentColor resolves the color against the context's theme on each read, and systemService
 * returns the service untyped for the caller to cast.
 */
package com.brarelix.saveit.utils.extensions

import android.content.Context
import androidx.core.content.ContextCompat
import com.brarelix.saveit.R

// The context helpers of the workers and PrimitiveKt's JSON parse in its extension form.

val Context.accentColor get() = ContextCompat.getColor(this, R.color.colorAccent)

fun Context.systemService(name: String): Any? = getSystemService(name)

fun String.parseJsonObject() = PrimitiveKt.parseJsonObject(this)
