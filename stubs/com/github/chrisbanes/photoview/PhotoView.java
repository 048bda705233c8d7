/* Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): a plain image view
 * that shows its image without pinch-zoom. */
package com.github.chrisbanes.photoview;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    public PhotoView(Context context) {
        super(context);
    }

    /** Zooming is not offered by the stand-in, so the setting changes nothing. */
    public void setZoomable(boolean zoomable) {
    }
}
