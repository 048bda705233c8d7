/*
 * Feeds a ViewPager one PhotoView per UriHolder in data. Each page is built when the pager asks
 * for it, gets its image and a description from the URI's last path segment, and is removed again
 * when the pager drops it.
 */
package adapters

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.brarelix.saveit.utils.documents.UriHolder
import com.github.chrisbanes.photoview.PhotoView

/** The image viewer's pages: one zoomable image per status. */
class ImagePagerAdapter(val data: List<UriHolder>) : PagerAdapter() {
    override fun getCount() = data.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any = PhotoView(container.context).apply {
        setImageURI(Uri.parse(data[position].uri))
        contentDescription = Uri.parse(data[position].uri).lastPathSegment
        container.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)

    /**
     * The page object that instantiateItem returns is the view itself, so an identity check is
     * enough.
     */
    override fun isViewFromObject(view: View, item: Any) = view === item
}
