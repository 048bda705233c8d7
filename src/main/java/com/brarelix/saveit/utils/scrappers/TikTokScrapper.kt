/*
 * Turns a TikTok link into a video address. handleTikTok chooses between the copied link and a
 * typed one, and commonTask shows a loading dialog on the main thread around getVideo. getVideo
 * fetches the page on an IO thread and walks its embedded JSON. Every failure inside getVideo
 * becomes null, which commonTask turns into a toast, so the listener only ever gets a non-empty
 * address.
 */
package com.brarelix.saveit.utils.scrappers

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.readFromClipboard
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.scrappers.modal.TikTokModal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * The Social tab's TikTok entry, in the way of its Twitter and Instagram siblings: a copied or
 * pasted video link, the video page fetched on Dispatchers.IO, and its video address handed to the
 * listener with the source tag "tiktok".
 */
class TikTokScrapper(private val fragment: Fragment) {
    /**
     * Read on each use; requireContext throws once the fragment is detached from its activity.
     */
    private val context get() = fragment.requireContext()

    fun handleTikTok(listener: (String, String) -> Unit) {
        val data = context.readFromClipboard()
        // Any clipboard text that contains the TikTok domain qualifies, and the whole text, not
        // just the link inside it, is what gets fetched.
        if (data.contains("tiktok.com")) {
            MaterialAlertDialogBuilder(context)
                .setMessage("You have a TikTok video's link copied,\nUse the same to download the video?")
                .setPositiveButton("Download") { dialog, _ ->
                    dialog.dismiss()
                    commonTask(data, listener)
                }
                .setNegativeButton("Paste Link") { dialog, _ ->
                    dialog.dismiss()
                    inflateTikTok(listener)
                }
                .create()
                .showTinted()
        } else inflateTikTok(listener)
    }

    private fun inflateTikTok(listener: (String, String) -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_socials_input, null)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.inputLayout)
        inputLayout.hint = "TikTok Video Link"
        dialogView.findViewById<TextView>(R.id.placeholder).text = "Open any TikTok video\nCopy its Link &\nPaste it here"

        val alert = MaterialAlertDialogBuilder(context).setView(dialogView)
            .setPositiveButton("Download") { dialog, _ ->
                if (inputLayout.editText!!.text.isNotEmpty()) {
                    dialog.dismiss()
                    // The typed text goes on as is; unlike the clipboard route, it is not checked
                    // for the domain.
                    commonTask(inputLayout.editText!!.text.toString(), listener)
                } else inputLayout.error = "No link found"
            }.create()
        alert.showTinted()
        // The keyboard's action key clicks Download, so both routes share one check. This is set
        // after showTinted because getButton returns null until the dialog has been shown.
        inputLayout.editText?.setOnEditorActionListener { _, _, _ ->
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            true
        }
    }

    /**
     * The coroutine runs in the fragment's view lifecycle scope, so the view must exist when this
     * is called; the listener always runs on the main thread.
     */
    private fun commonTask(url: String, listener: (String, String) -> Unit) =
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val dialog = context.getLoadingDialog("Checking the video...")
            dialog.show()
            val modal = getVideo(url)
            dialog.dismiss()
            // The video without the watermark when the page has one, else the watermarked one.
            val video = modal?.premiumVideo?.ifEmpty { modal.normalVideo } ?: ""
            // For example, an empty premiumVideo with normalVideo set yields normalVideo; a null
            // modal, or both addresses empty, ends in the toast.
            if (video.isNotEmpty()) listener(video, "tiktok")
            else Toast.makeText(context, "No Video Found", Toast.LENGTH_SHORT).show()
        }

    /** The video addresses in the page's embedded data (`__NEXT_DATA__`), or null on any failure. */
    private suspend fun getVideo(url: String): TikTokModal? = withContext(Dispatchers.IO) {
        try {
            // This is a blocking call, hence the IO dispatcher; get() throws on a timeout or an
            // HTTP error status, and the catch turns that into null.
            val document = Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Mobile Safari/537.36")
                .get()
            // A page without the element makes !! throw, and getJSONObject throws on any missing
            // key along props, pageProps, itemInfo, itemStruct and video, so the whole path must
            // be present.
            val video = JSONObject(document.getElementById("__NEXT_DATA__")!!.data())
                .getJSONObject("props").getJSONObject("pageProps")
                .getJSONObject("itemInfo").getJSONObject("itemStruct").getJSONObject("video")
            // optString gives an empty string for a missing key, so when one address is absent the
            // other is still usable.
            TikTokModal(video.optString("downloadAddr"), video.optString("playAddr"))
        } catch (e: Exception) {
            null
        }
    }
}
