/*
 * Three separate helpers: a typed lookup of the host activity, a connectivity check and a list
 * setting.
 */
package extensions

import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brarelix.saveit.ui.activities.main.BaseActivity

/** The host activity as the screen type asked for, or null when it is another one. */
inline fun <reified T : BaseActivity> Fragment.baseActivity(): T? = activity as? T

/**
 * True only when the service exists, a network is active and it reports connected; any missing
 * step gives false.
 */
@Suppress("DEPRECATION")
fun Context.isNetAvailable() = getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

/** Fades the list's top and bottom edges. */
fun RecyclerView.setFadeEffect() {
    isVerticalFadingEdgeEnabled = true
}
