/* Stand-in for the Google Mobile Ads SDK (not served here): AdSize (sizes in dp; -1 = full
 * width, -2 = automatic height). */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored adaptive banner is as wide as asked and 50 dp high here. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }

    /** The width in pixels (full width: the screen's). */
    public int getWidthInPixels(Context context) {
        return width < 0 ? context.getResources().getDisplayMetrics().widthPixels : Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    /** The height in pixels (automatic height: 50 dp). */
    public int getHeightInPixels(Context context) {
        return Math.round((height < 0 ? 50 : height) * context.getResources().getDisplayMetrics().density);
    }
}
