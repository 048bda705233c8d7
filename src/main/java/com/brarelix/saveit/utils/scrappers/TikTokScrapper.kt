package com.brarelix.saveit.utils.scrappers

import androidx.fragment.app.Fragment

/**
 * The Social tab's TikTok entry: the tree holds no TikTok lookup, so no (media URL, "tiktok")
 * pair is ever handed to the listener.
 */
class TikTokScrapper(private val fragment: Fragment) {
    fun handleTikTok(listener: (String, String) -> Unit) {}
}
