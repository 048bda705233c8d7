/*
 * Holds a pair of video link strings, a normal one and a premium one.
 */
package com.brarelix.saveit.utils.scrappers.modal

data class TikTokModal(
    val normalVideo: String,
    val premiumVideo: String
)
