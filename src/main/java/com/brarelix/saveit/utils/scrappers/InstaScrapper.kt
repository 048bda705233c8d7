/*
 * Turns an Instagram post or IGTV link into a direct media URL for the fragment. handleInsta
 * insists on a saved login, then takes the link from the clipboard or from an input dialog, and
 * both paths end in commonTask. commonTask shows a loading dialog while getMedia requests the
 * post's JSON with the stored token and cookies. The listener receives the video or image URL, or
 * an empty string on failure.
 */
package com.brarelix.saveit.utils.scrappers

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.crashlytics.android.Crashlytics
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.fragments.SocialFragment
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.readFromClipboard
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.scrappers.login.InfoType
import com.brarelix.saveit.utils.scrappers.login.InstaLoginActivity
import com.brarelix.saveit.utils.scrappers.login.UserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.URL

class InstaScrapper(private val fragment: SocialFragment) {

    /**
     * Read anew on each use through requireContext, which throws once the fragment is detached;
     * getMedia also reads it, from the IO thread.
     */
    private val context: Context
        get() = fragment.requireContext()

    /**
     * Shows at most one dialog or snackbar and returns; a download starts only from a dialog
     * button.
     */
    fun handleInsta(listener: (String, String) -> Unit) {
        val userInfo = UserInfo(context)
        val isLoggedIn = userInfo.isLoggedIn()

        // Without a saved login no link is looked at; after logging in the user has to call this
        // again.
        if (isLoggedIn.not()) {
            val dialog = MaterialAlertDialogBuilder(context)
                .setMessage("Please login once to save all Private and Public account posts.")
                .setPositiveButton("Login") { dialog, _ ->
                    context.startActivity(Intent(context, InstaLoginActivity::class.java))
                    dialog.dismiss()
                }
                .setNegativeButton("Later", null)
                .create()

            dialog.showTinted()
            return
        }

        val link = readFromClipboard(context)
        // Only post and IGTV links are offered straight from the clipboard; any other text,
        // including empty, leads to the manual input dialog.
        if (link.contains("instagram.com/p/") || link.contains("instagram.com/tv/")) {
            val postType = if (link.contains("/p/")) "Post" else "IGTV"
            val dialog = MaterialAlertDialogBuilder(context)
                    .setMessage("You have a Instagram $postType's link copied,\n" +
                            "Use the same to download the video/image?")
                    .setPositiveButton("Download") { dialog, _ ->
                        dialog.dismiss()
                        commonTask(link, listener)
                    }
                    .setNegativeButton("Paste Link") { dialog, _ ->
                        dialog.dismiss()
                        inflateInsta(listener)
                    }
                    .create()

            dialog.showTinted()
        } else if (link.contains("instagram.com/stories/")) {
            fragment.showThemedSnackbar("Stories not supported yet..")
        } else inflateInsta(listener)
    }

    private fun inflateInsta(listener: (String, String) -> Unit) {
        @SuppressLint("InflateParams")
        val dialogView = View.inflate(context, R.layout.dialog_socials_input, null)

        val placeholder: TextView = dialogView.findViewById(R.id.placeholder)
        val textInputLayout: TextInputLayout = dialogView.findViewById(R.id.inputLayout)
        val reLoginNotice: TextView = dialogView.findViewById(R.id.insta_relogin_notice)

        // Here the shared input layout is made Instagram-specific by showing the re-login notice
        // and setting the hint.
        reLoginNotice.visibility = View.VISIBLE
        textInputLayout.hint = "Instagram Post Link"

        // Set the Placeholder Text
        placeholder.text = "Copy Link of any Instagram Post\n" +
                "& Paste it here.\n\n" +
                "Stories not supported yet,\n" +
                "only Instagram Posts."

        val dialog = MaterialAlertDialogBuilder(context)
                .setView(dialogView)
                .setPositiveButton("Download", null)
                .setNegativeButton("Re-Login") { dialog, _ ->
                    dialog.dismiss()
                    context.startActivity(Intent(context, InstaLoginActivity::class.java))
                }
                .create()

        dialog.showTinted()
        // Set on the shown button, so that an empty link keeps the dialog open with its error.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only emptiness is checked; whether the text is an Instagram link is decided in
            // getMedia.
            val isEmpty = textInputLayout.editText!!.text.isEmpty()
            if (isEmpty.not()) {
                dialog.dismiss()
                commonTask(textInputLayout.editText!!.text.toString(), listener)
            } else textInputLayout.error = "No link found"
        }

        // On Enter click of Keyboard, perform Dialog Download Action.
        textInputLayout.editText?.setOnEditorActionListener { _, _, _ ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Returning true consumes every editor action, so Enter runs the same check as the
            // Download button.
            true
        }
    }

    /**
     * The coroutine belongs to the fragment's view lifecycle; once the view is destroyed it is
     * cancelled and the listener is not called.
     */
    private fun commonTask(url: String, listener: (String, String) -> Unit) {
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            val loadingDialog = context.getLoadingDialog("Checking the post...")
            loadingDialog.show()
            // A destroyed view cancels this work before the dismiss below, so it closes the dialog.
            fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) loadingDialog.dismiss() })

            // Suspends while getMedia works on the IO dispatcher, so the main thread keeps drawing
            // the loading dialog.
            val mediaUrl = getMedia(url)
            loadingDialog.dismiss()

            // mediaUrl is empty when getMedia failed; the listener gets it unchanged and must
            // handle that case.
            listener(mediaUrl, "instagram")
        }
    }

    /**
     * Exceptions inside the try are logged and the empty result is returned instead.
     */
    suspend fun getMedia(url: String): String {
        return withContext(Dispatchers.IO) {
            var media = ""
            val userInfo = UserInfo(context)

            try {
                // The post's path, without the link's query (e.g. "?igsh=..."), if any.
                val endOfPath = url.substringBefore("?").length
                val fetchUrl = (url.substring(0, endOfPath)).let {
                    if (it.endsWith("/"))
                        it + "?__a=1"
                    else it + "/?__a=1"
                }

                // Checked before any network call, so other hosts are never sent the user's
                // Instagram cookies and token.
                if (isInstagramUrl(fetchUrl).not())
                    throw IllegalArgumentException("Not an Instagram link")

                val connection = Jsoup.connect(fetchUrl)
                connection.header("Origin", "i.instagram.com/")
                connection.header("accept-encoding", "gzip, deflate, br")
                connection.header(
                        "Accept-Language",
                        "en-US,en;q=0.5"
                )
                connection.header(
                        "User-Agent",
                        "Mozilla/5.0 (Linux; U; Android 8.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30"
                )
                connection.header("x-requested-with", "XMLHttpRequest")
                // The saved CSRF token and cookies make the request as the logged-in user, which
                // is why handleInsta requires a login.
                connection.header("x-csrftoken", userInfo.getInfo(InfoType.CSRF))
                connection.header("x-instagram-ajax", "1")
                connection.header("Content-Type", "application/x-www-form-urlencoded")
                connection.header("Accept", "*/*")
                connection.header("Referer", "https://www.instagram.com/")
                connection.header("Cookie", userInfo.getInfo(InfoType.COOKIES))
                connection.header("authority",  "i.instagram.com/")
                connection.header("Connection", "keep-alive")
                // Without this Jsoup rejects responses whose content type is not HTML or XML, such
                // as JSON.
                connection.ignoreContentType(true)

                // text() gives the parsed page's text, which for a JSON body is the JSON itself;
                // JSONObject throws if it is not valid.
                val response = connection.get().text()

                val json = JSONObject(response)
                val graphql = json.getJSONObject("graphql")
                val shortcode_media = graphql.getJSONObject("shortcode_media")

                // A post with a video yields video_url, otherwise display_url; a missing graphql
                // or shortcode_media key throws into the catch.
                media = if (shortcode_media.has("video_url")) {
                    val videoUrl = shortcode_media.getString("video_url")
                    videoUrl.toString()
                } else {
                    val display_url = shortcode_media.getString("display_url")
                    display_url.toString()
                }
            } catch (e: Exception) {
                Crashlytics.logException(Exception("Url: $url, Exception: $e"))
            }

            media
        }
    }

    /**
     * URL throws MalformedURLException for text without a protocol, such as "instagram.com/p/ABC",
     * which getMedia catches like any other failure.
     */
    private fun isInstagramUrl(fetchUrl: String): Boolean {
        val parsed = URL(fetchUrl)
        val protocol = parsed.protocol ?: return false
        if (!protocol.equals("https", ignoreCase = true) && !protocol.equals("http", ignoreCase = true))
            return false
        val host = parsed.host ?: return false
        return host.equals("instagram.com", ignoreCase = true) ||
                host.endsWith(".instagram.com", ignoreCase = true)
    }
}
