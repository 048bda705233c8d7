/*
 * Builds a WebView with JavaScript, DOM storage, overview mode and wide viewport turned on. On API
 * 21 and above it uses WebViewCompat. Below that it uses a plain WebView and, if asked, attaches a
 * lifecycle observer that drives the deprecated CookieSyncManager. The observer creates the sync
 * manager on create, starts syncing on resume and stops it on destroy.
 */
package com.brarelix.saveit.utils.ui.webview

import android.os.Build
import android.webkit.CookieSyncManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class WebConfigCompat {
    companion object {
        fun getAppropriateWebView(context: AppCompatActivity, addListener: Boolean): WebView {
            val webView: WebView = if (Build.VERSION.SDK_INT >= 21)
                WebViewCompat(context)
            else {
                // The cookie observer is added only below API 21, and only when addListener is
                // true.
                if (addListener) context.lifecycle.addObserver(InternalObserverForCookies(context))
                WebView(context)
            }

            val mWebSettings = webView.settings
            mWebSettings.javaScriptEnabled = true
            mWebSettings.domStorageEnabled = true
            mWebSettings.loadWithOverviewMode = true
            mWebSettings.useWideViewPort = true
            return webView
        }
    }

    class InternalObserverForCookies(private val context: AppCompatActivity) :
        LifecycleObserver {
        @Suppress("DEPRECATION")
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun addCookies() {
            // The other two callbacks call getInstance, so this instance has to exist first;
            // ON_CREATE is dispatched before ON_RESUME and ON_DESTROY.
            CookieSyncManager.createInstance(context)
        }

        @Suppress("DEPRECATION")
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun connectCookies() {
            CookieSyncManager.getInstance().startSync()
        }

        @Suppress("DEPRECATION")
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun disconnectCookies() {
            CookieSyncManager.getInstance().stopSync()
        }
    }
}
