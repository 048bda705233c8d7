/*
 * Shows a help screen of FAQ cards, each of which opens a tinted alert dialog, and gives two
 * support paths. "Send Log" runs gatherExtensionData in a coroutine: a progress dialog shows, then
 * on the IO dispatcher the encrypted, de-duplicated extensions of recent files from three status
 * directories are written to a cache file. Back on the main thread, that file is attached to an
 * email share intent. "Report Issue" first asks UpdateHelper whether an update exists and points
 * to the store if so; otherwise it opens a feedback dialog that checks its input before building a
 * mail intent.
 */
package com.brarelix.saveit.activities.main

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.constants.Constants
import com.brarelix.saveit.utils.extensions.checkTint
import com.brarelix.saveit.utils.extensions.isOlderThan26Hours
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.helpers.Feedback
import com.brarelix.saveit.utils.update_helper.UpdateHelper
import com.scottyab.aescrypt.AESCrypt

import org.apache.commons.io.FilenameUtils

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.security.GeneralSecurityException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends BaseActivity. The only state is held in local views and dialogs created inside onCreate
 * and gatherExtensionData.
 */
class FaqActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq_legacy)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        (toolbar.getChildAt(0) as TextView).setTypeface(Typeface.SERIF, Typeface.BOLD)

        // The action bar is non-null here only because setSupportActionBar ran just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        toolbar.checkTint()

        /** Refresh */
        findViewById<CardView>(R.id.card0).setOnClickListener {
            // Each plain FAQ card follows this pattern: a fresh builder with one message and a
            // button that only dismisses.
            MaterialAlertDialogBuilder(this).apply {
                setMessage("Just Pull the Screen to Refresh :)")
                setPositiveButton("Okay!") { dialog, _ -> dialog.dismiss() }
            }.create().showTinted()
        }

        /** Slow Gallery at Times **/
        findViewById<CardView>(R.id.card1).setOnClickListener {
            MaterialAlertDialogBuilder(this).apply {
                setMessage("Sometimes, The Android Gallery is Slow to Load the Saved Images & Videos... \nDon't Worry, Your Statuses are Saved but may take some time to show up in Gallery :)")
                setPositiveButton("Okay!") { dialog, _ -> dialog.dismiss() }
            }.create().showTinted()
        }

        /** Where are Saved Statuses ? **/
        findViewById<CardView>(R.id.card2).setOnClickListener {
            MaterialAlertDialogBuilder(this).apply {
                setMessage("Your Saved Statuses can be found in the 'Story Saver' folder in Internal Storage :)")
                setPositiveButton("Okay!") { dialog, _ -> dialog.dismiss() }
            }.create().showTinted()
        }


        /** How to Delete Statuses ? **/
        findViewById<CardView>(R.id.card4).setOnClickListener {
            MaterialAlertDialogBuilder(this).apply {
                setMessage("Select any Status in Status Saver App via Multi - Selection, Select Delete Icon from the Toolbar & Confirm! :)")
                setPositiveButton("Okay!") { dialog, _ -> dialog.dismiss() }
            }.create().showTinted()
        }


        /** How to Delete Media Files ? **/
        findViewById<CardView>(R.id.card5).setOnClickListener {
            MaterialAlertDialogBuilder(this).apply {
                setMessage("Just Long Click on a Status to Activate the Multi Choice Mode... \n" +
                        "After Selection, Choose Delete or Save from the Toolbar Menu :)")
                setPositiveButton("Okay!") { dialog, _ -> dialog.dismiss() }
            }.create().showTinted()
        }


        /** Save not Working ? */
        findViewById<CardView>(R.id.card3).setOnClickListener {
            MaterialAlertDialogBuilder(this).apply {
                setMessage("This may happen if you haven't seen a Status especially for Video Statuses.\n" +
                        "First, See the Status then open Status Saver App & do a Refresh. \n" +
                        "You will see All the Statuses :) \n\n" +

                        "Note: You need to See Video Status Completely, then only you can see that Video in Status Saver.\n\n" +
                        "Still Not Working? \n" +
                        "Tap the 'Send Log' Button & we'll try to fix the issue...")
                // The gathering runs in lifecycleScope, so it is cancelled if the activity is
                // destroyed. The dialog is dismissed at once, before the log work finishes.
                setNegativeButton("Send Log") { dialog, _ ->
                    lifecycleScope.launch {
                        gatherExtensionData()
                    }
                    dialog.dismiss()
                }
                // A null listener still closes the dialog when tapped, because AlertDialog
                // dismisses on button clicks by default.
                setPositiveButton("Okay!", null)
            }.create().showTinted()
        }


        /** Report Issue, Dialog */
        findViewById<CardView>(R.id.card6).setOnClickListener {
            // A new UpdateHelper is built on every tap, so update availability is checked fresh
            // each time.
            val appUpdate = UpdateHelper(this)
            if (appUpdate.isUpdateAvailable()){
                val updateDialog = MaterialAlertDialogBuilder(this).apply {
                    setMessage("Hey there, \n" +
                            "There is an Update Available! \n" +
                            "Please Update the App as if you have any Issues then they might have been fixed in the Update.")
                    setPositiveButton("Update App") { dialog, _ ->
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                        dialog.dismiss()
                    }
                    setNegativeButton("Dismiss", null)
                }.create()

                updateDialog.showTinted()
            }else {

                val view = View.inflate(this, R.layout.dialog_feedback_email, null)
                val layout = view.findViewById<TextInputLayout>(R.id.inputLayout)
                val editText = view.findViewById<TextInputEditText>(R.id.message)

                // Removes the validation error as soon as the field holds at least one character
                // again.
                editText.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        if (s != null && s.isNotEmpty()) {
                            if (layout.isErrorEnabled) layout.error = ""
                        }
                    }
                })

                // Send gets a null listener here and a real one after showing, so a failed check
                // leaves the dialog open instead of auto-dismissing.
                val feedbackDialog = MaterialAlertDialogBuilder(this)
                    .setTitle("Feedback")
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton("Send", null)
                    .setNegativeButton("Cancel", null)
                    .create()

                feedbackDialog.showTinted()

                // getButton only returns the button once the dialog has been shown, so this must
                // come after showTinted.
                feedbackDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                    val message = editText.text.toString()

                    // An empty message sets an error on the layout and keeps the dialog open;
                    // otherwise the mail chooser is started and the dialog is closed.
                    if (message.isNotEmpty() || message != "") {
                        val emailReceiver = arrayOf("support@statusapp.example")
                        val intent = Intent(Intent.ACTION_SEND)
                        intent.data = Uri.parse("mailto:")
                        // The message/rfc822 type narrows the chooser to apps that handle email.
                        intent.type = "message/rfc822"

                        intent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver Feedback")
                        intent.putExtra(Intent.EXTRA_EMAIL, emailReceiver)
                        // The body is the device details from Feedback, then a blank line, then
                        // the user's text.
                        intent.putExtra(Intent.EXTRA_TEXT, Feedback.buildDeviceUserInformation(this) + "\n\n" + message)

                        val emailChooser = Intent.createChooser(intent, "Select a Mail client")
                        startActivity(emailChooser)
                        feedbackDialog.dismiss()
                    } else
                        layout.error = "Feedback is Empty"
                }
            }
        }
    }

    /**
     * Called from lifecycleScope on the main thread. Steps run in order: show progress, wait,
     * write the log on IO, dismiss progress, then launch an email chooser with the log attached.
     */
    suspend fun gatherExtensionData() {

        val seedKey = "dab" // Encryption Key

        // Dialog View's
        val dialogView = View.inflate(this, R.layout.dialog_progress, null)
        val textViewProgress = dialogView.findViewById<TextView>(R.id.text)
        textViewProgress.text = getString(R.string.wait_a_moment)

        // Create Dialog
        val progressDialog = MaterialAlertDialogBuilder(this).apply {
            setView(dialogView)
        }.create()

        // Get External Cache Directory & the Log File in it
        val cacheDir = this.externalCacheDir!!
        // Uses the external cache dir, whose !! throws if external storage is unavailable. The
        // same log.txt is reused and overwritten on each run.
        val logFile = File(cacheDir.absolutePath, "log.txt")

        progressDialog.show()
        // delay suspends without blocking the main thread, so the progress dialog stays visible
        // and responsive for at least two seconds.
        delay(2000)     // Delay the Log Process / Gather
        // All file access runs on the IO dispatcher; execution resumes on the main thread only
        // after this block completes.
        withContext(Dispatchers.IO) {
            val fileExtensions: MutableList<String> = ArrayList()
            // A failed create is only logged. FileWriter below then tries to create the file
            // itself, and its IOException is caught by the outer handler.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            try {
                // This Writer will Start Writing the File Content from StartToEnd
                val logWriter = FileWriter(logFile)

                // Get Files
                val statusFiles = File(Constants.path).listFiles()
                // listFiles returns null for a missing or unreadable directory, which is why each
                // loop below uses ?. and silently skips that source.
                val statusFilesBiz = File(Constants.business_Path).listFiles()
                val ps_files = File(Constants.ps_Path).listFiles()

                statusFiles?.forEach { file ->
                    if (!file.isOlderThan26Hours()) {
                        try {
                            // getExtension returns the text after the last dot, e.g. "clip.mp4"
                            // gives "mp4", or an empty string if there is none. A
                            // GeneralSecurityException skips just this file.
                            val encryptedExt = AESCrypt.encrypt(seedKey, FilenameUtils.getExtension(file.absolutePath))
                            fileExtensions.add(encryptedExt)
                        } catch (e: GeneralSecurityException) {
                            e.printStackTrace()
                        }
                    }
                }

                statusFilesBiz?.forEach { file ->
                    if (!file.isOlderThan26Hours()) {
                        try {
                            val encryptedExt = AESCrypt.encrypt(seedKey, FilenameUtils.getExtension(file.absolutePath))
                            fileExtensions.add(encryptedExt)
                        } catch (e: GeneralSecurityException) {
                            e.printStackTrace()
                        }
                    }
                }

                ps_files?.forEach { file ->
                    if (!file.isOlderThan26Hours()) {
                        try {
                            val encryptedExt = AESCrypt.encrypt(seedKey, FilenameUtils.getExtension(file.absolutePath))
                            fileExtensions.add(encryptedExt)
                        } catch (e: GeneralSecurityException) {
                            e.printStackTrace()
                        }
                    }
                }

                // With no matching files, nothing is appended, and the log ends up empty because
                // FileWriter truncated it.
                if (fileExtensions.size != 0) {
                    // Remove Duplicate Entries & Store Again
                    val hashSet = HashSet(fileExtensions)
                    fileExtensions.clear()
                    fileExtensions.addAll(hashSet)

                    fileExtensions.forEach { extension ->
                        logWriter.append("$extension\n")
                    }
                }

                // Flush & Close Writer
                logWriter.flush()
                // Flushing and closing must happen before the file is shared, or the attachment
                // may be incomplete.
                logWriter.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // Dismiss Progress Dialog
        if (progressDialog.isShowing) progressDialog.dismiss()

        val fileUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(this, "$packageName.provider", logFile)
                else Uri.fromFile(logFile)

        val receiver = arrayOf("support@statusapp.example")
        val intent = Intent(Intent.ACTION_SEND)

        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Status Saver (Issue)")
        intent.putExtra(Intent.EXTRA_EMAIL, receiver)
        // Attaches the log file as the email's stream; the body carries only device details.
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.putExtra(Intent.EXTRA_TEXT, Feedback.buildDeviceUserInformation(this))

        val mailChooser = Intent.createChooser(intent, "Select a Mail client")
        startActivity(mailChooser)
    }

    /**
     * Up closes the screen with a slide-out animation. True is returned for every item, marking
     * each as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
        return true
    }

    /**
     * Applies the same slide transition as the Up button after the default back handling finishes
     * the activity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }
}
