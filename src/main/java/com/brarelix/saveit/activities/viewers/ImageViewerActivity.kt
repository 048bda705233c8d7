/*
 * Shows a swipeable pager of image file paths passed in the launching intent, opening at the given
 * position, with a floating menu to save, set as, repost or share the image on screen. Every
 * action finds its file through getFileSource, which reads the adapter's list at the pager's
 * current index, so each acts on the visible page. Saving runs in a lifecycle coroutine and
 * reports through a snackbar that may offer a rating action; a failed save shows a toast and sends
 * a crash report. The "type" extra picks which purchased product id turns off the ad banner.
 */
package com.brarelix.saveit.activities.viewers

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.anjlab.android.iab.v3.BillingProcessor
import com.crashlytics.android.Crashlytics
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.brarelix.saveit.R
import com.brarelix.saveit.adapter.ImagePagerAdapter
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isRatingClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.ratingsClickedOnSnackbar
import com.brarelix.saveit.utils.extensions.showToast
import com.brarelix.saveit.utils.helpers.HelperMethods
import com.brarelix.saveit.utils.ui.PhotoViewPager
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import java.io.File
import kotlinx.coroutines.launch

class ImageViewerActivity : AppCompatActivity(R.layout.activity_image_viewer) {

  /**
   * Assigned once in onCreate; getFileSource dereferences it with !!, so no action may run before
   * that assignment.
   */
  private var mAdapter: ImagePagerAdapter? = null
  private lateinit var helperMethods: HelperMethods

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    helperMethods = HelperMethods(this)

    val bp = BillingProcessor(this, null, null)
    // The intent must carry extras; an intent with none throws here.
    val extras = this.intent.extras!!
    val color = this.getPrimaryColor()

    // Falls back to "normal" when the key is absent; any value other than the three handled below
    // inserts no ad.
    val type:String? = extras.getString("type", "normal")
    // When true, each action closes the menu after it runs; defaults to true when the preference
    // was never set.
    val closeMenu = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true)

    val position = extras.getInt("position")
    // List of file path strings; the position extra is an index into it.
    val img = this.intent.getStringArrayListExtra("statusArrayList")!!

    // Example: type "ps" with "parallel_space" not purchased inserts the ad; once it is purchased,
    // no ad is added.
    when(type) {
      "business" -> if(!bp.isPurchased("business_statuses")) findViewById<AdContainerView>(R.id.adHolder).insertAdView()
      "normal" -> if(!bp.isPurchased("rads")) findViewById<AdContainerView>(R.id.adHolder).insertAdView()
      "ps" -> if(!bp.isPurchased("parallel_space")) findViewById<AdContainerView>(R.id.adHolder).insertAdView()
    }

    mAdapter = ImagePagerAdapter(img)
    findViewById<PhotoViewPager>(R.id.pager).adapter = mAdapter
    // Passing false jumps straight to the page without the scroll animation.
    findViewById<PhotoViewPager>(R.id.pager).setCurrentItem(position, false)

    findViewById<FloatingActionMenu>(R.id.floatingMenu).menuButtonColorNormal = color
    findViewById<FloatingActionButton>(R.id.save).colorNormal = color
    findViewById<FloatingActionButton>(R.id.wall).colorNormal = color
    findViewById<FloatingActionButton>(R.id.repost).colorNormal = color
    findViewById<FloatingActionButton>(R.id.share).colorNormal = color

    // Toggles the menu, opening it when closed and closing it when open, both animated.
    findViewById<FloatingActionMenu>(R.id.floatingMenu).setOnMenuButtonClickListener {

      if (!findViewById<FloatingActionMenu>(R.id.floatingMenu).isOpened) {
        findViewById<FloatingActionMenu>(R.id.floatingMenu).open(true)
      } else {
        findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)
      }

    }

    findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
      saveImage()
      // saveImage only launches a coroutine, so the menu closes right away, before the save
      // finishes.
      if(closeMenu) findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)

    }

    findViewById<FloatingActionButton>(R.id.wall).setOnClickListener {

      val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(this, this.applicationContext.packageName + ".provider", this.getImageStatus())
      } else {
        Uri.fromFile(this.getImageStatus())
      }

      val shareIntent = Intent(Intent.ACTION_ATTACH_DATA)
      shareIntent.setDataAndType(uri, "image/*")
      shareIntent.putExtra("mimeType", "image/*")
      // Lets the app the user picks read the content uri without needing storage permission.
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      startActivity(Intent.createChooser(shareIntent, "Set as: "))

      if(closeMenu) findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)

    }

    findViewById<FloatingActionButton>(R.id.repost).setOnClickListener {

      // Repost sends to one fixed package; if it is not installed, startActivity throws
      // ActivityNotFoundException and a toast appears.
      val intent = Intent(Intent.ACTION_SEND)
      val uri: Uri

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", getImageStatus())
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } else {
        uri = Uri.fromFile(getImageStatus())
      }

      try {
        intent.type = "image/*"
        intent.setPackage("com.whatsapp")
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(intent)

        // Reached only when the activity started, so the menu stays open if the target app is
        // missing.
        if(closeMenu) findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)

      } catch (anfe: ActivityNotFoundException) {
        showToast(this, "WhatsApp Not Found on this Phone :(")
      }

    }

    findViewById<FloatingActionButton>(R.id.share).setOnClickListener {

      val intent = Intent(Intent.ACTION_SEND)
      val uri: Uri

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uri = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".provider", getImageStatus())
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      } else {
        uri = Uri.fromFile(getImageStatus())
      }

      intent.type = "image/*"
      intent.putExtra(Intent.EXTRA_STREAM, uri)
      // The chooser lets the user pick any app that accepts image streams.
      startActivity(Intent.createChooser(intent, "Share Image Via"))

      if(closeMenu) findViewById<FloatingActionMenu>(R.id.floatingMenu).close(true)

    }

  }

  private fun saveImage() = lifecycleScope.launch {
    try {
      helperMethods.transfer(getFileSource())
      showSnackbar("Status Saved...")
    } catch (e: Exception) {
      showToast(this@ImageViewerActivity, "Error saving this status :(")
      // The report records whether the source file still exists along with the exception message.
      Crashlytics.logException(Exception(
        "saveImage()::@ImageViewerActivity, File Exists: ${File(getFileSource()).exists()}\n" +
            "Exception: ${e.localizedMessage}"
      ))
    }
  }

  private fun logRateFirebaseEvent() {
    val firebaseInstance = FirebaseAnalytics.getInstance(this)
    val bundle = Bundle()
    bundle.putString("event_type", "rate_app")
    bundle.putString("from_where", "ImageViewerActivity")
    firebaseInstance.logEvent("ratings", bundle)
  }

  private fun showSnackbar(message: String) {
    // The menu button is hidden while the snackbar shows and restored by the onDismissed callback
    // below.
    findViewById<FloatingActionMenu>(R.id.floatingMenu).hideMenuButton(true)
    val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.coordinator), message, Snackbar.LENGTH_LONG)
    val adHolder = findViewById<AdContainerView>(R.id.adHolder)
    // The snackbar is anchored to the ad only while the ad is visible, so it sits above the banner
    // instead of covering it.
    if (adHolder.isAdVisible()) snackbar.setAnchorView(adHolder)
    // Once isRatingClickedOnSnackbar reports true, the snackbar carries no action and only shows
    // the message.
    if (this.isRatingClickedOnSnackbar()) {
      // DO NOTHING
    } else {
      snackbar.setActionTextColor(this.getAccentColor())
      snackbar.setAction("Rate App") {
        // The click is recorded before the store is opened, so the action is not offered again
        // even if the launch fails.
        ratingsClickedOnSnackbar()
        val appPackageName = this.packageName
        try {
          snackbar.dismiss()
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
          // Logged only when startActivity did not throw.
          logRateFirebaseEvent()
        } catch (anfe: Exception) {
          showToast(this, "PlayStore not Installed or is Disabled!")
        }
      }
    }
    snackbar.addCallback(object : Snackbar.Callback() {
      override fun onDismissed(snackbar: Snackbar?, event: Int) {
        findViewById<FloatingActionMenu>(R.id.floatingMenu).showMenuButton(true)
      }
    })
    snackbar.show()
  }

  /**
   * Example: with five paths and the pager on index 2, this returns the third path.
   */
  private fun getFileSource() = mAdapter!!.images[getCurrentItem()]
  private fun getImageStatus() = File(getFileSource())
  private fun getCurrentItem() = findViewById<PhotoViewPager>(R.id.pager).currentItem

  override fun onBackPressed() {
    super.onBackPressed()
    // Replaces the default exit animation with a slide to the right.
    this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
  }
}
