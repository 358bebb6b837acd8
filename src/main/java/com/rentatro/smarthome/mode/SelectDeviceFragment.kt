/*
 * Shows a vertical strip of room tabs next to a two-column device grid, used to pick devices for a
 * mode. The host activity must be a SelectDeviceActivity. Its type and its two selection maps are
 * handed to SelectDeviceAdapter, and type 313 switches both the tabs and the grid from roomDetails
 * to inputRoomDetails. Callers must supply the room lists through updateData or updateInputData
 * before onCreateView runs, because the tabs and the first empty state are built from them there.
 * Selecting or reselecting a tab stores roomPosition and loads that room's devices into the
 * adapter through updateDeviceData.
 */
package com.rentatro.smarthome.mode

import android.graphics.Typeface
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
import com.rentatro.smarthome.beans.mode.InputRoomCategory
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.beans.mode.RoomDetail
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo

import q.rorbin.verticaltablayout.VerticalTabLayout
import q.rorbin.verticaltablayout.widget.ITabView
import q.rorbin.verticaltablayout.widget.QTabView
import q.rorbin.verticaltablayout.widget.TabView

class SelectDeviceFragment : Fragment() {
  private lateinit var tabRoomTab: VerticalTabLayout
  private lateinit var rlDeviceList: RecyclerView
  private lateinit var tvEmpty: TextView
  private lateinit var mDeviceAdapter: SelectDeviceAdapter

  private lateinit var mView: View
  /**
   * Both lists start empty, so the empty message shows when no data was supplied before the view
   * was built.
   */
  private var roomDetails = mutableListOf<RoomDetail>()
  private var inputRoomDetails = mutableListOf<InputRoomCategory>()
  /**
   * Index of the current room tab. It is a field, so a rebuilt view passes it to setTabSelected
   * again.
   */
  var roomPosition = 0

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    mView = inflater.inflate(R.layout.fragment_room_devices, container, false)

    tabRoomTab = mView.findViewById(R.id.scene_edit_rooms_tab)
    rlDeviceList = mView.findViewById(R.id.rl_devices)
    tvEmpty = mView.findViewById(R.id.tv_empty)

    // The cast throws ClassCastException under any other host activity. Because the adapter shares
    // the activity's maps, selections land there directly.
    mDeviceAdapter = SelectDeviceAdapter((activity as SelectDeviceActivity).type, (activity as SelectDeviceActivity).selectedModeDeviceMap, (activity as SelectDeviceActivity).selectedModeInputMap)
    // The column count of 2 matches the first argument passed to GridSpacingItemDecoration.
    rlDeviceList.layoutManager = GridLayoutManager(requireContext(), 2)
    val lr = resources.getDimensionPixelSize(R.dimen.fab_margin)// desLeftRight
    val bt = resources.getDimensionPixelSize(R.dimen.home_device_spacing)//desTopBottom
    rlDeviceList.addItemDecoration(
      GridSpacingItemDecoration(
        2,
        lr,
        bt,
        false,
        0
      )
    )
    rlDeviceList.adapter = mDeviceAdapter

    // The grid is hidden only when both room lists are empty. Otherwise the grid stays visible
    // until a tab loads its devices.
    if (roomDetails.isEmpty() && inputRoomDetails.isEmpty()) {
      tvEmpty.visibility = View.VISIBLE
      rlDeviceList.visibility = View.GONE
    } else {
      tvEmpty.visibility = View.GONE
      rlDeviceList.visibility = View.VISIBLE
    }
    // Both callbacks run the same steps, so tapping the current tab again reloads that room.
    tabRoomTab.addOnTabSelectedListener(object : VerticalTabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabView?, position: Int) {
        roomPosition = position
        // With no rooms at all, the tab strip is hidden as well as the grid.
        if (roomDetails.isEmpty() && inputRoomDetails.isEmpty()) {
          tabRoomTab.visibility = View.GONE
          tvEmpty.visibility = View.VISIBLE
        } else {
          tabRoomTab.visibility = View.VISIBLE
          tvEmpty.visibility = View.GONE
          updateDeviceData(position)
        }
      }

      override fun onTabReselected(tab: TabView?, position: Int) {
        roomPosition = position
        if (roomDetails.isEmpty() && inputRoomDetails.isEmpty()) {
          tabRoomTab.visibility = View.GONE
          tvEmpty.visibility = View.VISIBLE
        } else {
          tabRoomTab.visibility = View.VISIBLE
          tvEmpty.visibility = View.GONE
          updateDeviceData(position)
        }
      }

    })
    tabRoomTab.setTabSelected(roomPosition)
    // One tab is added per room in list order, so tab index N matches list index N in
    // updateDeviceData. Only room tabs for types other than 313 get a bold title.
    if((activity as SelectDeviceActivity).type==313){
      //输入
      inputRoomDetails.forEach {
        val tabTitle = ITabView.TabTitle.Builder()
          .setTextSize(15)
          .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_333333), ContextCompat.getColor(requireContext(), R.color.black_333333))
          .setContent(it.roomName)
          .build()
        tabRoomTab.addTab(QTabView(context).setTitle(tabTitle))
      }
    }else{
      roomDetails.forEach {
        val tabTitle = ITabView.TabTitle.Builder()
          .setTextSize(15)
          .setTextColor(ContextCompat.getColor(requireContext(), R.color.black_333333), ContextCompat.getColor(requireContext(), R.color.black_333333))
          .setContent(it.roomName)
          .build()
        tabRoomTab.addTab(QTabView(context).setTitle(tabTitle).apply {
          titleView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        }
        )
      }
    }
    return mView
  }
  private fun updateDeviceData(position:Int) {
    // Shows the grid when either list has a room with devices at this index. For example, position
    // 1 with a roomDetails of size 1 fails the first test and is decided by inputRoomDetails. In
    // all other cases the empty message is shown.
    if (roomDetails.size > position && roomDetails[position].devices.isNotEmpty() ||
      inputRoomDetails.size > position && inputRoomDetails[position].devices.isNotEmpty()
      ) {
      tvEmpty.visibility = View.GONE
      rlDeviceList.visibility = View.VISIBLE
      if((activity as SelectDeviceActivity).type==313){
        //输入
        mDeviceAdapter.setInputData(inputRoomDetails[position].devices)
      }else{
        mDeviceAdapter.setData(roomDetails[position].devices)
      }
    } else {
      tvEmpty.visibility = View.VISIBLE
      rlDeviceList.visibility = View.GONE
    }
  }

  /**
   * Keeps the caller's list and does not redraw anything. The new data takes effect on the next
   * onCreateView or tab selection.
   */
  fun updateData(data: MutableList<RoomDetail>) {
    roomDetails = data
  }
  fun updateInputData(data: MutableList<InputRoomCategory>) {
    inputRoomDetails = data
  }
  companion object {
    /**
     * Takes no arguments; room data reaches the fragment only through updateData and
     * updateInputData.
     */
    @JvmStatic
    fun newInstance() =
      SelectDeviceFragment()
  }
}
