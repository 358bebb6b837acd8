/*
 * Shows the mode icons from MyApplication.modeManager.modeIconList in a four-column grid, and when
 * one is tapped, saves its icon_id through modeManager.saveIconUrl, returns RESULT_OK and closes.
 * The same list feeds both the adapter and the click handler, so a clicked position maps straight
 * back to its entry. All setup depends on SingleInstanceActivity.register returning non-null.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.GridSpacingItemDecoration

class ModeIconActivity : BaseActivity() {
    private val mIconAdapter: ModeIconAdapter by lazy {
        ModeIconAdapter(this)
    }
    private lateinit var rlIconList: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, none of the block runs, so no layout, list or listener is
        // set up.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_mode_icon)

            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            setLightToolBar(getString(R.string.scene_icon), true)


            rlIconList = findViewById(R.id.rl_icon_list)
            // The span count of 4 must match the first argument of the spacing decoration below,
            // or the spacing will not line up with the columns.
            rlIconList.layoutManager = GridLayoutManager(this, 4)
            val gridSpacingItemDecoration = GridSpacingItemDecoration(
                4,
                0,
                resources.getDimensionPixelSize(R.dimen.scene_icon_spacing),
                false,
                0
            )
            rlIconList.addItemDecoration(gridSpacingItemDecoration)

            mIconAdapter.setOnItemClickListener(object : ModeIconAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // The position indexes the same modeIconList passed to setData below, so the
                    // two only agree while that list is left unchanged.
                    MyApplication.modeManager.saveIconUrl(MyApplication.modeManager.modeIconList[position].icon_id)
                    // The Intent carries no extras; the caller sees only RESULT_OK and must read
                    // the chosen icon from modeManager.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()
                }
            })
            rlIconList.adapter = mIconAdapter
            mIconAdapter.setData(MyApplication.modeManager.modeIconList)
        }
    }
}
