/*
 * Gates app start on storage permission, then opens either the updater notice or the main screen
 * depending on launch extras. onCreate calls checkStoragePermission. That method goes straight to
 * startRelevantActivity on API levels below 23 or when both permissions are already held.
 * Otherwise it shows a dialog whose Grant button requests permission with request code 101.
 * onRequestPermissionsResult answers that code by running the check again, so the dialog keeps
 * coming back until the permissions are held or the user taps Exit. startRelevantActivity finishes
 * this activity on both of its paths after starting the next one.
 */
package com.brarelix.saveit.ui.activities.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.updater.AppUpdaterNoticeActivity
import com.brarelix.saveit.utils.extensions.inflateLayout
import com.brarelix.saveit.utils.extensions.showThemed

import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    fun checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lazy { }

            val readPermission =
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
            val writePermission =
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)

            // Either missing permission leads to the dialog; startup continues only when both read
            // and write report PERMISSION_GRANTED.
            if (readPermission != PackageManager.PERMISSION_GRANTED ||
                writePermission != PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    val view =
                        inflateLayout(
                            this,
                            R.layout.dialog_storage_permission
                        )

                    // With cancelable set to false, back presses and outside taps cannot dismiss
                    // the dialog, so the user must choose Grant or Exit.
                    MaterialAlertDialogBuilder(this)
                        .setCancelable(false)
                        .setView(view)
                        .setPositiveButton("Grant") { dialogInterface, _ ->
                            ActivityCompat.requestPermissions(
                                this@SplashActivity,
                                arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                101
                            )
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton("Exit") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            finish()
                        }
                        .showThemed()
                } catch (e: Exception) {
                    // If inflating or showing the dialog throws, the error is recorded as a
                    // wrapped non-fatal exception and the permission is requested directly, so the
                    // flow still reaches onRequestPermissionsResult.
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    val ex =
                        Exception("Permission dialog's `showThemed()` caught an exception in Splash Activity,\nHere's the stacktrace: ${e.message}", e)
                    crashlytics.recordException(ex)

                    ActivityCompat.requestPermissions(
                        this, arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        101
                    )
                }
            } else {
                startRelevantActivity()
            }
        } else {
            startRelevantActivity()
        }
    }

    /** - Starts The Relevant Activity: */
    fun startRelevantActivity() = lifecycleScope.launch {
        var isStickersNotification = false
        // Check if the updater notice should be shown
        var isUpdate = false
        // Every extra key is scanned and each value is turned into text before parsing. A Boolean
        // true and a String "TRUE" both give true, while "1" or a missing value gives false.
        intent.extras?.let { bundle ->
            bundle.keySet().forEach { key ->
                val value = intent.extras?.get(key.toString())
                // The template turns a null value into "null", which parses as false.
                if (key == "isStickersNotification") isStickersNotification =
                    "$value".toBoolean()
                if (key == "isUpdate") isUpdate = value?.toString()?.toBoolean() == true
            }
        }
        // The update flag takes priority, and the sticker flag is not forwarded on this path.
        if (isUpdate) {
            val intent = Intent(this@SplashActivity, AppUpdaterNoticeActivity::class.java)
            // Together these flags start the updater notice in a fresh task and clear the existing
            // one.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } else {
            // MainActivity receives the parsed sticker flag as a boolean extra under the same key.
            startActivity(
                Intent(this@SplashActivity, MainActivity::class.java).apply {
                    putExtra("isStickersNotification", isStickersNotification)
                }
            )
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkStoragePermission()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // A grant re-runs the check after 200 ms, which then reaches startRelevantActivity if
            // both permissions are held. A denial re-runs it at once, which shows the dialog again
            // because permission is still missing.
            101 -> {
                // If The Permission Is Granted
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    Handler().postDelayed({ checkStoragePermission() }, 200)

                else checkStoragePermission()
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
