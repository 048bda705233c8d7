/*
 * Shows a prepared banner ad view as a small window anchored bottom-center. onCreate takes the
 * view held in SplashBannerAd.currentView, moves it out of any previous parent into this activity
 * and sizes the window to the ad. It then attaches a layout listener and a back-press callback. It
 * records itself in SplashBannerAd.activityRef first, then finishes at once if there is no view,
 * no ad size, or ads are disabled.
 */
package com.brarelix.saveit.utils.singletons.ads;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.activity.OnBackPressedDispatcher;

import com.brarelix.acv.AdContainerView;
import com.brarelix.saveit.ui.activities.main.BaseActivity;

import java.lang.ref.WeakReference;

import unnamed.AdLayoutListener;
import unnamed.AdSize;
import unnamed.BackCallback;
import unnamed.LayoutCallback;
import unnamed.SplashBannerAd;

/**
 * [SplashBannerActivity] - Only for loading [SplashBannerAd] Ads
 */
public final class SplashBannerAd$SplashBannerActivity extends BaseActivity {
  public boolean adShown;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AdContainerView adContainerView = (AdContainerView) SplashBannerAd.currentView.get();
    AdSize adSize = null;
    if (adContainerView != null) adSize = adContainerView.getAdSize();

    // Set before the checks, so the reference points to this activity even when it is about to
    // finish.
    SplashBannerAd.activityRef = new WeakReference<>(this);
    if (adContainerView == null || adSize == null ||
        SplashBannerAd.isDisabled) {
      finish();
      return;
    }

    // Remove Parent Before Adding
    ViewParent viewParent = adContainerView.getParent();
    ViewGroup parent = viewParent instanceof ViewGroup ? (ViewGroup) viewParent : null;
    // A view can have only one parent, and setContentView would throw if the view were still
    // attached elsewhere.
    if (parent != null) parent.removeView(adContainerView);

    setContentView(adContainerView);
    getWindow().setLayout(adSize.width, adSize.height); // ads won't overlay the entire screen
    getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // positions it to the Bottom-Center

    boolean enabled = !SplashBannerAd.isDisabled;
    LayoutCallback layoutCallback = new LayoutCallback(adContainerView, 7, this);
    adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new AdLayoutListener(adContainerView, enabled, layoutCallback, adContainerView));

    OnBackPressedDispatcher backDispatcher = getOnBackPressedDispatcher();
    // Registered with this activity as lifecycle owner, so the callback is removed when the
    // activity is destroyed.
    backDispatcher.addCallback(this, new BackCallback(true));
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    adShown = false;
  }

  public static final int NO_VALUE = 0;
}
