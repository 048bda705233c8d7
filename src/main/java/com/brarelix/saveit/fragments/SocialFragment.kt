/*
 * Shows a grid of social-platform tiles and runs the download flow for the chosen platform, with
 * an optional interstitial ad and analytics events. The adapter callback passes a tile id; the
 * Instagram, TikTok and Twitter tiles hand a URL and type to downloadVideo, which shows a loading
 * dialog, saves the media, then either finishes at once or shows the interstitial. When the ad is
 * shown, its close listener finishes the download instead, reading the type from globalType and
 * dismissing the shared dialog field. Remote Config and the billing state decide whether an ad
 * exists, and showThemedSnackbar reports every outcome. After an Instagram download, a
 * one-time-per-choice cross-promotion dialog may follow.
 */
package com.brarelix.saveit.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.anjlab.android.iab.v3.BillingProcessor
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.activities.socials.FacebookActivity
import com.brarelix.saveit.adapter.SocialAdapter
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getAdRequest
import com.brarelix.saveit.utils.extensions.getLoadingDialog
import com.brarelix.saveit.utils.extensions.getTabIconColor
import com.brarelix.saveit.utils.extensions.isNetworkConnected
import com.brarelix.saveit.utils.extensions.isRatingClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.isThemeDark
import com.brarelix.saveit.utils.extensions.ratingsClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.scrappers.InstaScrapper
import com.brarelix.saveit.utils.scrappers.TikTokScrapper
import com.brarelix.saveit.utils.scrappers.TwitterScrapper
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SocialFragment : Fragment(R.layout.fragment_social) {

    /**
     * Stays null when interstitials are disabled or "rads" is purchased; downloadVideo checks for
     * null before using it.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Holds the loading dialog of the most recent download, so the ad-close listener can dismiss
     * it after the ad is closed.
     */
    private var dialog: AlertDialog? = null
    private lateinit var remoteConfig: FirebaseRemoteConfig

    private lateinit var billingProcessor: BillingProcessor
    /**
     * Passes a download's type from downloadVideo to the ad-close listener, which has no other
     * access to it.
     */
    private var globalType: String = ""

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        remoteConfig = Firebase.remoteConfig
        val configSettings = remoteConfigSettings {
            minimumFetchIntervalInSeconds = 3600
        }
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config)

        billingProcessor = BillingProcessor(requireContext(), null, null)
        // Fetch is asynchronous, so this listener can only turn ads off after the fact by nulling
        // the ad; it never creates one.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(requireActivity()) {
                if (!remoteConfig.getBoolean("is_socials_interstitial_enabled")) {
                    interstitialAd = null
                }
            }

        // Reads the value active right now, which is the previously activated one or the XML
        // default, not the result of the fetch started above.
        if (remoteConfig.getBoolean("is_socials_interstitial_enabled")) {
            if (!billingProcessor.isPurchased("rads")) {
                interstitialAd = InterstitialAd(requireContext())
                interstitialAd!!.adUnitId = requireContext().getString(R.string.socials_interstitial)
                interstitialAd!!.adListener = object : AdListener() {
                    // Completes the download flow that downloadVideo deferred when it showed the
                    // ad, then loads the next ad so a later download can show one.
                    override fun onAdClosed() {
                        logDownloadSuccessfulEvent(globalType)
                        dialog?.dismiss()
                        showThemedSnackbar("Downloade Complete", true)
                        interstitialAd!!.loadAd(getAdRequest())
                    }
                }
                interstitialAd!!.loadAd(getAdRequest())
            }
        }

        // Tile ids 1 to 4 need the network and stop with the default "No Internet detected"
        // snackbar when offline; id 5 only opens a browser.
        val adapter = SocialAdapter(this) {
            when (it) {
                1 -> {
                    val context = requireContext()
                    if (!context.isNetworkConnected()) {
                        showThemedSnackbar(); return@SocialAdapter
                    }
                    logSocialsFirebaseEvent("facebook")
                    startActivity(Intent(context, FacebookActivity::class.java))
                    // Must follow startActivity to replace the launch animation of the new
                    // activity.
                    requireActivity().overridePendingTransition(
                        R.anim.slide_right_enter,
                        R.anim.slide_left_enter
                    )
                }
                2 -> {
                    val context = requireContext()
                    if (!context.isNetworkConnected()) {
                        showThemedSnackbar(); return@SocialAdapter }

                    logSocialsFirebaseEvent("instagram")
                    // An empty URL is how the Instagram scraper signals failure, so it gets an
                    // explanatory dialog instead of a download.
                    InstaScrapper(this).handleInsta { url, type ->
                        if (url.isEmpty()) {
                            MaterialAlertDialogBuilder(requireContext())
                                .setMessage("There was an unexpected error while retrieving the media from the Instagram Post.\nIf you see this frequently, please check if you have logged in to Instagram.\nIf you already have then try re-logging in.\n\nIf the problem still persists, please shoot us a mail from Settings > Feedback along with the Instagram Post Link so we can have a check against it.\n\nThanks & Stay Safe. :)")
                                .setPositiveButton("Okay", null)
                                .create().showTinted()
                        } else {
                            downloadVideo(url, type)
                        }
                    }
                }
                3 -> {
                    val context = requireContext()
                    if (!context.isNetworkConnected()) {
                        showThemedSnackbar(); return@SocialAdapter }

                    logSocialsFirebaseEvent("tiktok")

                    TikTokScrapper(this).handleTikTok { url, type ->
                        downloadVideo(url, type)
                    }
                }
                4 -> {
                    val context = requireContext()

                    if (!context.isNetworkConnected()) {
                        showThemedSnackbar(); return@SocialAdapter }

                    logSocialsFirebaseEvent("twitter")

                    TwitterScrapper(this).handleTwitter { url, type ->
                        downloadVideo(url, type)
                    }
                }
                5 -> {
                    // startActivity throws when no app handles the VIEW intent; the event is
                    // logged only when the launch succeeds.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(
                                    "https://www.gamezop.com/?id=YOUR_GAMEZOP_ID"
                                )
                            )
                        )
                        HelperMethods.logGamezopIconEvent(requireContext())
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "No Browser found", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
        val layoutManager = GridLayoutManager(requireContext(), 2)
        // With 2 spans, position 0 takes both and fills a row alone; later items take one each, so
        // positions 1 and 2 share the next row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (position == 0) 2 else 1
        }

        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
            this.adapter = adapter
        }
    }

    /**
     * Logs under "socials_download" with a value built from the type, e.g. "tiktok" gives
     * "tiktok_download_successful".
     */
    private fun logDownloadSuccessfulEvent(type: String) {
        val bundle = Bundle()
        bundle.putString("event_social_download", "${type}_download_successful")
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent(
                "socials_download", bundle
            )
    }

    /**
     * Runs on the main thread in the view's lifecycle scope, so destroying the view cancels the
     * whole download flow, including the delayed promo.
     */
    private fun downloadVideo(link: String, type: String): Job =
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            dialog = getLoadingDialog(requireContext(), "Downloading...")
            dialog!!.show()
            try {
                val methods = HelperMethods(requireContext())
                methods.saveVideo(link, type)
                // The extra 3 s keeps the loading dialog up before the result or the ad appears.
                delay(3000L)

                if (remoteConfig.getBoolean("is_socials_interstitial_enabled")) {
                    // Showing the ad leaves the dialog open and skips the success event here; both
                    // happen in onAdClosed using globalType.
                    if (interstitialAd != null && interstitialAd!!.isLoaded) {
                        globalType = type
                        interstitialAd!!.show()
                    } else {
                        logDownloadSuccessfulEvent(type)
                        showThemedSnackbar("Downloade Complete", true)
                        dialog!!.dismiss()
                    }
                } else {
                    logDownloadSuccessfulEvent(type)
                    showThemedSnackbar("Downloade Complete", true)
                    dialog!!.dismiss()
                }
            } catch (e: Exception) {
                // Cancellation is checked after the trace is printed, so a cancelled download
                // still prints its stack.
                e.printStackTrace()
                // A download cancelled with the view is no error; the coroutine stops here.
                if (e is CancellationException) { dialog!!.dismiss(); throw e }
                showThemedSnackbar("Error Downloading...")
                dialog!!.dismiss()
            }

            // Cross-promotion, shown after every Instagram download attempt until dismissed for good.
            if (type == "instagram") {
                // The "isShown" flag is set only by a successful Play Store launch or "Don't Show
                // Again"; Cancel leaves it false, so the dialog returns after the next Instagram
                // download.
                val sharedPreferences = requireActivity().getSharedPreferences(
                    "insta_cross_promo",
                    Context.MODE_PRIVATE
                )
                val isShown = sharedPreferences.getBoolean("isShown", false)
                if (!isShown) {
                    // The dialog appears 1.5 s after the download result, unless the view is
                    // destroyed meanwhile, which cancels this coroutine.
                    launch {
                        delay(1500L)
                        val dialog = MaterialAlertDialogBuilder(requireContext())
                            .setTitle("Instagram Stories")
                            .setMessage(
                                "Hey,\n" +
                                        "Do you wanna save Instagram stories & HD DPs too?\n" +
                                        "InSaver App supports all private and public account Story / DP downloads & the best part is, they won't know that you checked or even downloaded their stories."
                            )

                            .setPositiveButton("\t\tGet App") { di: DialogInterface, _: Int ->
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.example.instadp")
                                        )
                                    )
                                    // Set only after startActivity returns, so a missing Play
                                    // Store leaves the promo eligible to show again.
                                    sharedPreferences.edit().putBoolean("isShown", true)
                                        .apply()
                                    logInsaverCrossPromoEvent("user_navigates_to_gplay")
                                } catch (e: Exception) {
                                    showThemedSnackbar("Unable to open Google Play")
                                    logInsaverCrossPromoEvent("gplay_not_found")
                                }
                                di.dismiss()
                            }
                            .setNegativeButton("\t\tCancel") { di: DialogInterface, _: Int ->
                                logInsaverCrossPromoEvent("user_canceled_the_dialog")
                                di.dismiss()
                            }
                            .setNeutralButton("\t\tDon't Show Again") { di: DialogInterface, _: Int ->
                                sharedPreferences.edit().putBoolean("isShown", true)
                                    .apply()
                                logInsaverCrossPromoEvent("user_permanently_canceled_the_dialog")
                                di.dismiss()
                            }.create()

                        dialog.showTinted()
                    }
                }
            }
        }

    /**
     * The hosting activity must be MainActivity, or the cast throws; it also needs the
     * coordinatorLayout and adHolder views.
     */
    fun showThemedSnackbar(
        msg: String = "No Internet detected",
        showRate: Boolean = false
    ) {
        val activity = requireActivity() as MainActivity
        val snackbar = Snackbar
            .make(activity.findViewById(R.id.coordinatorLayout), msg, Snackbar.LENGTH_SHORT)
        // Anchoring lifts the snackbar above the ad container instead of overlapping it when an ad
        // is visible.
        if (activity.findViewById<AdContainerView>(R.id.adHolder).isAdVisible()) {
            snackbar.anchorView = activity.findViewById(R.id.adHolder)
        }

        if (requireContext().isThemeDark()) {
            snackbar.setTextColor(requireContext().getTabIconColor())
            snackbar.setBackgroundTint(requireActivity().getAccentColor())
        }

        // The rate action is offered only on success snackbars and disappears for good once the
        // user has tapped it.
        if (showRate) {
            // Don't show if Ratings are clicked.
            if (!requireContext().isRatingClickedOnSnackbar()) {
                snackbar.setActionTextColor(
                    if (requireContext().isThemeDark()) Color.WHITE else {
                        getAccentColor()
                    }
                )
                snackbar.setAction("Rate App") {
                    // Marks the click before leaving the app, so later snackbars skip the action
                    // even if the Play Store launch fails.
                    requireContext().ratingsClickedOnSnackbar()

                    val context = requireContext()
                    val packageName = context.packageName
                    snackbar.dismiss()
                    // The 500 ms delay lets the snackbar dismiss before the Play Store opens; the
                    // Handler is created on the main thread that runs this click.
                    Handler().postDelayed({
                        try {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")
                                )
                            )
                        } catch (anfe: ActivityNotFoundException) {
                            Toast
                                .makeText(
                                    requireContext(),
                                    "PlayStore not Installed or is Disabled!",
                                    Toast.LENGTH_SHORT
                                )
                                .show()
                        }
                    }, 500L)
                    logRateFirebaseEvent()
                }
            }
        }
        snackbar.show()
    }

    /**
     * Logs "insaver_cross_promo" with the dialog outcome under "event_type".
     */
    private fun logInsaverCrossPromoEvent(type: String) {
        val bundle = Bundle()
        bundle.putString("event_type", type)
        FirebaseAnalytics.getInstance(requireContext())
            .logEvent(
                "insaver_cross_promo",
                bundle
            )
    }

    /**
     * Logs a "ratings" event tagged with this screen as its source.
     */
    private fun logRateFirebaseEvent() {
        val bundle = Bundle()
        bundle.putString("event_type", "rate_app")
        bundle.putString("from_where", "SocialFragment")
        FirebaseAnalytics.getInstance(requireContext()).logEvent("ratings", bundle)
    }

    /**
     * Logs the opened platform as "social_" plus the name, e.g. "social_twitter".
     */
    private fun logSocialsFirebaseEvent(log: String) {
        val bundle = Bundle()
        bundle.putString("event_social", "social_$log")
        FirebaseAnalytics.getInstance(requireContext()).logEvent("socials", bundle)
    }
}
