/*
 * Shows one sticker pack (its name, badges, counts, tray image and a three-column grid of
 * stickers), saves the pack's files to app storage, then asks another app to add the pack.
 * onCreate reads the pack from the Intent extras or from the shared pendingStickerPack, builds the
 * views through bindViews and wires the add button to requestStickerDownload. That method picks a
 * route from connectivity, ad-removal state and the premium flag; the ad and ad-free routes all
 * end in startDownload. startDownload runs saveStickers off the main thread and, on success,
 * launches the enable-pack intent through activityResultLauncher. Progress goes to the lazily
 * built view model, and addSticker fills localStickerPack with the saved file URIs.
 */
package com.brarelix.saveit.ui.activities.stickles

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.main.BaseActivity
import com.brarelix.saveit.utils.extensions.capitalize
import com.brarelix.saveit.utils.extensions.decodeBase64
import com.brarelix.saveit.utils.extensions.formatCount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdPlacementTracker
import unnamed.AdProvider
import unnamed.AnalyticsEvent
import unnamed.AnalyticsHolder
import unnamed.BillingProduct
import unnamed.BuildInfo
import unnamed.InterstitialAdManager
import unnamed.Logger
import unnamed.QStickerPack
import unnamed.SaveItStickerPack
import unnamed.StickerContentProvider
import unnamed.StickerDetailAdapter
import unnamed.StickerDetailViewModel
import unnamed.StickerInfoActivityBinding
import unnamed.applyStyle
import unnamed.billingManager
import unnamed.connectedToInternet
import unnamed.launchOnLifecycle
import unnamed.loadWebPStickerImage
import unnamed.showSafely
import unnamed.stickerDownloader
import java.io.File
import java.io.FileOutputStream

/**
 * A [BaseActivity] which displays a particular Sticker Collection
 * This Activity takes care of Downloading and other events
 */
class StickerDetailActivity : BaseActivity() {

    /**
     * Both lateinit packs are assigned in onCreate from the same selected pack; saveStickers and
     * addSticker read and mutate them later on a background thread.
     */
    lateinit var stickerPack: QStickerPack
    lateinit var localStickerPack: SaveItStickerPack
    lateinit var activityBinding: StickerInfoActivityBinding
    var adRemovalChecked = false
    /**
     * Holds the most recent download coroutine so startDownload can refuse to start a second run
     * while this one is still active.
     */
    private var downloadJob: Job? = null

    /**
     * The view model is built on first access, so the init-block lambdas and startDownload all
     * share one instance.
     */
    val viewModelDelegate = lazy { StickerDetailViewModel(this) }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches CREATED.
     */
    val activityResultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback { activityResult ->
                if (activityResult.resultCode == RESULT_OK) {
                    // Only RESULT_OK gets feedback; a cancelled or failed add closes the screen it
                    // opened without any message.
                    makeSnackbar("Sticker pack added to WhatsApp")
                }
            })

    init {
        // Progress collection starts at CREATED, and refresh runs at RESUMED; both reach the view
        // model through the lazy delegate.
        launchOnLifecycle(Lifecycle.State.CREATED) {
            viewModelDelegate.value.collectProgress()
        }
        launchOnLifecycle(Lifecycle.State.RESUMED) {
            viewModelDelegate.value.refresh()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Do not allow the Screen to be Recorded
        if (BuildInfo.preP())
            // The secure flag is set only when BuildInfo.preP() returns true; otherwise the window
            // is left unchanged.
            window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)

        // Inflated without a parent so that bindViews can treat the returned view itself as the
        // root layout.
        val view = layoutInflater.inflate(R.layout.activity_sticker_details, null, false)
        val binding = bindViews(view)
        activityBinding = binding
        setContentView(view)

        // Getting the Selected QStickerPack Object
        var selectedStickerPack = intent.extras?.let {
            // API 33 and later use the typed lookup. Older versions use a safe cast, so an extra
            // of another type yields null and falls through to pendingStickerPack.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getSerializable("stickerPack", QStickerPack::class.java)
            else @Suppress("DEPRECATION") it.getSerializable("stickerPack") as? QStickerPack
        }

        // Falling back to pendingStickerPack when the Intent extras don't carry it
        selectedStickerPack = selectedStickerPack ?: pendingStickerPack!!

        stickerPack = selectedStickerPack
        localStickerPack = SaveItStickerPack(selectedStickerPack.identifier,
            selectedStickerPack.name, selectedStickerPack.isAnimated)

        setSupportActionBar(binding.toolbar)
        // setSupportActionBar with the toolbar on the line above is what makes supportActionBar
        // non-null here.
        supportActionBar!!.run {
            title = ""
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        val adContainerView = binding.adContainerView
        // Hiding the container on failure also matters for makeSnackbar, which anchors above the
        // banner only while it is visible.
        adContainerView.loadAdView(getString(R.string.stickers_bottom_banner), onAdFailedToLoad = {
            adContainerView.isVisible = false
        })
        AdPlacementTracker.setPlacement(adContainerView, "sticker_info", false)

        binding.run {
            // Set the name
            packName.text = capitalize(stickerPack.name)

            // Set the indicators
            animatedStickerIndicator.isVisible = stickerPack.isAnimated
            // The premium flag shown here also decides, in requestStickerDownload, whether the
            // rewarded-ad dialog is offered.
            premiumStickerIndicator.isVisible = stickerPack.isPremium

            // View & Download Counts
            stickerViewCounts.text = stickerPack.viewCount.formatCount()
            stickerDownloadCounts.text = stickerPack.downloadCount.formatCount()
            // Tray Image
            trayImage.loadWebPStickerImage(false, stickerPack.trayImageUrl()) { }
        }

        // Display the stickers in the list
        val selectStickerAdapter = StickerDetailAdapter(this, stickerPack)
        // Three columns; StickerDetailAdapter supplies one cell per sticker of stickerPack.
        binding.stickerList.layoutManager = GridLayoutManager(this, 3)
        binding.stickerList.adapter = selectStickerAdapter

        // Setup Add to WhatsApp Button
        binding.addSticker.setOnClickListener {
            requestStickerDownload()
        }

        // Name and identifier are combined so packs with equal names stay distinct, e.g. "Cats
        // (cats01)".
        val packLabel = "${stickerPack.name} (${stickerPack.identifier})"
        if (AnalyticsHolder.analytics != null) {
            // The event is logged only when AnalyticsHolder.analytics has been set.
            BuildInfo.logEvent(AnalyticsEvent("stickers_checked", 0, "pack", packLabel))
        }
    }

    /** Looks up the views of the layout, failing when a required one is missing. */
    private fun bindViews(view: View): StickerInfoActivityBinding {
        // missingId always holds the ID being looked up, so when a lookup returns null and leaves
        // the labelled block, the exception names that first absent view.
        var missingId = R.id.adContainerView
        run bind@{
            val adContainerView = ViewBindings.findChildViewById<AdContainerView>(view, missingId) ?: return@bind
            missingId = R.id.addSticker
            val addSticker = ViewBindings.findChildViewById<MaterialButton>(view, missingId) ?: return@bind
            missingId = R.id.animatedStickerIndicator
            val animatedStickerIndicator = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind
            missingId = R.id.appBar
            // appBar and holder are only checked for presence; the binding keeps no reference to
            // them.
            ViewBindings.findChildViewById<AppBarLayout>(view, missingId) ?: return@bind
            missingId = R.id.holder
            ViewBindings.findChildViewById<LinearLayout>(view, missingId) ?: return@bind
            missingId = R.id.pack_name
            val packName = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind
            // The root is cast to RelativeLayout and passed in two positions of the binding
            // constructor.
            val rootLayout = view as RelativeLayout
            missingId = R.id.premiumStickerIndicator
            val premiumStickerIndicator = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind
            missingId = R.id.stickerDownloadCounts
            val stickerDownloadCounts = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind
            missingId = R.id.sticker_list
            val stickerList = ViewBindings.findChildViewById<RecyclerView>(view, missingId) ?: return@bind
            missingId = R.id.stickerViewCounts
            val stickerViewCounts = ViewBindings.findChildViewById<TextView>(view, missingId) ?: return@bind
            missingId = R.id.toolbar
            val toolbar = ViewBindings.findChildViewById<Toolbar>(view, missingId) ?: return@bind
            missingId = R.id.tray_image
            val trayImage = ViewBindings.findChildViewById<ImageView>(view, missingId) ?: return@bind
            // Reaching this line means every lookup succeeded, so the function returns here and
            // never reaches the throw below.
            return StickerInfoActivityBinding(rootLayout, adContainerView, addSticker, animatedStickerIndicator,
                packName, rootLayout, premiumStickerIndicator, stickerDownloadCounts, stickerList,
                stickerViewCounts, toolbar, trayImage)
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    private fun requestStickerDownload() {
        // Offline, the user sees a dialog and nothing is downloaded or shown as an ad.
        if (!connectedToInternet) {
            val dialogBuilder = MaterialAlertDialogBuilder(this, 0)
            dialogBuilder.setMessage("Internet connection seems to be disabled or very slow...\n\nPlease try again later.")
            dialogBuilder.setPositiveButton("Okay", null)
            dialogBuilder.showSafely(this)
            return
        }

        // Without ad removal, premium packs require the dialog below, while free packs may first
        // show a loaded interstitial.
        if (!isAdRemoved()) {
            // If the StickerPack is Premium Then :)
            if (stickerPack.isPremium) {
                val price = billingManager.getPrice(BillingProduct.REMOVE_ADS)
                // A known price is inserted into the message, e.g. "$1.99" gives "Remove Ads only
                // at $1.99 and get:". An unknown price yields "Remove Ads and get:".
                val priceText = if (price != null) "only at $price " else ""
                val dialogBuilder = MaterialAlertDialogBuilder(this, 0).setTitle("Premium Sticker \u2b50")
                dialogBuilder.setMessage("Watch a Video Ad to get this amazing sticker for free!\n\nRemove Ads " +
                        priceText +
                        "and get:\n* No Ads anywhere \u2713 \n* Premium Stickers \u2713\n* Ad-Free for Lifetime \u2713 \n")
                // The download starts only from the rewarded-ad callback; the Remove Ads button
                // starts a purchase and does not download.
                dialogBuilder.setPositiveButton("Watch Ad") { _, _ ->
                    AdProvider.showRewardedAd(this) {
                        startDownload(false)
                    }
                }
                dialogBuilder.setNegativeButton("Remove Ads") { _, _ ->
                    billingManager.purchase(this, BillingProduct.REMOVE_ADS)
                }
                dialogBuilder.setNeutralButton("Cancel", null)
                dialogBuilder.showSafely(this)
                return
            }

            val interstitialAd = InterstitialAdManager.instance
            // If the interstitial is loaded, the download starts only after its callback.
            // Otherwise the download starts at once with withAds set to true.
            if (interstitialAd.isLoaded()) {
                interstitialAd.show(this) {
                    startDownload(false)
                }
                return
            }
            startDownload(true)
            return
        }
        // If the user purchased the RemoveAds then just download the StickerPacks :)
        startDownload(false)
    }

    private fun startDownload(withAds: Boolean) {
        // A tap while a download is still running starts no second one over the same pack.
        if (downloadJob?.isActive == true) return
        // The coroutine runs on Dispatchers.IO because saveStickers does network and file I/O, and
        // it is tied to lifecycleScope.
        downloadJob = lifecycleScope.launch(Dispatchers.IO) {
            val viewModel = viewModelDelegate.value
            // The count comes from the pack's item list, so saveStickers loops over exactly one
            // download per listed sticker.
            val failed = saveStickers(stickerPack.identifier, stickerPack.stickers.items.size) { progress ->
                viewModel.postProgress(progress)
            }
            // Ask WhatsApp to add the pack once everything is saved
            if (!failed) {
                // The intent must be launched on the main thread, and only after saveStickers
                // reported no failure.
                withContext(Dispatchers.Main) {
                    val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK").apply {
                        putExtra(StickerContentProvider.EXTRA_STICKER_PACK_ID, stickerPack.identifier)
                        putExtra(StickerContentProvider.EXTRA_STICKER_PACK_AUTHORITY, StickerContentProvider.AUTHORITY)
                        putExtra(StickerContentProvider.EXTRA_STICKER_PACK_NAME, stickerPack.name)
                    }
                    try {
                        activityResultLauncher.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@StickerDetailActivity, R.string.error_adding_sticker_pack,
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Cleared whether or not the save succeeded, once this coroutine reaches its end.
            pendingStickerPack = null
        }
    }

    /**
     * Saves the tray image and the stickers of the pack into the app's files,
     * or collects the already saved ones, reporting the progress in percent.
     * Returns true if anything failed.
     */
    private suspend fun saveStickers(identifier: String, count: Int, onProgress: (Int) -> Unit): Boolean {
        var failed = false
        // stickerUris is mutated in place, so entries from an earlier run on the same pack would
        // still be present here.
        val stickerUris = localStickerPack.stickerUris
        if (stickerUris.isNotEmpty()) {
            // Emptied first, with the count that keys them, so a repeated call does not stack new
            // entries on top of the previous run's URIs.
            stickerUris.clear()
            localStickerPack.stickerCount = 0
        }

        // Files go to <filesDir>/stickers/<identifier>, e.g. filesDir/stickers/cats01/1.webp.
        val baseDir = filesDir?.absoluteFile
        if (baseDir != null && !baseDir.exists()) {
            baseDir.mkdirs()
        }
        val packDir = File(File(baseDir, "stickers"), identifier)

        // An already downloaded pack makes no network calls; the saved files are re-registered in
        // order.
        if (stickerPack.isDownloaded) {
            val files = packDir.listFiles()
                ?.sortedWith(compareBy<File>({ it.nameWithoutExtension.length }, { it.name }))
            files?.forEachIndexed { index, file ->
                if (file.extension.endsWith("webp")) {
                    addSticker(Uri.fromFile(file))
                } else if (file.extension.endsWith("png")) {
                    localStickerPack.trayImageUri = Uri.fromFile(file)
                }
                // The tray file counts toward the total: with 10 stickers and 1 tray, the last of
                // 11 files reports 11 * 100 / 12 = 91.
                onProgress((index + 1) * 100 / (files.size + 1))
            }
            return failed
        }

        if (!packDir.exists()) {
            packDir.mkdirs()
        }

        try {
            // A failed tray download only sets failed; the stickers are still attempted.
            val trayBytes = stickerDownloader.download(stickerPack.trayImageUrl())
            FileOutputStream(File(packDir, "tray_image.png")).use { it.write(trayBytes) }
            localStickerPack.trayImageUri = Uri.fromFile(File(packDir, "tray_image.png"))
        } catch (e: Exception) {
            Logger.log(e.message)
            failed = true
        }

        try {
            // The whole loop sits in one try, so the first failed sticker stops the rest, while
            // files already written stay and keep their URIs.
            for (index in 0 until count) {
                val fileName = "${index + 1}.webp"
                // Each item is decoded with decodeBase64 to get the address that the downloader
                // fetches.
                val stickerBytes = stickerDownloader.download(decodeBase64(stickerPack.stickers.items[index]))
                FileOutputStream(File(packDir, fileName)).use { it.write(stickerBytes) }
                addSticker(Uri.fromFile(File(packDir, fileName)))
                // Sticker N of count reports N * 100 / (count + 1), e.g. 10 of 10 gives 1000 / 11
                // = 90.
                onProgress((index + 1) * 100 / (count + 1))
            }
        } catch (e: Exception) {
            Logger.log(e.message)
            failed = true
        }

        if (failed) {
            // The snackbar is posted to the main thread because this function runs on the IO
            // dispatcher.
            lifecycleScope.launch(Dispatchers.Main) {
                if (failed) makeSnackbar("Failed to download the stickers, please try again.")
            }
            return failed
        }
        // isDownloaded is set only when both the tray and every sticker were saved, so later calls
        // use the listing branch and a failed run downloads again on retry.
        stickerPack.isDownloaded = true
        return failed
    }

    /** Adds the sticker under the next free index of the local pack. */
    private fun addSticker(uri: Uri) {
        // Keys are the running count as text ("0", "1", …), so after clearing, stickers take
        // consecutive keys in the order they are added.
        val key = localStickerPack.stickerCount.toString()
        val stickerUris = localStickerPack.stickerUris
        if (!stickerUris.containsKey(key)) {
            localStickerPack.stickerCount++
            stickerUris[key] = uri
        }
    }

    /** Snack Bar anchored above the Ad Banner View when it is visible */
    override fun makeSnackbar(text: String) {
        val adContainerView = activityBinding.adContainerView
        // The snackbar attaches to the binding's snackBarParent; the anchor below lifts it above a
        // visible banner.
        val snackbar = Snackbar.make(activityBinding.snackBarParent, text, Snackbar.LENGTH_SHORT)
        if (adContainerView.isVisible)
            snackbar.anchorView = adContainerView
        snackbar.applyStyle()
        snackbar.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Finish the Activity on Up press
            finish()
            // Slide out the Activity to the Right
            @Suppress("DEPRECATION")
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
        // Returns true for every item, so no menu selection falls through to default handling.
        return true
    }

    override fun onBackPressedCompat() {
        // The slide animation is applied after the superclass handles the back press.
        super.onBackPressedCompat()
        // Slide out the Activity to the Right
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared state so a later activity does not pick up this pack; a recreated one
        // (rotation) still reads it.
        if (!isChangingConfigurations) pendingStickerPack = null
        // Unlike pendingStickerPack, SaveItStickerPack.current is set to null on every destroy,
        // including configuration changes.
        SaveItStickerPack.current = null
    }

    companion object {
        /**
         * A Temporary Variable which stores the selected QStickerPack,
         * used when the Intent extras don't carry it.
         */
        @JvmField
        var pendingStickerPack: QStickerPack? = null
    }
}
