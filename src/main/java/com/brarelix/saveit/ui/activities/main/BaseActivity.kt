/*
 * Shared base for the app's activities. onSaveInstanceState on API 28 and 29 moves the whole saved
 * state into one BundleWrapper entry under "BadParcelableFix", and onCreate unwraps it before
 * calling super, so both methods must agree on that key and version range. onCreate then sets the
 * recents-screen task description, sends the user to SplashActivity when storage access is
 * missing, registers the back-press callback and, for two screens, attaches a ViewPool.
 * askForReview counts its calls in the review preferences and opens the Play review dialog only at
 * the target count.
 */
package com.brarelix.saveit.ui.activities.main

import android.app.ActivityManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.content.Intent
import android.util.Base64
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.brarelix.saveit.R
import unnamed.BackPressCallback
import unnamed.BuildInfo
import unnamed.BundleClassHolder
import unnamed.BundleWrapper
import unnamed.ReviewCompletionListener
import unnamed.ReviewFailureListener
import unnamed.ReviewHandler
import unnamed.ReviewResultReceiver
import unnamed.ViewPool
import unnamed.attachViewPool
import unnamed.findBaseApp
import unnamed.getAppContainer
import unnamed.hasStorageAccess
import unnamed.log
import unnamed.purchaseStore

/**
 * Provides a base with the basic methods
 */
@Keep
open class BaseActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate for MainActivity and OtherStatusesActivity, so reading it from any
     * other subclass throws UninitializedPropertyAccessException.
     */
    lateinit var viewPool: ViewPool
    /**
     * When true, the overridden startActivity skips the custom slide animation; subclasses can
     * override it.
     */
    open var disableActivityTransitions = false

    private fun setBackPressedDispatcher() {
        onBackPressedDispatcher.addCallback(this, BackPressCallback(this))
    }

    private fun setThemeAndTaskDescription() {
        val iconID = R.drawable.ic_ss_icon
        // API 33 and up uses the builder with a resource id, API 28 to 32 uses the resource-id
        // constructor, and older versions need a decoded Bitmap because that constructor does not
        // exist before API 28.
        val taskDescription = if (BuildInfo.isAtLeast(33)) {
            ActivityManager.TaskDescription.Builder()
                .setIcon(iconID)
                .setPrimaryColor(getColor(R.color.colorAccent))
                .build()
        } else if (BuildInfo.isAtLeast(28)) {
            ActivityManager.TaskDescription(
                null,
                iconID,
                getColor(R.color.colorAccent)
            )
        } else {
            //Logic for below Android 9 Pie
            val icon = BitmapFactory.decodeResource(resources, iconID)
            val colorToSet = getColor(R.color.colorAccent)
            ActivityManager.TaskDescription("Status Saver", icon, colorToSet)
        }

        setTaskDescription(taskDescription)
    }

    /**
     * Starts the ReviewHandler flow to ask for the user review
     *
     * @param plugSource Source string where this is called
     */
    internal fun askForReview(plugSource: String = "Status") {
        val reviewHandler = (findBaseApp()?.reviewHandler ?: ReviewHandler(applicationContext))
        val preferences = reviewHandler.preferences
        if (BuildInfo.isReviewCountingEnabled()) {
            // The counter goes up on every call, even when no dialog follows. With the short
            // threshold of 2, the first call stores 1 and returns, the second stores 2 and goes
            // on, and the third stores 3 and returns, as does every later call.
            val threshold = preferences.getInt("reviewThreshold", 0)
            val editor = preferences.edit()
            editor.putInt("reviewThreshold", threshold + 1)
            editor.apply()
            // Only ask once the counter hits the target exactly and no review was given yet
            val targetThreshold = if (BuildInfo.isShortReviewThreshold()) 2 else 6
            if (targetThreshold != preferences.getInt("reviewThreshold", 0) || preferences.getBoolean("hasGivenReview", false)) {
                return
            }
        }

        // With no cached review info nothing is shown, but the counter has already moved past the
        // target.
        val reviewInfo = reviewHandler.reviewInfo
        if (reviewInfo != null) {
            val serviceHelper = reviewHandler.serviceHelper
            // A no-op review info gets an already finished task, so the listeners below still run.
            val task: Task<Void> = if (reviewInfo.isNoOp) {
                Tasks.forResult(null)
            } else {
                val intent = Intent(this, PlayCoreDialogWrapperActivity::class.java)
                intent.putExtra("confirmation_intent", reviewInfo.confirmationIntent)
                intent.putExtra("window_flags", window.decorView.windowSystemUiVisibility)
                // The listeners attach to this source's task, so they fire only once the source is
                // set; it is handed to ReviewResultReceiver for that.
                val source = TaskCompletionSource<Void>()
                intent.putExtra("result_receiver", ReviewResultReceiver(serviceHelper.handler, source))
                startActivity(intent)
                source.task
            }

            // Both listeners go on the same task. The completion listener also receives 15 and the
            // caller's plugSource.
            task.addOnCompleteListener(
                ReviewCompletionListener(
                    reviewHandler,
                    15,
                    plugSource
                )
            )
            task.addOnFailureListener(
                ReviewFailureListener(
                    reviewHandler
                )
            )
        }
    }

    /**
     * Tells whether the user has made an In App Purchase, used for Removing Ads
     */
    internal fun isAdRemoved(): Boolean {
        return purchaseStore().isAdRemoved()
    }

    /**
     * Tells whether the user has made an In App Purchase, used to mark Business
     */
    internal fun isBusinessPurchased(): Boolean {
        // Reads the flag straight from the purchase store's preferences, defaulting to false when
        // it was never written.
        val defaultSharedPrefs = purchaseStore().getPreferences()
        return defaultSharedPrefs.getBoolean("isBusinessPurchased", false)
    }

    /**
     * Activities returning true skip the storage access check on launch
     */
    internal open fun isStorageHandlerActivity(): Boolean {
        return false
    }

    internal open fun makeSnackbar(message: String) {}

    open fun showTabBadge(position: Int, count: Int = 1) {}

    open fun hideTabBadge(position: Int) {}

    /**
     * Every start from a subclass, including the splash redirect in onCreate, gets the slide
     * animation unless disableActivityTransitions is true.
     */
    override fun startActivity(intent: Intent) {
        super.startActivity(intent)

        if (!disableActivityTransitions)
            overridePendingTransition(R.anim.right_enter_slide, R.anim.left_enter_slide) //animate your activities with custom motion, without any changes in theme & styles
    }

    /**
     * This method gets called, when the back press button or the
     * back gesture is pressed while this activity is active!
     */
    open fun onBackPressedCompat() {
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // SDK_INT in 28 until 30 covers API 28 and 29 only, the same range onSaveInstanceState
        // uses when it writes this key.
        if (savedInstanceState != null && Build.VERSION.SDK_INT in 28 until 30 && savedInstanceState.containsKey("BadParcelableFix")) {
            // Only needed on Android 9 and 10.
            val unwrappedBundle: Bundle? =
                savedInstanceState.getCharSequence("BadParcelableFix")
                    .let { bundleSequence ->
                        if (bundleSequence is BundleWrapper) {
                            // If the wrapper object itself comes back, its bundle is used
                            // directly. Otherwise the value is treated as Base64 text of a
                            // parcelled Bundle and rebuilt below.
                            bundleSequence.bundle
                        } else {
                            val decodedBytes = Base64.decode(bundleSequence.toString(), Base64.DEFAULT)

                            Parcel.obtain()
                                .run {
                                    unmarshall(decodedBytes, 0, decodedBytes.size)
                                    // The position must go back to 0 after unmarshall, or
                                    // readBundle starts at the end of the data. The parcel is
                                    // recycled once the bundle is read.
                                    setDataPosition(0)
                                    readBundle(BundleClassHolder::class.java.classLoader)
                                        .also { recycle() }
                                }
                        }
                    }

            savedInstanceState.run {
                remove("BadParcelableFix")
                // The original keys go back to the top level before super.onCreate, which reads
                // them to restore fragments and views.
                putAll(unwrappedBundle)
            }
        }

        super.onCreate(savedInstanceState)

        // Set Theme and TaskDescription here!
        setThemeAndTaskDescription()

        // The redirect clears the task, yet this onCreate still runs to the end.
        if (!isStorageHandlerActivity()) {
            if (!hasStorageAccess()) {
                startActivity(
                    Intent(this, SplashActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                )
            }
        }

        setBackPressedDispatcher()

        // Set the ViewPool only for the main and other statuses screens
        if (this is MainActivity || this is OtherStatusesActivity) {
            ViewPool().also { adViewPool ->
                attachViewPool(adViewPool)
                viewPool = adViewPool
            }
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        // super runs first so outState already holds the view and fragment state before all of it
        // is copied into the wrapper.
        super.onSaveInstanceState(outState)

        if (Build.VERSION.SDK_INT in 28 until 30) {
            // Only needed on Android 9 and 10.
            val bundleCopy = Bundle().apply { putAll(outState) }
            outState.clear()
            outState.putCharSequence("BadParcelableFix", BundleWrapper(bundleCopy))
        }
    }

    // Clears all notifications posted by the app
    override fun onStart() {
        super.onStart()
        try {
            // Any failure here is logged and swallowed, so onStart always finishes.
            getAppContainer().getNotificationHandler().notificationManager.cancelAll()
        } catch (e: Throwable) {
            log(e)
            e.printStackTrace()
        }
    }

}
