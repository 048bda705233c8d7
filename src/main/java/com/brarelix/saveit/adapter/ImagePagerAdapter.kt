/*
 * Gives a ViewPager one zoomable PhotoView per path in images. Each view is created when the pager
 * asks for the page and filled by Glide from the file; it is removed when the pager discards it.
 */
package com.brarelix.saveit.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import java.io.File

/** One zoomable page per image path, filled by Glide from the file. */
class ImagePagerAdapter(val images: ArrayList<String>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val photoView = PhotoView(container.context)
        photoView.setZoomable(true)
        Glide.with(photoView).load(File(images[position])).into(photoView)
        container.addView(photoView)
        return photoView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun getCount() = images.size

    /**
     * The page object is the view itself, so identity decides.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item
}
