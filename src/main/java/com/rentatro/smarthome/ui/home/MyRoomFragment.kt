/*
 * Shows the user's chosen rooms as cards that carry their sensor readings, and lets the user open,
 * remove or add rooms. Data comes from the parent HomeFragment's view model: getData asks it to
 * load rooms, the observer stores the result in myRoomList, and setView rebuilds the adapter rows
 * from that list. Deleting edits homeManager's room list first and then asks the view model to
 * save it. An edit screen that returns RESULT_OK triggers a reload, and MQTT report events from
 * EventBus redraw the same rooms so their readings refresh without a new request.
 */
package com.rentatro.smarthome.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.MyRoom
import com.rentatro.smarthome.beans.home.MyRoomDetail
import com.rentatro.smarthome.floor.FloorListActivity
import com.rentatro.smarthome.floor.RoomListActivity
import com.rentatro.smarthome.mqtt.MQTTHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

const val EDIT_ROOM = "edit_room"
const val EDIT_ROOM_REQUEST_CODE = 100

/**
 * Room count at which the add-room footer is hidden: with 2 rooms the footer is shown, and with 3
 * or more it is removed.
 */
const val MY_ROOM_NUM = 3

class MyRoomFragment : Fragment() {
    private lateinit var adapter: MyRoomAdapter
    /**
     * Latest rooms from the view model. It can include rooms without sensor properties, so its
     * indexes need not match adapter rows.
     */
    private var myRoomList: List<MyRoom> = ArrayList()

    /**
     * Inflated once in initRecyclerView and reused by setView, so initRecyclerView must run before
     * the first setView call.
     */
    private lateinit var mFootView: View

    companion object {
        @JvmStatic
        fun newInstance() = MyRoomFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_room, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration lasts from attach to detach, which is longer than the view exists, so
        // handlers must check for a missing view.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come before the observer and getData, because setView uses the lateinit adapter and
        // mFootView.
        initRecyclerView()
        (parentFragment as HomeFragment).homeViewModel.myRoomListData.observe(
            viewLifecycleOwner,
            Observer { response ->
                response.error?.let {
                    (requireActivity() as BaseActivity).dismissLoading()
                    (requireActivity() as BaseActivity).showNetworkActionError(it)
                }
                // Both the error branch and the data branch dismiss the loading shown by getData
                // or deleteMyRoom.
                response.data?.let {
                    (requireActivity() as BaseActivity).dismissLoading()
                    myRoomList = it
                    setView()
                }
            })
        // Called after the observer is attached so that the response is delivered to it.
        getData()
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rlMyRoomList).layoutManager =
            LinearLayoutManager(context)
        val itemDecoration = DividerItemDecoration(
             requireContext(),
            DividerItemDecoration.VERTICAL
        )
        ContextCompat.getDrawable(requireContext(),R.drawable.list_divider_trans_10)?.let {
            itemDecoration.setDrawable(it)
        }
        requireView().findViewById<RecyclerView>(R.id.rlMyRoomList).addItemDecoration(itemDecoration)
        adapter = MyRoomAdapter(R.layout.item_my_room)
        requireView().findViewById<RecyclerView>(R.id.rlMyRoomList).adapter=adapter

        // Row clicks and the ll_my_room child click open the same screen with the same extras. The
        // "position" extra is an index into homeManager's list, not the adapter row.
        adapter.setOnListClickListener(object : MyRoomAdapter.OnListClickListener {
            override fun onListClick(view: View, position: Int) {
                val roomListIntent =
                    Intent(
                        requireContext(),
                        RoomListActivity::class.java
                    )
                roomListIntent.putExtra("type", "my_room")
                roomListIntent.putExtra(
                    "position",
                    myRoomTab(position)
                )
                startActivityForResult(
                    roomListIntent,
                    EDIT_ROOM_REQUEST_CODE
                )
            }
        })

        adapter.setOnItemChildClickListener(object : OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                when (view.id) {
                    R.id.ll_control_my_room -> {
                        deleteMyRoom(i)
                    }
                    R.id.ll_my_room -> {
                        val roomListIntent =
                            Intent(
                                requireContext(),
                                RoomListActivity::class.java
                            )
                        roomListIntent.putExtra("type", "my_room")
                        roomListIntent.putExtra(
                            "position",
                            myRoomTab(i)
                        )
                        startActivityForResult(
                            roomListIntent,
                            EDIT_ROOM_REQUEST_CODE
                        )
                    }
                }
            }

        })
        // A single footer instance is reused: setView adds and removes it as the room count
        // crosses MY_ROOM_NUM.
        mFootView = View.inflate(context, R.layout.foot_my_room, null)
        mFootView.findViewById<LinearLayout>(R.id.ll_add_room)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    val editRoomIntent =
                        Intent(requireContext(), FloorListActivity::class.java).apply {
                            putExtra("type", EDIT_ROOM)
                        }
                    startActivityForResult(editRoomIntent,
                        EDIT_ROOM_REQUEST_CODE
                    )
                }
            })
    }

    /** The room list's tab of the room in adapter row [row]: rows leave out rooms without sensor properties. */
    private fun myRoomTab(row: Int) =
        MyApplication.homeManager.myRoomList.indexOfFirst { it._id == adapter.data[row].room._id }

    private fun deleteMyRoom(position: Int) {
        // The id is read from the adapter row because rows can skip rooms. removeAll drops every
        // entry with that id, including duplicates.
        val roomId = adapter.data[position].room._id
        MyApplication.homeManager.myRoomList.removeAll { it._id == roomId }
        (requireActivity() as BaseActivity).showLoading()
        (parentFragment as HomeFragment).homeViewModel.editMyRoom()
    }

    private fun getData() {
        (requireActivity() as BaseActivity).showLoading()
        (parentFragment as HomeFragment).homeViewModel.getMyRoom()
    }

    /*
    按房间数量显示或隐藏添加房间的底部视图，并刷新各房间的传感器属性列表
     */
    private fun setView() {
        // The footerLayoutCount checks keep the footer from being added twice, or removed when it
        // is absent.
        if (myRoomList.size >= MY_ROOM_NUM) {
            if (adapter.footerLayoutCount > 0) {
                adapter.removeAllFooterView()
            }
        } else {
            if (adapter.footerLayoutCount == 0) {
                adapter.addFooterView(mFootView)
            }
        }
        val myRoomDetailList = ArrayList<MyRoomDetail>()
        for (i in myRoomList) {
            // Rooms with a null sensor property are left out. For example, with 3 rooms and one
            // lacking properties, the list shows 2 rows, but the footer stays hidden because the
            // count uses myRoomList.
            MyApplication.homeManager.getRoomSensorProperty(i._id)?.let {
                myRoomDetailList.add(MyRoomDetail(i, it))
            }
        }
        adapter.setList(myRoomDetailList)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results leave the current list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                EDIT_ROOM_REQUEST_CODE -> {
                  getData()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        // Skips events when there is no view. That is the case before onActivityCreated, when
        // adapter and mFootView are not yet initialized, and after the view is destroyed.
        if (view == null) return
        when (messageWrap.message) {
            // Only REPORT messages are handled. setView redraws from the stored myRoomList and
            // re-reads each room's properties from homeManager.
            MQTTHelper.REPORT -> {
                (requireActivity() as BaseActivity).dismissLoading()
                setView()
            }
        }
    }
}
