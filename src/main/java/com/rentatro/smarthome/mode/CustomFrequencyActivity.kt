/*
 * Lets the user pick which weekdays a mode repeats on, working on the ModeRepeat taken from the
 * mode manager's repeat UI list at the index given by the intent's "position" extra. initView
 * builds seven Frequency rows, one per day, each checked when the repeat's extra list already
 * holds that day's value. Tapping a row flips its check and redraws it. The toolbar's complete
 * action rewrites the repeat's extra list from the checked rows and finishes with RESULT_OK. No
 * data travels in the result intent; the choice exists only in that repeat object.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Frequency
import com.rentatro.smarthome.beans.mode.ModeRepeat
import com.rentatro.smarthome.beans.mode.ModeRepeatUI

class CustomFrequencyActivity : BaseActivity() {

    private lateinit var rvFrequencyList: RecyclerView

    /**
     * Seven day rows, where index equals day value (0 Sunday through 6 Saturday). The click
     * handler indexes this list by adapter position, which lines up because the rows reach the
     * adapter in the same order.
     */
    private var data = mutableListOf<Frequency>()

    /**
     * Stays null until initView runs. Every use is a safe call, so a null repeat or a null extra
     * leaves all days unchecked and makes the complete action store nothing.
     */
    private var repeat: ModeRepeat? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When registration returns null, onCreate stops before any layout, toolbar or list is set
        // up.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_custom_frequency)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)

        setLightStatusBar()
        setLightToolBar(getString(R.string.custom), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        initView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener = object : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.action_scene_complete -> {
                    // Clearing first leaves extra holding exactly the checked values in
                    // Sunday-first order. For example, Monday and Friday checked gives [1, 5], and
                    // nothing checked gives an empty list.
                    repeat?.extra?.clear()
                    val checkedData = data.filter { it.check }
                    val checkedFrequencyIds = checkedData.map { it.value }
                    checkedFrequencyIds.forEach {
                        repeat?.extra?.add(it)
                    }
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            // Returns true for every item, so all toolbar menu clicks count as consumed.
            return true
        }
    }

    private fun initView() {
        rvFrequencyList = findViewById(R.id.rv_frequency_list)
        rvFrequencyList.layoutManager = LinearLayoutManager(this)
        val decoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_bf_1)!!)
        rvFrequencyList.addItemDecoration(decoration)
        val adapter = CustomFrequencyAdapter()
        // The lambda's adapter parameter shadows the outer one. Only the tapped row is redrawn.
        adapter.setOnItemClickListener { adapter, view, position ->
            data[position].check = !data[position].check
            adapter.notifyItemChanged(position)
        }
        rvFrequencyList.adapter = adapter
        // With no "position" extra the index defaults to 4. An index outside the list or an
        // element that is not a ModeRepeatUI throws here.
        repeat = (MyApplication.modeManager.getModeRepeatUIList()[intent.getIntExtra("position", 4)] as ModeRepeatUI).repeat
        data.apply {
            clear()
            // Each day is checked when extra contains its value. For example, extra [0, 6] checks
            // only Sunday and Saturday.
            add(Frequency(R.string.sunday, repeat?.extra?.any { it == 0 } == true, 0))
            add(Frequency(R.string.monday, repeat?.extra?.any { it == 1 } == true, 1))
            add(Frequency(R.string.tuesday, repeat?.extra?.any { it == 2 } == true, 2))
            add(Frequency(R.string.wednesday, repeat?.extra?.any { it == 3 } == true, 3))
            add(Frequency(R.string.thursday, repeat?.extra?.any { it == 4 } == true, 4))
            add(Frequency(R.string.friday, repeat?.extra?.any { it == 5 } == true, 5))
            add(Frequency(R.string.saturday, repeat?.extra?.any { it == 6 } == true, 6))
        }
        adapter.setList(data)
    }

}
