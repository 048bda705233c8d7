/*
 * Gets a downloadable media link for a tweet and hands it to a listener supplied by the caller.
 * The entry method either offers the clipboard text when it contains the tweet domain or opens an
 * input dialog. Both paths end in commonTask, which shows a loading dialog in the fragment's view
 * lifecycle scope and runs getTweetMedia off the main thread. getTweetMedia asks four downloader
 * sites in turn, scraping each returned HTML page with Jsoup, and the first non-empty link wins.
 * An empty result produces a toast instead of a listener call.
 */
package com.brarelix.saveit.utils.scrappers

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.brarelix.saveit.R
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.readFromClipboard
import com.brarelix.saveit.utils.extensions.showTinted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Holds only the fragment, and context is read from it on each use. Calls therefore need the
 * fragment attached, or requireContext throws.
 */
class TwitterScrapper(private val fragment: Fragment) {
    private val context get() = fragment.requireContext()

    /**
     * The listener receives the media link and the fixed source tag passed in commonTask. The
     * match is a plain substring test, so any clipboard text containing the domain is offered as
     * it is, without trimming or further checks.
     */
    fun handleTwitter(listener: (String, String) -> Unit) {
        val data = context.readFromClipboard()
        if (data.contains("twitter.com")) {
            MaterialAlertDialogBuilder(context)
                .setMessage("You have a Tweet's link copied,\nUse the same to download the video/gif?")
                .setPositiveButton("Download") { dialog, _ ->
                    dialog.dismiss()
                    commonTask(data, listener)
                }
                .setNegativeButton("Paste Link") { dialog, _ ->
                    dialog.dismiss()
                    inflateTwitter(listener)
                }
                .create()
                .showTinted()
        } else inflateTwitter(listener)
    }

    private fun inflateTwitter(listener: (String, String) -> Unit) {
        val dialogView = View.inflate(context, R.layout.dialog_socials_input, null)
        val placeholder = dialogView.findViewById<TextView>(R.id.placeholder)
        val inputLayout = dialogView.findViewById<TextInputLayout>(R.id.inputLayout)
        inputLayout.hint = "Tweet Link"
        placeholder.text = "Open any Tweet\nCopy Tweet Link &\nPaste it here"

        val alert = MaterialAlertDialogBuilder(context).setView(dialogView)
            .setPositiveButton("Download", null).create()

        alert.showTinted()
        // Set on the shown button, so that an empty link keeps the dialog open with its error.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            if (inputLayout.editText!!.text.isNotEmpty()) {
                alert.dismiss()
                commonTask(inputLayout.editText!!.text.toString(), listener)
            } else inputLayout.error = "No link found"
        }
        // Any IME action on the field behaves like tapping Download, so the same empty check
        // applies. Returning true consumes the action.
        inputLayout.editText?.setOnEditorActionListener { _, _, _ ->
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            true
        }
    }

    /**
     * This must run while the fragment has a view, because viewLifecycleOwner throws otherwise.
     * The network work runs on the IO dispatcher inside getTweetMedia. The coroutine resumes here
     * on Main, so dismissing the dialog, calling the listener and showing the toast stay on the UI
     * thread.
     */
    private fun commonTask(url: String, listener: (String, String) -> Unit): Job =
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val dialog = context.getLoadingDialog("Checking the video...")
            dialog.show()
            // A destroyed view cancels this job before the dismiss below, so it closes the dialog.
            fragment.viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) dialog.dismiss() })
            val result = getTweetMedia(url)
            dialog.dismiss()
            // An empty result means every method found nothing or failed.
            if (result.isNotEmpty()) listener(result, "twitter")
            else Toast.makeText(context, "No Video Found", Toast.LENGTH_SHORT).show()
        }

    /** Tweet video Finder Main function. */
    private suspend fun getTweetMedia(url: String): String = withContext(Dispatchers.IO) {
        // A method that throws counts as finding nothing, so the next one is tried; an exception
        // from the last is caught here and becomes an empty string.
        try {
            // We have 4 different methods to try on
            // If first method succeeds, ignore other 3 and return the result.
            val methodOneResult = runCatching { methodOne(url) }.getOrDefault("")
            // The nested ifs give a strict order: each method runs only when all earlier ones
            // returned empty. For example, if the first throws and the second returns a link, the
            // third and fourth never run.
            if (methodOneResult.isNotEmpty()) return@withContext methodOneResult
            else {
                val methodTwoResult = runCatching { methodTwo(url) }.getOrDefault("")
                if (methodTwoResult.isNotEmpty()) return@withContext methodTwoResult
                else {
                    val methodThreeResult = runCatching { methodThree(url) }.getOrDefault("")
                    if (methodThreeResult.isNotEmpty()) return@withContext methodThreeResult
                }
            }
            // Unlike the others, this call is not wrapped in runCatching, so its exception reaches
            // the catch below.
            methodFour(url)
        } catch (e: Exception) {
            ""
        }
    }

    /** Finds Tweet Gif/Video from http://twittervideodownloader.com/ */
    private suspend fun methodOne(url: String): String = withContext(Dispatchers.IO) {
        // The GET must come first, because its cookies and form token are sent back with the POST.
        val modal = getTokenAndCookies()
        // The base address comes from a system property with a fallback. The Host, Origin and
        // Referer headers below stay the same whatever the property is set to.
        val connection = Jsoup.connect(System.getProperty("twitter.downloader.url", "http://twittervideodownloader.com") + "/download")
        connection.header("Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.9")
        connection.header("Accept-Encoding", "gzip, deflate")
        connection.header("Accept-Language", "zh-CN,zh;q=0.9")
        connection.header("Cache-Control", "max-age=0")
        connection.header("Connection", "keep-alive")
        connection.header("Content-Type", "application/x-www-form-urlencoded")
        connection.header("Host", "twittervideodownloader.com")
        connection.header("Origin", "http://twittervideodownloader.com")
        connection.header("Referer", "http://twittervideodownloader.com/")
        connection.header("Upgrade-Insecure-Requests", "1")
        connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36")
        connection.cookies(modal.cookies)
        connection.data("csrfmiddlewaretoken", modal.token)
        connection.data("tweet", url)
        // post() sends the data fields as a form body and parses the reply as HTML.
        val document: Document = connection.post()
        // Indexing [0] throws when no button matches; getTweetMedia then tries the next method.
        val elm: Element = document.body().getElementsByClass("expanded button small float-right")[0]
        val link = elm.attr("href")
        link ?: ""
    }

    /**
     * Fetches the start page once and takes the cookies from the raw response before parsing it.
     */
    private suspend fun getTokenAndCookies(): JSoupModal = withContext(Dispatchers.IO) {
        val connection = Jsoup.connect(System.getProperty("twitter.downloader.url", "http://twittervideodownloader.com") + "/")
        connection.method(Connection.Method.GET)
        val response = connection.execute()
        val cookies = response.cookies()
        val document = response.parse()

        // Elements.attr gives the value of the first matching input, or an empty string when none
        // exists. The token can therefore be empty without any exception being thrown.
        val token = document.body().select("input[name=csrfmiddlewaretoken]").attr("value").toString()

        JSoupModal(cookies, token)
    }

    /**
     * Carries the session cookies and form token from the GET into the POST in methodOne.
     */
    data class JSoupModal(
        val cookies: Map<String, String>,
        val token: String
    )

    /** Finds Tweet Video from https://www.savetweetvid.com/. */
    private suspend fun methodTwo(url: String): String = withContext(Dispatchers.IO) {
        val document = Jsoup.connect("https://www.savetweetvid.com/downloader")
            .data("url", url)
            .post()
        /**
         * Takes the first download button inside the first table body. A missing table or button
         * throws, and getTweetMedia treats that as no result.
         */
        val hdVideo = document.body().select("tbody")[0].getElementsByClass(
            "btn btn-download")[0]
        /**
         * A button without href yields an empty string, so the next method is tried.
         */
        val link = if (hdVideo.hasAttr("href")) hdVideo.attr("href") else ""
        link
    }

    /** Finds Tweet Video from https://www.getfvid.com/. */
    private suspend fun methodThree(url: String): String = withContext(Dispatchers.IO) {
        val document = Jsoup.connect("https://www.getfvid.com/twitter")
            .data("url", url)
            .post()
        // The link is the first child of the first downloadLink element. Missing elements throw,
        // which sends getTweetMedia on to the last method.
        val download = document.body().getElementsByClass("downloadLink")[0].child(0)
        val link = if (download.hasAttr("href")) download.attr("href") else ""
        link
    }

    /** Finds Tweet Video from https://twsaver.com. */
    private suspend fun methodFour(url: String): String = withContext(Dispatchers.IO) {
        val document = Jsoup.connect("https://twsaver.com/twitter.php")
            .data("link", url).post()

        val elementList = document.body().getElementsByClass("btn btn-default btn-blue")
        var link = ""
        // The loop keeps overwriting link, so the last High Quality button with an href wins. For
        // example, buttons [SD href=a, High Quality href=b] give b.
        elementList.forEach { elm ->
            val text = elm.text()
            if (text.contains("High Quality") && elm.hasAttr("href")) link = elm.attr("href")
        }

        // Falls back to the first button's href when no High Quality link was found. With no
        // buttons at all, indexing throws, and getTweetMedia turns that into an empty string.
        if (link.isEmpty() && elementList[0].hasAttr("href")) link = elementList[0].attr("href")
        link
    }
}
