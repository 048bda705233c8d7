package com.brarelix.saveit.utils.extensions

import android.content.Context
import androidx.core.content.ContextCompat
import com.brarelix.saveit.R

// ExtensionsKt's getAccentColor while ExtensionsKt.kt is not in the build: this file goes when it is.
fun Context.getAccentColor() = ContextCompat.getColor(this, R.color.colorAccent)
