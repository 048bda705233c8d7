/*
 * Hosts a WebView on the mobile site and watches its navigations. Page start and end toggle a
 * progress spinner. Each URL goes to handleVideo, which either lets it load or stops it and asks
 * Play or Download. Download runs HelperMethods.saveVideo in a lifecycle coroutine behind a
 * loading dialog and reports through showSnackbar; Play hands the URL to OnlineVideoPlayer. The
 * banner is inserted only for users without the rads purchase.
 */
package com.brarelix.saveit.activities.socials

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.BaseActivity
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.ui.CircularProgressBar
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import com.brarelix.saveit.utils.ui.webview.WebConfigCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Facebook's mobile site, where the user logs in and scrolls the feed; a tapped video is offered
 * to Play (OnlineVideoPlayer) or Download (StorySaver/Facebook).
 */
class FacebookActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)

        // Users who bought the rads product get no banner, and the holder stays empty.
        if (!BillingProcessor(this, null, null).isPurchased("rads"))
            findViewById<AdContainerView>(R.id.adHolder).insertAdView()

        // The WebView is built in code and added to the container, so the layout holds only an
        // empty frame.
        val webView = WebConfigCompat.getAppropriateWebView(this, true)
        findViewById<FrameLayout>(R.id.webContainer).addView(webView)

        // Set before loadUrl, so the first page load already drives the spinner.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // A failed resource of any kind, not just the main page, hides the spinner.
                findViewById<CircularProgressBar>(R.id.progress).visibility = View.GONE
            }

            // Both overloads go through handleVideo. The request form is used by newer WebViews
            // and the url form by older ones. Returning true cancels the navigation.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A null request gives the string "null". Its path neither contains video_redirect
                // nor ends in .mp4, so it loads as a normal link.
                return handleVideo(request?.url.toString())
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleVideo(url ?: "")
            }
        }

        // -Dfacebook.url (runs) points the site at this machine instead.
        webView.loadUrl(System.getProperty("facebook.url", "https://m.facebook.com/"))
    }

    /**
     * A link whose target is a video file (the mobile site's video_redirect/?src= link, or a direct
     * .mp4) is not loaded: the user chooses Play or Download. Any other link loads as usual.
     */
    private fun handleVideo(url: String): Boolean {
        val uri = Uri.parse(url)
        val path = uri.path.orEmpty()
        // For example, …/video_redirect/?src=X yields X and …/clip.mp4 yields the whole URL. A
        // redirect without src yields null and loads as usual.
        val videoUrl = if (path.contains("video_redirect")) uri.getQueryParameter("src")
        else if (path.endsWith(".mp4")) url
        else null
        if (videoUrl.isNullOrEmpty()) return false

        MaterialAlertDialogBuilder(this)
            .setMessage("Play or Download this Video?")
            .setPositiveButton("Download") { _, _ -> downloadVideo(videoUrl) }
            .setNegativeButton("Play") { _, _ ->
                startActivity(Intent(this, OnlineVideoPlayer::class.java).putExtra("url", videoUrl))
            }
            .create().showTinted()
        return true
    }

    /**
     * The dialog is dismissed after both success and a caught Exception.
     */
    private fun downloadVideo(url: String) = lifecycleScope.launch(Dispatchers.Main) {
        val dialog = getLoadingDialog("Downloading...")
        dialog.show()
        try {
            HelperMethods(this@FacebookActivity).saveVideo(url, "fb")
            showSnackbar("Downloade Complete")
        } catch (e: Exception) {
            e.printStackTrace()
            showSnackbar("Error Downloading...")
        }
        dialog.dismiss()
    }

    private fun showSnackbar(msg: String) {
        val snackbar = Snackbar.make(findViewById(R.id.webContainer), msg, Snackbar.LENGTH_SHORT)
        // While the banner shows, the snackbar sits above it instead of covering it.
        if (findViewById<AdContainerView>(R.id.adHolder).isAdVisible())
            snackbar.anchorView = findViewById(R.id.adHolder)
        if (isThemeDark()) {
            snackbar.setTextColor(getTabIconColor())
            snackbar.setBackgroundTint(getAccentColor())
        }
        snackbar.show()
    }
}
