/*
 * Lets the user choose where a mode applies: either every room, or a chosen set of floors and
 * rooms. The activity reads the saved area and the floor/room list from MyApplication.modeManager
 * and hands that list to SelectEffectiveAreaAdapter. The all-room switch (onClick) and row taps
 * (updateFloorRoom) change the isSelect and isEnable flags of that list in place, then refresh the
 * adapter. The toolbar's complete item sends the isAllRoom flag and the list back through
 * saveArea.
 */
package com.rentatro.smarthome.mode

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.FloorRoomSection
import com.rentatro.smarthome.customview.DividerItemDecorator

class SelectEffectiveAreaActivity : BaseActivity(), View.OnClickListener {
    private lateinit var llAllRoomOpen: LinearLayout
    private lateinit var llAllRoomClose: LinearLayout
    private lateinit var btAllRoomOpen: Button
    private lateinit var btAllRoomClose: Button
    private lateinit var ivAllRoomEnable: ImageView
    lateinit var rlFloorRoomList: RecyclerView
    /**
     * Assigned only inside the load callback in initView, so it can be used only after the
     * floor/room list has arrived.
     */
    lateinit var mFloorRoomAdapter: SelectEffectiveAreaAdapter
    var mFloorRooms: MutableList<FloorRoomSection> = mutableListOf()
    /**
     * True when the mode applies to every room; it starts from the saved area and is changed only
     * by onClick.
     */
    internal var isAllRoom = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate returns before setting any layout, so initView never
        // runs.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_select_effective_area)
        val window: Window = this.window
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.select_effective_area), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        initView()
    }


    private fun initView() {
        llAllRoomOpen = findViewById(R.id.ll_open)
        llAllRoomClose = findViewById(R.id.ll_close)
        btAllRoomOpen = findViewById(R.id.bt_open)
        btAllRoomClose = findViewById(R.id.bt_close)

        // A null area, or one whose all is false, counts as room-by-room selection, so the close
        // button starts selected.
        val area = MyApplication.modeManager.getArea()
        if (area?.all == true) {
            btAllRoomOpen.isSelected = true
            btAllRoomClose.isSelected = false
        } else {
            btAllRoomOpen.isSelected = false
            btAllRoomClose.isSelected = true
        }
        isAllRoom = area?.all?:false
        btAllRoomOpen.setOnClickListener(this)
        btAllRoomClose.setOnClickListener(this)
        llAllRoomOpen.setOnClickListener(this)
        llAllRoomClose.setOnClickListener(this)

        rlFloorRoomList = findViewById(R.id.rl_floor_room_list)
        rlFloorRoomList.layoutManager = LinearLayoutManager(this)
        val itemDecorator = DividerItemDecorator(
            ContextCompat.getDrawable(
                this,
                R.drawable.list_divider_bf_1
            )
        )
        rlFloorRoomList.addItemDecoration(itemDecorator)
        // The list arrives through a callback that moves onto the UI thread before touching views.
        // The adapter is built around the same list object kept in mFloorRooms, so flag changes
        // made in place show after notifyDataSetChanged.
        MyApplication.modeManager.getSelectAreaFloorRoom {
            runOnUiThread {
                mFloorRooms.clear()
                mFloorRooms = it
                mFloorRoomAdapter = SelectEffectiveAreaAdapter(
                    R.layout.item_combined_select_effective_area,
                    R.layout.item_combined_select_effective_area_section,
                    mFloorRooms
                )
                rlFloorRoomList.adapter = mFloorRoomAdapter
                // Disabled rows ignore taps, and in all-room mode every row is disabled.
                mFloorRoomAdapter.setOnItemClickListener { adapter, view, i ->
                    val floorRoom = mFloorRooms[i]
                    if (floorRoom.isEnable) {
                        updateFloorRoom(floorRoom)
                    }
                }
            }
        }
    }


     /**
      * A null argument means the all-room switch changed; otherwise the tapped row is toggled.
      */
     fun updateFloorRoom(floorRoom: FloorRoomSection?) {
        if (floorRoom == null) {

            // With the switch on, every row becomes selected and disabled; with it off, every row
            // becomes enabled and cleared, so the user picks from nothing.
            val select = isAllRoom
            mFloorRooms.forEach {
                it.isEnable = !isAllRoom
                it.isSelect = select
            }
            mFloorRoomAdapter.notifyDataSetChanged()
        } else {
            // Toggling a floor header copies its new state to every room row with the same
            // floorId; for example, deselecting floor 2 clears every floor 2 room.
            if (floorRoom.isHeader) {
                floorRoom.isSelect = !floorRoom.isSelect
                mFloorRooms.filter { !it.isHeader && it.floorId == floorRoom.floorId }
                    .forEach {
                        it.isSelect = floorRoom.isSelect
                    }
            } else {
                floorRoom.isSelect = !floorRoom.isSelect
                // Clearing one room also clears its floor's header; selecting a room never sets
                // the header.
                if (!floorRoom.isSelect) {
                    mFloorRooms.firstOrNull{ it.isHeader && it.floorId == floorRoom.floorId}
                        ?.isSelect = false
                }

            }
            mFloorRoomAdapter.notifyDataSetChanged()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener {
        if (it.itemId == R.id.action_scene_complete) {
            showLoading()
            // Sends the flag and the whole list with its current flags. Both callbacks go through
            // runOnUiThread before touching the loading dialog or the screen.
            MyApplication.modeManager.saveArea(
                isAllRoom, mFloorRooms,
                {
                    runOnUiThread {
                        dismissLoading()
                        // On success the screen closes with RESULT_OK and an empty Intent; on
                        // failure it stays open and the returned message is shown as a toast.
                        setResult(RESULT_OK, Intent())
                        finish()
                    }
                },
                {
                    runOnUiThread {
                        dismissLoading()
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
        // Returns true for every item, so the toolbar treats all clicks as handled.
        true
    }


    override fun onClick(v: View?) {
        // A tap on the open views turns the switch on and a tap on the close views turns it off;
        // a tap on the side already selected changes nothing.
        if (v?.id == R.id.ll_open || v?.id == R.id.bt_open || v?.id == R.id.ll_close || v?.id == R.id.bt_close) {
            val allRoom = v?.id == R.id.ll_open || v?.id == R.id.bt_open
            // Ignoring a repeat tap stops updateFloorRoom(null) from wiping the current room
            // selection for nothing.
            if (allRoom == isAllRoom) return
            isAllRoom = allRoom
            if (isAllRoom) {
                btAllRoomOpen.isSelected = true
                btAllRoomClose.isSelected = false
            } else {
                btAllRoomOpen.isSelected = false
                btAllRoomClose.isSelected = true
            }
            updateFloorRoom(null)
        }
    }
}
