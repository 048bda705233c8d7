/*
 * Added to a menu host, it inflates the stickers menu and handles one item by starting the
 * catalogue from the fragment.
 */
package menus

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.activities.stickles.MoreStickersActivity

/** The Stickers tab's options menu: its search item opens the catalogue of all packs. */
class StickersMenuProvider(private val fragment: Fragment) : MenuProvider {
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.stickers_menu, menu)

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        // Returning false for other items lets the host and any other providers handle them.
        if (menuItem.itemId != R.id.search_stickers) return false
        fragment.startActivity(Intent(fragment.requireContext(), MoreStickersActivity::class.java))
        return true
    }
}
