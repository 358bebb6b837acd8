/*
 * Shows a three-page swipeable introduction, then hands off to login. onCreate records the intro
 * flag through SPUtils and fills a pager adapter with one AppIntroFragment per page, in index
 * order. It then links the pager to a dot indicator and a page listener. The listener shows the
 * enter button only on the final page, and pressing the button opens LoginActivity and finishes
 * this activity.
 */
package com.rentatro.smarthome.splash

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.util.SPUtils
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

class AppIntroActivity : BaseActivity() {
    private lateinit var mPager: ViewPager
    private lateinit var mBtDone: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_intro)
        window.statusBarColor = ContextCompat.getColor(this, R.color.gray_F5F5F5)
        setLightStatusBar()

        // The flag is written as soon as the screen is created, so it is set even if the user
        // leaves before reaching the last page.
        SPUtils.put(this, "isAppIntroShow", true)
        mPager = findViewById(R.id.viewpager)
        val fragmentManager: FragmentManager = supportFragmentManager
        val adapter = PagerAdapter(fragmentManager)
        val des0 = getString(R.string.app_intro_0)
        adapter.addFragment(AppIntroFragment.newInstance(des0, R.drawable.splash_app_intro_0), 0)
        val des1 = getString(R.string.app_intro_1)
        adapter.addFragment(AppIntroFragment.newInstance(des1, R.drawable.splash_app_intro_1), 1)
        // The last page has an empty description and the logo image, and AppIntroFragment keys its
        // spacer on that image.
        adapter.addFragment(AppIntroFragment.newInstance("", R.drawable.splash_logo), 2)
        mPager.adapter = adapter
        mPager.addOnPageChangeListener(OnPageChangeListener())
        val dotsIndicator : WormDotsIndicator = findViewById(R.id.worm_dots_indicator)
        dotsIndicator.setViewPager(mPager)
        mBtDone = findViewById(R.id.bt_enter_app)
        mBtDone.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page, while neighbouring
     * pages stay started.
     */
    private class PagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments: MutableList<Fragment> = ArrayList()
        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        fun addFragment(fragment: Fragment, position: Int) {
            // ArrayList.add(index) needs index <= size, so pages must be added in ascending order
            // from 0; for example, adding position 2 to an empty list throws
            // IndexOutOfBoundsException.
            fragments.add(position, fragment)
        }
    }

    private inner class OnPageChangeListener : ViewPager.OnPageChangeListener {
        // The enter button is only shown on the last page.
        override fun onPageSelected(position: Int) {
            // 2 is the last index of the three pages added in onCreate, so adding or removing
            // pages means changing this literal.
            if (position == 2) {
                mBtDone.visibility = View.VISIBLE
            } else {
                mBtDone.visibility = View.GONE
            }
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
}
