/*
 * A ViewPager that ignores touch input, so pages change only through addFragment. That method adds
 * a fragment to the inner FragmentTabAdapter, refreshes the pager and jumps straight to the new
 * last page. It only works when the pager's adapter is a FragmentTabAdapter; any other adapter, or
 * none, makes the call do nothing.
 */
package com.brinetia.telvolio.main

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.agegender.MixlistFragment

class MainActivityViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Fragment instance exposed to callers; it is not added to the fragment adapter.
     * */
    val mixlistFragment = MixlistFragment()

    /**
     * Shows the newly added fragment. For example, adding a third fragment moves the pager to
     * index 2 without a scroll animation.
     */
    fun addFragment(fragment: Fragment) {
        (adapter as? FragmentTabAdapter)?.let {
            it.addFragment(fragment)
            // Called before setCurrentItem so that the pager sees the larger page count before it
            // moves to the new index.
            it.notifyDataSetChanged()
            setCurrentItem(it.fragments.size - 1, false)
        }
    }

    inner class FragmentTabAdapter(manager: FragmentManager)
        : FragmentPagerAdapter(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Page order is insertion order, and getCount and getItem both read from this list.
         */
        val fragments = ArrayList<Fragment>()
        fun addFragment(fragment: Fragment) {
            fragments += fragment
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }


    // Prevent scrolling on the ViewPager
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false here and in onInterceptTouchEvent means swipes never reach the pager's
        // own scrolling, while child views still get their touches.
        return false
    }

}
