/*
 * Shows a progress dialog for a fixed delay, then either a two-button choice dialog when a given
 * app is installed and its folder exists, or a not-found notice otherwise. Subclasses supply
 * onPurchaseClick, which receives the choice dialog and whether the purchase button rather than
 * the ad button was tapped. The delayed step checks the screen first, so a closed activity gets no
 * dialog.
 */
package com.brarelix.saveit.utils.helpers

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.extensions.isThisAppInstalled
import com.brarelix.saveit.utils.extensions.showTinted
import java.io.File

abstract class ParallelSpaceUtils(internal val context: Context) {

    /**
     * Checks a fixed package name; start also requires the Constants.ps_Path directory to exist.
     */
    internal fun isPsInstalled(): Boolean =
        isThisAppInstalled(context, "com.parallel.space.pro")

    fun start() {
        val progressView = View.inflate(context, R.layout.dialog_progress, null)
        val builder = MaterialAlertDialogBuilder(context).setView(progressView)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        alertDialog.showTinted()

        // Handler() binds to the current thread's Looper, so start must run on a thread that has
        // one, such as the main thread.
        val handler = Handler()
        // The progress dialog stays up for 2500 ms, then gives way to the purchase or the
        // not-found dialog. A screen that was closed or recreated meanwhile takes no dialog.
        handler.postDelayed({
            if ((context as? Activity)?.run { isFinishing || isDestroyed } == true) return@postDelayed
            if (alertDialog.isShowing)
                alertDialog.dismiss()

            val defaultPath: File = File(Constants.ps_Path)
            // The installed app alone is not enough: the path must also exist and be a directory.
            if ((isPsInstalled() && defaultPath.exists()) && defaultPath.isDirectory) {
                val purchaseBuilder = MaterialAlertDialogBuilder(context)
                val psWorkFlowView = View.inflate(context, R.layout.dialog_buy_parallel_space, null)
                purchaseBuilder.setView(psWorkFlowView)

                //1-Watch an ad
                purchaseBuilder.setPositiveButton("Watch an Ad") { dialogInterface: DialogInterface, _: Int ->
                    onPurchaseClick(dialogInterface, false)
                }

                //2-Purchase
                purchaseBuilder.setNegativeButton("Purchase") { dialogInterface: DialogInterface, _: Int ->
                    onPurchaseClick(dialogInterface, true)
                }

                val psWorkFlowDialog: AlertDialog = purchaseBuilder.create()
                //This shows the Dialog
                psWorkFlowDialog.showTinted()


            } else {
                val errorBuilder = MaterialAlertDialogBuilder(context)
                val errorPs = View.inflate(context, R.layout.dialog_parallel_space_not_found, null)
                errorBuilder.setView(errorPs)
                // A null listener means Cancel only closes the dialog.
                errorBuilder.setNegativeButton(
                    "Cancel",
                    null
                )
                val errorPsDialog: AlertDialog = errorBuilder.create()
                //This shows the Dialog
                errorPsDialog.showTinted()

            }
        }, 2500)
    }

    /**
     * Called from the choice dialog's buttons with that dialog, so implementations can act on it
     * or dismiss it.
     */
    abstract fun onPurchaseClick(dialog: DialogInterface, isPurchase: Boolean)
}
