/*
 * Shows the scene icons from sceneManager in a four-column grid and lets the user pick one. A tap
 * stores the chosen icon's name through sceneManager, then finishes with RESULT_OK and an empty
 * Intent, so the choice travels through sceneManager rather than through the result.
 */
package com.rentatro.smarthome.scene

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

class SceneIconActivity : BaseActivity() {
    private lateinit var rlIconList: RecyclerView
    private val mIconAdapter: SceneIconAdapter by lazy { SceneIconAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout and list are set up only when SingleInstanceActivity.register returns
        // non-null; otherwise no content view is set.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_scene_icon)
            // 设置导航栏颜色
            window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
            setToolBar(getString(R.string.scene_icon), true)
            rlIconList = findViewById(R.id.rl_icon_list)
            rlIconList.setLayoutManager(GridLayoutManager(this, 4))
            val spacingInPixels = resources.getDimensionPixelSize(R.dimen.scene_icon_spacing)
            // The span count of 4 must match the GridLayoutManager above, or the spacing is worked
            // out for the wrong number of columns.
            rlIconList.addItemDecoration(GridSpacingItemDecoration(4, 0, spacingInPixels, false, 0))
            mIconAdapter.setOnItemClickListener(object : SceneIconAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // position indexes the same mIconList that is handed to the adapter below, so
                    // each tap maps to the icon shown at that spot.
                    MyApplication.sceneManager.saveIconUrl(MyApplication.sceneManager.mIconList[position].name)
                    setResult(RESULT_OK, Intent())
                    finish()
                }
            })
            rlIconList.setAdapter(mIconAdapter)
            mIconAdapter.setData(MyApplication.sceneManager.mIconList)
        }
    }
}
