/*
 * Supplies the three pages of a ViewPager2: home at position 0, profile at 1 and history at 2. Any
 * other position falls back to a new home page.
 */
package com.selderix.passenger

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainPagerAdapter(
    activity: FragmentActivity
) : FragmentStateAdapter(activity) {

    private var historyFragment: HistoryFragment? = null
    private var profileFragment: ProfileFragment? = null

    override fun getItemCount(): Int = 3

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> HomeFragment.newInstance()
            // The most recently created profile and history fragments are kept in fields.
            1 -> ProfileFragment().also { profileFragment = it }
            2 -> HistoryFragment().also { historyFragment = it }
            else -> HomeFragment.newInstance()
        }
    }
}
