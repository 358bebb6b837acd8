/*
 * Shows a single-choice list of repeat frequencies and returns the chosen row index to the caller
 * through setResult. The intent's "type" extra picks the list: 0 builds no list, and 312 drops the
 * entry titled R.string.once and returns positions one higher. Row clicks keep one item checked
 * and update currentPosition. The last row opens CustomFrequencyActivity under request code 311.
 * The screen closes on the toolbar complete action or on a successful custom result.
 */
package com.rentatro.smarthome.mode

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.ModeRepeatUI

class FrequencyActivity: BaseActivity() {
   private lateinit var rvFrequencyList: RecyclerView
   /**
    * Screen mode read from the "type" extra; 0 leaves the list unbuilt, and 312 selects the
    * filtered list with shifted result positions.
    */
   private var type = 0
   private var repeatList: List<ModeRepeatUI> = ArrayList()
   /**
    * Index of the checked row in repeatList, or -1 while no row is checked; it is returned as-is,
    * or plus one for type 312.
    */
   private var currentPosition = -1
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val binding = SingleInstanceActivity.register(this)
      // A null from register ends onCreate before any layout, toolbar or list is set up.
      if (binding == null) return
      //设置布局
      setContentView(R.layout.activity_frequency)
      //设置沉浸式状态栏
      window.statusBarColor = ContextCompat.getColor(this, R.color.white)
      //状态中文字和图标为天课颜色
      setLightStatusBar()

      //设置toolbar
      setLightToolBar(getString(R.string.frequency), true)
      mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
      initView()
   }

   override fun onCreateOptionsMenu(menu: Menu?): Boolean {
      menuInflater.inflate(R.menu.scene_complete, menu)
      return super.onCreateOptionsMenu(menu);
   }

   @SuppressLint("NotifyDataSetChanged")
   private fun initView() {
      type = intent.getIntExtra("type", 0)
      // Type 0 returns here, so rvFrequencyList is never initialized and currentPosition stays -1.
      if (type == 0) return
      rvFrequencyList = findViewById(R.id.rv_frequency_list)
      rvFrequencyList.layoutManager = LinearLayoutManager(this)
      val decoration = DividerItemDecoration(this@FrequencyActivity, DividerItemDecoration.VERTICAL)
      // The !! throws if the divider drawable cannot be loaded.
      decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_bf_1)!!)
      rvFrequencyList.addItemDecoration(decoration)
      val frequencyAdapter = FrequencyAdapter()
      // Checks only the clicked row and records its index; clicking the last row also opens the
      // custom frequency screen, whose result is handled in onActivityResult.
      frequencyAdapter.setOnItemClickListener { adapter, view, position ->
         repeatList.forEachIndexed { index, modeRepeatUI ->
            if (index == position) {
               modeRepeatUI.check = true
               currentPosition = index
            } else {
               modeRepeatUI.check = false
            }
            adapter.notifyDataSetChanged()
         }

         if (position == repeatList.size - 1) {
            //自定义
            val intent = Intent(this, CustomFrequencyActivity::class.java)
            startActivityForResult(intent, 311)
         }
      }

      rvFrequencyList.adapter = frequencyAdapter
      repeatList = MyApplication.modeManager.getModeRepeatUIList()
      if (type == 312) {
         val dataList = MyApplication.modeManager.getModeRepeatUIList()
         // Drops the entry titled R.string.once; for this type, positions sent back to the caller
         // are raised by one.
         repeatList = dataList.filter {
            it.title != R.string.once
         }.toMutableList()
      }

      // Preselects the row at the passed position; if that position is out of range, no row is
      // checked and currentPosition stays -1.
      if (intent.hasExtra("position")) {
         repeatList.forEachIndexed { index, modeRepeatUI ->
            if (index == intent.getIntExtra("position", 0)) {
               modeRepeatUI.check = true
               currentPosition = index
            } else {
               modeRepeatUI.check = false
            }

            // When the loop reaches the last (custom) row, currentPosition is final; unless that
            // row is the preselected one, its repeat extra data is cleared.
            if (index== repeatList.size - 1 && currentPosition != repeatList.size - 1) {
               modeRepeatUI.repeat.extra?.clear()
            }
         }
      }
      frequencyAdapter.setList(repeatList)
   }

   private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
      if (item.itemId == R.id.action_scene_complete) {
         val intent = Intent()
         intent.putExtra("position", currentPosition)
         // Type 312 overwrites the extra with currentPosition + 1, so checked row 2 is returned as
         // 3, and -1 with nothing checked becomes 0.
         if (type == 312) {
            intent.putExtra("position", currentPosition + 1)
         }
         setResult(RESULT_OK, intent)
         finish()
      }
      true
   }

   override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      // A successful custom frequency selects the last row: with 5 filtered rows, type 312 returns
      // 5; otherwise, with 6 rows, it returns 5, the last index.
      if (resultCode == RESULT_OK && requestCode == 311) {
         val intent = Intent()
         if (type == 312) {
            intent.putExtra("position", repeatList.size)
         } else {
            intent.putExtra("position", repeatList.size - 1)
         }
         setResult(RESULT_OK, intent)
         finish()
      }
   }
}
