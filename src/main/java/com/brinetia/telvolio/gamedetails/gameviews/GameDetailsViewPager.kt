/*
 * A ViewPager subclass with an inner fragment adapter whose pages come only from its mutable
 * fragments list, and one GameDetailsFragment created with the pager; pages appear only after
 * callers fill that list.
 */
package com.brinetia.telvolio.gamedetails.gameviews

import android.content.Context
import android.util.AttributeSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.details.GameDetailsFragment

class GameDetailsViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page's fragment is resumed,
     * while off-screen pages stay started.
     */
    inner class FragmentListAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        internal val fragments = ArrayList<Fragment>()

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            // Positions at or past fragments.size throw, so the list must be filled before the
            // pager asks for that page.
            return fragments[position]
        }
    }

    internal val gameDetailsFragment = GameDetailsFragment()
}
