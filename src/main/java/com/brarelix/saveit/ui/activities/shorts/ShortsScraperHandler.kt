/*
 * The feed lives in a process-wide StateFlow, so the loader and the player share one copy, and
 * each replaced list reaches every collector.
 */
package com.brarelix.saveit.ui.activities.shorts

import kotlinx.coroutines.flow.MutableStateFlow

/** One short video of the feed: the URL of its file. */
class ShortsFile(val url: String)

/** The shorts feed as it has been loaded, page by page; the player screen pages through it. */
object ShortsScraperHandler {
    val shortsFileList = MutableStateFlow<List<List<ShortsFile>>>(emptyList())
}
