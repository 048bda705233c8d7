/* Stand-in for the Google Mobile Ads SDK (not served here): AdView, a banner that is a plain
 * view. loadAd shows a grey box saying "Ad" and calls the listener's onAdLoaded later on the
 * main thread (or its failure methods when a test set MobileAds.failNextLoadWith). */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        // Can be set again in this stub; the SDK throws IllegalStateException when an AdView's
        // size is set a second time.
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        // Can also be reset here, while the SDK throws IllegalStateException on a second ad unit
        // id.
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final LoadAdError error = MobileAds.takeNextLoadError();
        // The listener is read when the result arrives, so one set just after loadAd is called.
        MobileAds.postToMain(() -> {
            if (destroyed) return;
            if (error == null) showPlaceholder();
            AdListener listener = adListener;
            if (listener == null) return;
            if (error == null) listener.onAdLoaded();
            else listener.failed(error);
        });
    }

    private void showPlaceholder() {
        if (getChildCount() > 0) return;
        float density = getResources().getDisplayMetrics().density;
        int heightDp = adSize != null && adSize.height > 0 ? adSize.height : 50;
        setMinimumHeight((int) (heightDp * density));
        setBackgroundColor(Color.LTGRAY);
        TextView text = new TextView(getContext());
        text.setText("Ad");
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (heightDp * density), Gravity.CENTER));
        // a tap on the banner is a click on the ad
        setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClicked();
        });
    }

    /**
     * Empty in this stub; the SDK's pause stops the ad's extra processing, such as refresh, until
     * resume.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
