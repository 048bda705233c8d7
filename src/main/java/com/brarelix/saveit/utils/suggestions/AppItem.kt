/*
 * Mutable holder for one suggested app's name, text, icon, colour and link.
 */
package com.brarelix.saveit.utils.suggestions

data class AppItem(
    var appName: String,
    var appDescription: String,
    var drawable: Int,
    var color: Int,
    var playUrl: String
)
