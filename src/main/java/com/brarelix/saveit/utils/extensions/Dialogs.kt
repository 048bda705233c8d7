/*
 * Small dialog helpers: inflating a layout without a parent, colouring buttons with the accent
 * after show(), and converting dp to pixels.
 */
package com.brarelix.saveit.utils.extensions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * With no parent, the root view's layout_ attributes are not applied, so the caller must place the
 * view, for example as a dialog's content.
 */
fun inflateLayout(context: Context, @LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, null, false)

/** Shows the dialog with the app's accent on its buttons. */
fun MaterialAlertDialogBuilder.showThemed(): AlertDialog = show().apply {
    val accent = context.getColor(com.brarelix.saveit.R.color.colorAccent)
    // getButton gives null for a button the builder never set, so each button is coloured only
    // when it is present.
    getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(accent)
    getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(accent)
}

fun Int.dpToPx(context: Context) = PrimitiveKt.dpToPx(this, context)

/** StatusFragment's delete notice: the themed dialog. */
fun showDialog(builder: MaterialAlertDialogBuilder) = builder.showThemed()
