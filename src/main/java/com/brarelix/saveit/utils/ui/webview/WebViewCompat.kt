/*
 * A WebView built on a context made from an empty Configuration. It is focusable in touch mode and
 * always claims to be a text editor.
 */
package com.brarelix.saveit.utils.ui.webview

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.webkit.WebView

open class WebViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleResId: Int = 0
) : WebView(
    context.createConfigurationContext(Configuration()), attrs, defStyle,
    defStyleResId
) {

    init {
        init()
    }

    private fun init() {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Returning true makes the input method treat this view as a text editor.
     */
    public override fun onCheckIsTextEditor(): Boolean {
        return true
    }
}
