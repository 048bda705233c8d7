/*
 * Shows the exit confirmation. Stay dismisses the dialog, runs listener and, when the host is
 * MainActivity, asks it to load an interstitial; Exit finishes the activity. loadBannerAd stores a
 * banner view only after its ad reports a load. show then places that view in the shared builder
 * under a title, and otherwise falls back to a plain message dialog. removeAd drops the stored
 * view and puts the builder back into message-only form. showHouseAdsDialog instead rotates, by a
 * count kept in shared preferences, through a fixed set of package names that are not installed,
 * and shows a card linking to the chosen one.
 */
package com.brarelix.saveit.utils.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdSize
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.brarelix.saveit.R
import com.brarelix.saveit.activities.main.MainActivity
import com.brarelix.saveit.utils.extensions.getAccentColor
import com.brarelix.saveit.utils.extensions.getPrimaryColor
import com.brarelix.saveit.utils.extensions.isThisAppInstalled
import com.brarelix.saveit.utils.extensions.showTinted
import com.brarelix.saveit.utils.suggestions.AppSuggestions
import com.brarelix.saveit.utils.ui.ads.AdContainerView
import com.brarelix.saveit.utils.ui.ads.AdsListener

class NativeAdAlertDialog(private val context: AppCompatActivity, private val listener: () -> Unit) {
    /**
     * Shared across calls to show. Its view, title and message are switched between nullify and
     * addAdView.
     */
    private val builder = MaterialAlertDialogBuilder(context)
    private var dialogView: View? = null

    /**
     * These lateinit fields are assigned only inside showHouseAdsDialog, just before they are
     * read.
     */
    private lateinit var appName : String
    private lateinit var appDescription : String
    lateinit var drawable : Drawable
    /**
     * Written only by the ad callbacks in loadBannerAd; stays false while a load is pending.
     */
    var isBannerAdLoaded = false
    /**
     * Overwritten by showSimpleDialog and showHouseAdsDialog; only the house-ad card reads it, for
     * its button tint.
     */
    var colorAccent = 0

    /**
     * Every dialog built here is non-cancelable, so only its buttons close it.
     */
    init {
        builder.setCancelable(false)
        nullify()
    }

    fun removeAd() {
        dialogView = null
        nullify()
    }
    /**
     * The inflated view reaches dialogView only in onAdLoaded. After a failed or unfinished load,
     * show uses the plain dialog instead.
     */
    fun loadBannerAd() {
        val view = View.inflate(context, R.layout.dialog_backpress_banner_ad, null)
        val adContainer = view.findViewById<AdContainerView>(R.id.adViewContainer)
        adContainer.setBackAd(true)
        adContainer.addListener(object : AdsListener {
            override fun onAdLoaded() {
                addView(view)
                isBannerAdLoaded = true
            }
            override fun onAdLoadFailed() {
                isBannerAdLoaded = false
            }

        })

        // MEDIUM_RECTANGLE requests a 300×250 dp banner.
        adContainer.insertAdView(
            adUnitKey = adContainer.context.getString(R.string.exit_banner),
            adSize = AdSize.MEDIUM_RECTANGLE
        )
    }
    private fun addView(view : View) { dialogView = view }
    fun show() {

        // Buttons are reattached to the shared builder on every show, before create.
        adjustDialogClick(builder)

        dialogView?.let {
            addAdView(it)

            val primaryColor = getPrimaryColor(context)
            val dialog = builder.create()

            // If tinting fails, a separately built plain dialog is shown instead.
            try {
                showTinted(dialog, primaryColor)
            } catch (e: Exception) {
              showSimpleDialog()
            }
        } ?: showSimpleDialog()
    }

    // Clicks on the Dialog (Stay | Exit)
    private fun adjustDialogClick(builder : MaterialAlertDialogBuilder) {
        builder.setPositiveButton("Stay") { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            listener()
            // The type check smart-casts context, so loadInterstitial can be called only when the
            // host is MainActivity.
            if (context is MainActivity) context.loadInterstitial()
        }.setNegativeButton("Exit") { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
            context.finish()
        }
    }

    // Adds view
    private fun addAdView(dialogView : View) {
        // Replaces any earlier view with the banner, and moves the prompt from the message to the
        // title.
        builder.setView(null)
        builder.setView(dialogView)
        builder.setMessage(null)
        builder.setTitle("Sure to Exit?")
    }

    // Resets the Dialog View or Title / Message
    private fun nullify() {
        builder.setView(null)
        builder.setTitle(null)
        builder.setMessage("Sure to Exit?")
    }


    /**
     * Adds each of the three package names that is not installed to arrayList. Returns true only
     * when none was added, meaning all three are installed. The caller reads the filled list
     * afterwards.
     */
    private fun areOurAppsInstalled(arrayList: ArrayList<String>) : Boolean {
        if(!context.isThisAppInstalled("com.example.tex"))
            arrayList.add("com.example.tex")    // TexWalls!

        if(!context.isThisAppInstalled("com.example.focus"))
            arrayList.add("com.example.focus")  // Focus

        if(!context.isThisAppInstalled("com.example.instadp"))
            arrayList.add("com.example.instadp")  // InSaver

        return arrayList.isEmpty()
    }

    private fun showSimpleDialog() {
        // Uses a new builder, so no banner view or title left on the shared builder carries over.
        colorAccent = getAccentColor(context)
        val dialog = MaterialAlertDialogBuilder(context)
            .setMessage("Sure to Exit?").setCancelable(false)
            .setPositiveButton("Stay") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                listener()
                if (context is MainActivity) context.loadInterstitial()
            }.setNegativeButton("Exit") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                context.finish()
            }.create()

        showTinted(dialog)
    }
    /**
     * Unlike the other dialogs, the positive button here is Exit and the negative one is Stay.
     */
    private fun showHouseAdsDialog() {
        val builder = MaterialAlertDialogBuilder(context)
        builder.setCancelable(false)
            .setPositiveButton("Exit") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                context.finish()
            }.setNegativeButton("Stay") { dialog: DialogInterface, _: Int ->
                dialog.dismiss()
                listener()
                if (context is MainActivity) context.loadInterstitial()
            }

        val arrayList = arrayListOf<String>()
        val dialog = builder.create()

        // Recommendations are shown unless the user has turned the "recommendations" preference
        // off.
        val showAds = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("recommendations", true)
        if (areOurAppsInstalled(arrayList) || !showAds) {
            colorAccent = getAccentColor(context)
            dialog.setTitle(null)
            dialog.setMessage("Sure to Exit?")
        } else {
            val mPrefs  = context.getSharedPreferences("randomCount", Context.MODE_PRIVATE)
            var count = mPrefs.getInt("count",  0)
            dialog.setTitle("Sure to Exit?")
            dialog.setMessage(null)

            val dialogView = View.inflate(context, R.layout.dialog_backpress_house_ad, null)

            // Advances the stored index and wraps it within the list. With 3 entries, 0→1, 1→2 and
            // 2→0. A count left over from a longer list, such as 2 with 2 entries, resets to 0.
            count = if (count >= (arrayList.size - 1))
                0
            else ++count

            mPrefs.edit().putInt("count", count).apply()

            // The list holds only the three names checked below, so exactly one branch fills in
            // the card fields.
            val packageName = arrayList[count]
            if(packageName == "com.example.tex") {
                appName = "TexWalls!"
                appDescription = "Just Write, Customise and set Wallpaper! \n\nInstall Now!"
                // Throws if the logo resource cannot be loaded.
                drawable = ContextCompat.getDrawable(context, R.drawable.texwalls_app_logo)!!
                colorAccent = Color.parseColor("#3F51B5")   // Indigo 500
            }
            if(packageName == "com.example.focus"
            ) {
                appName = "Focus - Be Productive!"
                appDescription = "Quit Phone Addiction, \nComplete Phone Lock! \n\nInstall Now!"
                drawable = ContextCompat.getDrawable(context, R.drawable.focus_app_logo)!!
                colorAccent = Color.parseColor("#1565C0")   // Blue 800
            }

            if(packageName == "com.example.instadp") {
                appName = "InSaver - Save DPs"
                appDescription = "Save 'any' Instagram User's Profile Picture in full Resolution! \n\nInstall Now!"
                drawable = ContextCompat.getDrawable(context, R.drawable.insaver_app_logo)!!
                colorAccent = Color.parseColor("#FF4081")   // Pink A200
            }

            val adAppName = dialogView.findViewById<TextView>(R.id.app_name)
            val adDescription = dialogView.findViewById<TextView>(R.id.app_description)
            val adLogo = dialogView.findViewById<ImageView>(R.id.app_icon)
            val adCTA = dialogView.findViewById<MaterialButton>(R.id.call_to_action)

            adAppName.text = appName
            adDescription.text = appDescription
            adLogo.setImageDrawable(drawable)

            adCTA.backgroundTintList = ColorStateList.valueOf(colorAccent)
            // listener runs before the tracking URI is opened. If starting that activity throws, a
            // toast is shown and the web URL from getTrackingUrl is opened instead. The dialog is
            // dismissed after the attempt.
            adCTA.setOnClickListener {
                try {
                    listener()
                    context.startActivity(Intent(Intent.ACTION_VIEW, AppSuggestions.getTrackingUri(packageName)))
                } catch (e: Exception) {
                    Toast.makeText(context, "PlayStore not Installed or is Disabled!", Toast.LENGTH_SHORT).show()
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppSuggestions.getTrackingUrl(packageName))))
                }
                dialog.dismiss()
            }
            // The card is attached to the already created dialog, just before showTinted displays
            // it.
            dialog.setView(dialogView)
        }

        showTinted(dialog)
    }
}
