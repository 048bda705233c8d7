/*
 * Tests the sticker pack detail screen and the content provider that serves saved packs. Packs are
 * written as data, loaded through the app container's stickers repository the way the catalogue
 * gets them, and passed to the activity as the "stickerPack" extra. The add button downloads the
 * pack's files into filesDir/stickers/<id> and starts an activity for result with the
 * enable-sticker-pack intent. Premium packs need a rewarded ad first, and an offline or failed
 * download ends in a dialog or message with nothing sent. The provider is queried through the
 * content resolver on Dispatchers.IO, off the main thread.
 */
package com.brarelix.saveit.stickles

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.R
import com.brarelix.saveit.stickles.StickerPacks.Pack
import com.brarelix.saveit.stickles.StickerPacks.idleUntil
import com.brarelix.saveit.ui.activities.stickles.StickerDetailActivity
import com.google.android.gms.ads.MobileAds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.QStickerPack
import unnamed.StickerContentProvider
import unnamed.getAppContainer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StickerDetailActivityTest {
    @Before
    fun setUp() = StickerPacks.reset()

    @After
    fun tearDown() {
        MobileAds.grantNextReward = false
        StickerPacks.reset()
    }

    /** The packs as the catalogue hands them over, newest first: loaded through the repository. */
    private fun packs(vararg packs: Pack): List<QStickerPack> {
        StickerPacks.write(*packs)
        val app = RuntimeEnvironment.getApplication()
        // updateCache(true) returns the packs newest first, so three packs written as cats, dogs,
        // gold come back as gold, dogs, cats.
        return runBlocking(Dispatchers.IO) { app.getAppContainer().app.stickersRepositorySingleton.updateCache(true) }
    }

    /**
     * The first entry is the newest, which for a single written pack is that pack.
     */
    private fun pack(vararg packs: Pack) = packs(*packs).first()

    private fun screen(pack: QStickerPack) = Robolectric.buildActivity(StickerDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StickerDetailActivity::class.java).putExtra("stickerPack", pack)).setup()

    private fun open(pack: QStickerPack) = screen(pack).get()

    /**
     * Walks the view tree depth first and is true if any TextView shows exactly the given text.
     */
    private fun shows(view: View, text: String): Boolean = view is TextView && view.text.toString() == text ||
        view is android.view.ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) }

    /**
     * peek leaves the intent queued, so polling with it does not consume what later assertions
     * read.
     */
    private fun enableIntent(activity: StickerDetailActivity) = shadowOf(activity).peekNextStartedActivityForResult()?.intent

    @Test
    fun showsThePackInfoCountsAndStickerGrid() {
        val activity = open(pack(Pack("cats", "cats", stickers = 3)))
        // The pack is written with the name "cats", yet the screen shows "Cats", so the name is
        // capitalised for display.
        assertEquals("Cats", activity.findViewById<TextView>(R.id.pack_name).text)
        // Every pack is written with view_count 1500, shown as "1.5K+"; download_count 42 is shown
        // as it is.
        assertEquals("1.5K+", activity.findViewById<TextView>(R.id.stickerViewCounts).text)
        assertEquals("42", activity.findViewById<TextView>(R.id.stickerDownloadCounts).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.premiumStickerIndicator).visibility)
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.sticker_list).adapter!!.itemCount)
    }

    @Test
    fun addToWhatsAppSavesTheFilesAndAsksWhatsAppWithTheProvidersAuthority() {
        val activity = open(pack(Pack("cats", "Cats", stickers = 2)))
        activity.findViewById<View>(R.id.addSticker).performClick()
        idleUntil { enableIntent(activity) != null }

        val dir = File(activity.filesDir, "stickers/cats")
        // Two stickers become 1.webp and 2.webp, numbered from 1 as they were written, plus the
        // tray image saved as tray_image.png.
        assertEquals(listOf("1.webp", "2.webp", "tray_image.png"), dir.list()!!.sorted())
        // Each file holds the text the data set wrote, so the download copies the served content
        // unchanged.
        assertEquals("sticker 2 of cats", File(dir, "2.webp").readText())
        val intent = enableIntent(activity)!!
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.action)
        assertEquals("cats", intent.getStringExtra(StickerContentProvider.EXTRA_STICKER_PACK_ID))
        // The authority extra is the app's sticker content provider authority, which tells the
        // receiving app which provider to query.
        assertEquals("com.brarelix.saveit.stickercontentprovider", intent.getStringExtra(StickerContentProvider.EXTRA_STICKER_PACK_AUTHORITY))
        assertEquals("Cats", intent.getStringExtra(StickerContentProvider.EXTRA_STICKER_PACK_NAME))
    }

    @Test
    fun aPackGivenOnlyThroughTheFieldSurvivesARotation() {
        StickerDetailActivity.pendingStickerPack = pack(Pack("cats", "cats"))
        // No extra is passed: the pack comes only from pendingStickerPack. recreate() builds a new
        // instance, and the name must still show there.
        val screen = Robolectric.buildActivity(StickerDetailActivity::class.java).setup().recreate()
        assertEquals("Cats", screen.get().findViewById<TextView>(R.id.pack_name).text)
    }

    @Test
    fun aSecondAddKeysTheStickersFromZeroAgain() {
        val activity = open(pack(Pack("cats", "Cats", stickers = 2)))
        add(activity)
        // Consumes the first enable intent so that the wait inside the second add() only ends on a
        // new one.
        shadowOf(activity).nextStartedActivityForResult
        add(activity)
        // After two adds the stickerUris keys are "0" and "1" again, not continuing from 2, so
        // each add rebuilds the map from zero.
        assertEquals(listOf("0", "1"), activity.localStickerPack.stickerUris.keys.toList())
    }

    @Test
    fun aTapWhileDownloadingStartsNoSecondDownload() {
        val activity = open(pack(Pack("cats", "Cats", stickers = 20)))
        // Two quick clicks on a twenty-sticker pack, so the second lands while the first download
        // is still running.
        repeat(2) { activity.findViewById<View>(R.id.addSticker).performClick() }
        idleUntil { enableIntent(activity) != null }
        repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // Drains the started-for-result queue. generateSequence stops at the first null, so the
        // count is the number of enable intents sent, which must be one.
        assertEquals(1, generateSequence { shadowOf(activity).nextStartedActivityForResult }.count())
    }

    @Test
    fun premiumPackStaysLockedWithoutTheReward() {
        val activity = open(pack(Pack("gold", "Gold", premium = true)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.premiumStickerIndicator).visibility)
        activity.findViewById<View>(R.id.addSticker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Premium Sticker \u2b50", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A fixed 20 idle rounds give any download a chance to start; without the reward, neither
        // the enable intent nor the tray image may appear.
        repeat(20) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertNull(enableIntent(activity))
        assertFalse(File(activity.filesDir, "stickers/gold/tray_image.png").exists())
    }

    @Test
    fun rewardedAdUnlocksThePremiumPack() {
        val activity = open(pack(Pack("gold", "Gold", premium = true)))
        activity.findViewById<View>(R.id.addSticker).performClick()
        // grantNextReward is set after the dialog opens but before the positive click, so the ad
        // shown on that click grants the reward.
        MobileAds.grantNextReward = true
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { enableIntent(activity) != null }
        assertTrue(File(activity.filesDir, "stickers/gold/1.webp").exists())
    }

    @Test
    fun offlineAddShowsTheConnectionDialog() {
        val activity = open(pack(Pack("cats", "Cats")))
        // Going offline after the screen has opened is enough to get the dialog, so connectivity
        // is checked at the time of the click.
        StickerPacks.setOnline(false)
        activity.findViewById<View>(R.id.addSticker).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Internet connection seems to be disabled"))
    }

    @Test
    fun aFailedDownloadSendsNothing() {
        val pack = pack(Pack("cats", "Cats"))
        val activity = open(pack)
        // The files are gone from the server.
        File(java.net.URI(pack.trayImageUrl())).parentFile!!.deleteRecursively()
        activity.findViewById<View>(R.id.addSticker).performClick()
        idleUntil { shows(activity.window.decorView, "Failed to download the stickers, please try again.") }
        assertNull(enableIntent(activity))
    }

    /**
     * Base URI for all provider paths, built from the provider's own AUTHORITY constant.
     */
    private val provider = "content://${StickerContentProvider.AUTHORITY}"

    /** The provider's rows as WhatsApp reads them (off the main thread): [column] of each. */
    private fun query(path: String, column: String) = runBlocking(Dispatchers.IO) {
        RuntimeEnvironment.getApplication().contentResolver.query(Uri.parse("$provider/$path"), null, null, null, null)!!
            .use { c -> List(c.count) { c.moveToNext(); c.getString(c.getColumnIndexOrThrow(column)) } }
    }

    private fun asset(path: String) = runBlocking(Dispatchers.IO) {
        // Opens a saved sticker file through the stickers_asset path; ?.use yields null when no
        // descriptor comes back.
        RuntimeEnvironment.getApplication().contentResolver.openAssetFileDescriptor(Uri.parse("$provider/stickers_asset/$path"), "r")
            ?.use { String(it.createInputStream().readBytes()) }
    }

    private fun add(screen: StickerDetailActivity) {
        screen.findViewById<View>(R.id.addSticker).performClick()
        idleUntil { enableIntent(screen) != null }
    }

    @Test
    fun theProviderServesAnAddedPackAfterItsScreenClosesAndNoFileOutsideIt() {
        val screen = screen(pack(Pack("cats", "Cats", stickers = 2)))
        add(screen.get())
        // The activity is destroyed before the queries, so the provider must answer from what the
        // add saved, not from the live screen.
        screen.pause().stop().destroy()

        assertEquals(listOf("Cats"), query("metadata", "sticker_pack_name"))
        assertEquals(listOf("tray_image.png"), query("metadata/cats", "sticker_pack_icon"))
        assertEquals(listOf("1.webp", "2.webp"), query("stickers/cats", "sticker_file_name"))
        assertEquals("sticker 2 of cats", asset("cats/2.webp"))
        // An encoded ../ path that would climb from the pack folder to the databases directory
        // must yield no file.
        assertNull(asset("cats/..%2F..%2F..%2Fdatabases%2Fstickles.db"))
    }

    @Test
    fun theProviderListsEverySavedPackAndNoneThatWasOnlyOpened() {
        // Written as cats, dogs, gold and returned newest first, so the destructuring order is
        // gold, dogs, cats.
        val (gold, dogs, cats) = packs(Pack("cats", "Cats"), Pack("dogs", "Dogs"), Pack("gold", "Gold", premium = true))
        add(open(cats))
        add(open(dogs))
        // Gold is premium, so this click only opens the reward dialog and saves nothing; a pack
        // that was only opened must not be listed.
        open(gold).findViewById<View>(R.id.addSticker).performClick()
        assertEquals(setOf("cats", "dogs"), query("metadata", "sticker_pack_identifier").toSet())
        // A pack that was never added has no sticker rows, and the query gives an empty list
        // rather than failing.
        assertEquals(emptyList<String>(), query("stickers/gold", "sticker_file_name"))
    }
}
