/*
 * Builds one tabbed screen per WhatsApp variant. It first checks the purchase gate, then derives
 * the status folder, creates an image and a video StatusFragment with their arguments, and routes
 * tab selection back into those fragments. Each StatusFragment calls updateStatusTab when its
 * badge can go.
 */
package com.brarelix.saveit.ui.activities.main

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.brarelix.acv.AdContainerView
import com.brarelix.saveit.R
import com.brarelix.saveit.ui.fragments.StatusFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import unnamed.TabPagerAdapter
import java.io.File

/**
 * The statuses of one WhatsApp app in an Images and a Videos tab (StatusFragment): extra "type"
 * "business" is WhatsApp Business, which needs its purchase; otherwise WhatsApp. A tab's badge
 * counts the statuses that arrived since it loaded; selecting the tab brings them in.
 */
class OtherStatusesActivity : BaseActivity() {
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means plain WhatsApp statuses, the same as any value other than
        // "business".
        val type = intent.getStringExtra("type") ?: "normal"
        // The check runs before any layout is set, so a locked Business screen closes without
        // building its tabs.
        if (type == "business" && !isBusinessPurchased()) {
            Toast.makeText(this, "Please 'Unlock' Business Statuses by Purchasing!", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        setContentView(R.layout.activity_other_statuses)
        tabLayout = findViewById(R.id.tabLayout)
        val folder = if (type == "business") "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses"
        else "Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
        val tabs = TabPagerAdapter(this)
        // Index i becomes ADAPTER_TYPE, so the list's order makes images 0 and videos 1; the
        // notice key is per type and tab, for example business_show_notice_images.
        listOf("Images" to R.drawable.image_tab_icon, "Videos" to R.drawable.video_tab_icon).forEachIndexed { i, (title, icon) ->
            val arguments = bundleOf(
                "STATUS_CONSTANT" to type,
                "SHARED_PREFERENCE_KEY" to "${type}_show_notice_${title.lowercase()}",
                "DIRECTORY" to File(Environment.getExternalStorageDirectory(), folder).path,
                "ADAPTER_TYPE" to i
            )
            tabs.addFragment(StatusFragment.newInstance(arguments), title, icon)
        }
        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = tabs
        TabLayoutMediator(tabLayout, viewPager) { tab, i ->
            tab.text = tabs.titles[i]
            tab.setIcon(tabs.icons[i])
        }.attach()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                moveUp(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            // Reselecting calls moveUp too, so a tap on the tab already open has the same effect
            // as switching to it.
            override fun onTabReselected(tab: TabLayout.Tab) {
                moveUp(tab.position)
            }
        })
        // The banner loads only when the ad-removal purchase is absent, and its container becomes
        // visible only in the load callback.
        if (!isAdRemoved()) findViewById<AdContainerView>(R.id.adContainerView).apply {
            loadAdView(getString(R.string.banner)) { visibility = View.VISIBLE }
        }
    }

    /**
     * Finds the tab's fragment under the tag "f" plus the position; when no StatusFragment has
     * that tag, the safe cast makes the call do nothing.
     */
    private fun moveUp(position: Int) = (supportFragmentManager.findFragmentByTag("f$position") as? StatusFragment)?.moveUp()

    /** StatusFragment's call once a tab shows all its statuses: its badge goes. */
    fun updateStatusTab(position: Int) {
        tabLayout.getTabAt(position)?.removeBadge()
    }
}
