/*
 * Callback for reporting whether an ad finished loading or failed.
 */
package com.brarelix.saveit.utils.ui.ads

interface AdsListener {
    fun onAdLoaded()
    fun onAdLoadFailed()
}
