/*
 * Shows one vertical tab per room next to a two-column grid of that room's devices for scene
 * selection. The room list must arrive through updateData before onCreateView, because the view
 * builds its tabs and empty state from it only once. The device adapter writes selections into the
 * host SceneRoomActivity's selectedModeDeviceMap. Selecting or reselecting a tab records
 * roomPosition and loads that room's devices into the single adapter.
 */
package com.rentatro.smarthome.scene

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.beans.mode.RoomDetail

import java.util.ArrayList

import q.rorbin.verticaltablayout.VerticalTabLayout
import q.rorbin.verticaltablayout.widget.ITabView
import q.rorbin.verticaltablayout.widget.QTabView
import q.rorbin.verticaltablayout.widget.TabView

/**
 * 场景智能-房间设备选择器
 */
class RoomDevicesFragment : Fragment() {

    /**
     * Index of the room last selected. It is also passed to setTabSelected during view creation.
     */
    var roomPosition: Int = 0
    /**
     * Starts empty, and with an empty list the fragment shows the empty text and hides the grid.
     */
    private var roomDetails: List<RoomDetail> = ArrayList()
    private lateinit var mView: View
    private lateinit var tabRoomTab: VerticalTabLayout
    private lateinit var rlDeviceList: RecyclerView
    private lateinit var tvEmpty: TextView

    private lateinit var mDeviceAdapter: RoomDeviceAdapter

    fun updateData(data: List<RoomDetail>) {
        roomDetails = data
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mView = inflater.inflate(R.layout.fragment_room_devices, container, false)
        tabRoomTab = mView.findViewById(R.id.scene_edit_rooms_tab)
        rlDeviceList = mView.findViewById(R.id.rl_devices)
        tvEmpty = mView.findViewById(R.id.tv_empty)
        // The cast requires the host to be SceneRoomActivity. Its map is never cleared here, so
        // selections from every room shown accumulate in it.
        mDeviceAdapter = RoomDeviceAdapter(
            requireContext(),
            (activity as SceneRoomActivity).selectedModeDeviceMap)
        rlDeviceList.layoutManager = GridLayoutManager(requireContext(), 2)
        val headerSpacing = resources.getDimensionPixelSize(R.dimen.fab_margin) //一列Margin
        val bottomSpacing = resources.getDimensionPixelSize(R.dimen.home_device_spacing) //上下Margin
        rlDeviceList.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                headerSpacing,
                bottomSpacing,
                false,
                0
            )
        )

        rlDeviceList.adapter = mDeviceAdapter
        if (roomDetails.isNotEmpty()) {
            tvEmpty.visibility = View.GONE
            rlDeviceList.visibility = View.VISIBLE
        } else {
            tvEmpty.visibility = View.VISIBLE
            rlDeviceList.visibility = View.GONE
        }

        // Both callbacks do the same work, so tapping the current tab again reloads its devices.
        tabRoomTab.addOnTabSelectedListener(object : VerticalTabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabView?, position: Int) {
                roomPosition = position
                if (roomDetails.isNotEmpty()) {
                    tabRoomTab.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                    updateDeviceData(position)
                } else {
                    tabRoomTab.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                }
            }

            override fun onTabReselected(tab: TabView?, position: Int) {
                roomPosition = position
                if (roomDetails.isNotEmpty()) {
                    tabRoomTab.visibility = View.VISIBLE
                    tvEmpty.visibility = View.GONE
                    updateDeviceData(position)
                } else {
                    tabRoomTab.visibility = View.GONE
                    tvEmpty.visibility = View.VISIBLE
                }
            }
        })
        tabRoomTab.setTabSelected(roomPosition)

        // 创建房间tab
        roomDetails.forEach {
            // Tabs are added in roomDetails order, so a tab's position indexes roomDetails
            // directly in updateDeviceData.
            val title: ITabView.TabTitle = ITabView.TabTitle.Builder()
                .setTextSize(15)
                .setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.color_B9945A),
                    ContextCompat.getColor(requireContext(), R.color.white)
                )
                .setContent(it.roomName)
                .build()
            tabRoomTab.addTab(QTabView(context).setTitle(title) as TabView)
        }

        return mView
    }

    /**
     * 房间切换时，刷新设备数据
     */
    private fun updateDeviceData(position: Int) {
        // The adapter only gets new data when the room has devices. An empty room just swaps the
        // grid for the empty text.
        if (roomDetails[position].devices.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            rlDeviceList.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rlDeviceList.visibility = View.VISIBLE
            mDeviceAdapter.setData(roomDetails[position].devices)
        }
    }

    /**
     * Takes no arguments, so rooms must be supplied afterwards through updateData.
     */
    companion object {
        @JvmStatic
        fun newInstance() = RoomDevicesFragment()
    }
}
