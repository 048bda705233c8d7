package com.brarelix.saveit.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Only the visible page reaches RESUMED; the other pages are held at STARTED.
 */
class TabPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(
    manager,
    BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {
    /**
     * The fragment and title lists are parallel; add and remove always change the same index in
     * both. Titles are unique.
     */
    private val mFragmentList: MutableList<Fragment> = ArrayList()
    private val mFragmentTitleList: MutableList<String> = ArrayList()

    override fun getItem(position: Int) = mFragmentList[position]

    override fun getCount() = mFragmentList.size

    /**
     * Each page is known by its title, not its position, so after a removal the pager drops the
     * removed fragment and moves the later ones down.
     */
    override fun getItemId(position: Int) = mFragmentTitleList[position].hashCode().toLong()

    override fun getItemPosition(`object`: Any) = mFragmentList.indexOf(`object`).let { if (it < 0) POSITION_NONE else it }

    /**
     * Titles are stored but never shown; every tab gets an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence = ""

    fun addFragment(fragment: Fragment, title: String) {
        mFragmentList.add(fragment)
        mFragmentTitleList.add(title)
        notifyDataSetChanged()
    }

    fun removeFragment(index: Int) {
        mFragmentList.removeAt(index)
        mFragmentTitleList.removeAt(index)
        notifyDataSetChanged()
    }

    fun isGamesTabExist(): Boolean {
        return try {
            // The games tab is present exactly when a fourth fragment exists, so it must be added
            // fourth.
            mFragmentList[3]
            true
        } catch (e: IndexOutOfBoundsException) {
            false
        }
    }
}
