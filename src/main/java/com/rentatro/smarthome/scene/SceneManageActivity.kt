/*
 * Lets the user reorder, pin to top, toggle sharing of, and delete scene modes shown in a
 * draggable list, keeping the server in step. The mode list and id list are taken from
 * MyApplication.sceneManager and kept in the same order, so drag and pin-to-top actions move
 * entries in both before sort() posts the new id order. Share changes go through
 * SceneManageViewModel.setShare and update the row in place, while a delete only starts a request.
 * An MQTT ACK_MODE event received through EventBus is reported as success or shown as a failure
 * dialog, and then getModes() reloads both lists. Successful changes set RESULT_OK so the caller
 * can refresh.
 */
package com.rentatro.smarthome.scene

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.dragswipe.DragAndSwipeCallback
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.beans.mode.server.ShareEditInfo
import com.rentatro.smarthome.beans.mode.server.SceneSortInfo
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.scene.dialog.AskDialog
import com.rentatro.smarthome.scene.dialog.DeleteDialog
import com.rentatro.smarthome.scene.dialog.ModeTipDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  管理场景
 */
class SceneManageActivity : BaseActivity() {

    /**
     * Created in onCreate; it sends the setShare, deleteSceneMode and sort requests.
     */
    private lateinit var sceneManageViewModel: SceneManageViewModel
    /**
     * Backs the adapter; it must stay index-aligned with modeIdList, so position i in one list
     * matches position i in the other.
     */
    var modeList: MutableList<Mode> = ArrayList()

    /**
     * Set in onResume and onPause; ACK messages that arrive while this is false are ignored.
     */
    private var isForeground = true

    private lateinit var mAdapter: SceneManageAdapter
    private lateinit var rlSceneList: RecyclerView
    /**
     * Ordered scene ids that sort() sends to the server.
     */
    var modeIdList: MutableList<String> = ArrayList()
    /**
     * Position saved at drag start, or the row last shared or deleted; the MQTT failure dialog
     * uses it to name the scene, and -1 means none yet.
     */
    var selectIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, the activity returns with no layout, ViewModel or EventBus
        // registration.
        if (null == SingleInstanceActivity.register(this)) {
            return
        }
        setContentView(R.layout.activity_scene_manage)
        this.window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.manage), true)
        sceneManageViewModel = ViewModelProvider(this).get(SceneManageViewModel::class.java)
        initView()
        // Registration is paired with unregister in onDestroy; while registered, ACK_MODE messages
        // reach onMqttMsgReceive on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        isForeground = true
        super.onResume()
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        modeList = MyApplication.sceneManager.mModeList
        modeIdList = MyApplication.sceneManager.modeIdList
        rlSceneList = findViewById(R.id.rl_scene_list)
        rlSceneList.layoutManager = LinearLayoutManager(this)

        rlSceneList.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            this.setDrawable(ContextCompat.getDrawable(this@SceneManageActivity, R.drawable.list_divider_bg)!!)
        })

        val listener: OnItemDragListener = object : OnItemDragListener {
            override fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {
                Log.d("aaaaaaaa", "move from: " + target?.adapterPosition + " to: " + source?.adapterPosition)
            }

            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                Log.d("aaaaaaa", "drag start----" + viewHolder?.adapterPosition)
                // The start position is saved because onItemDragEnd only receives the final
                // position.
                selectIndex = viewHolder?.adapterPosition!!
            }

            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                Log.d("aaaaaaaa", "drag end --- " + viewHolder?.adapterPosition)
                // Only modeIdList is moved here, mirroring the row move the drag made in the
                // adapter; for example, with ids [a,b,c], dragging from 0 to 2 removes a and
                // inserts it at 2, giving [b,c,a].
                val modeId = modeIdList[selectIndex]
                modeIdList.removeAt(selectIndex)
                modeIdList.add(viewHolder?.adapterPosition!!, modeId)
                sort()
            }
        }

        mAdapter = SceneManageAdapter(mUserId, modeList)
        // The draggable module needs the same ItemTouchHelper that is attached to the
        // RecyclerView, so both are set before drag is enabled.
        val itemDragAndSwipeCallback = DragAndSwipeCallback(mAdapter.draggableModule)
        val touchHelper = ItemTouchHelper(itemDragAndSwipeCallback)
        touchHelper.attachToRecyclerView(rlSceneList)
        mAdapter.draggableModule.apply { itemTouchHelper = touchHelper; isDragEnabled = true }
        mAdapter.draggableModule.setOnItemDragListener(listener)
        rlSceneList.adapter = mAdapter

        // Handles the delete, share and pin-to-top buttons inside each row.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ib_delete -> {
                    showDeleteDialog(position)
                }
                R.id.ib_share -> {
                    showShareTipDialog(position)
                }
                R.id.ib_top -> {
                    // Pin to top moves the entry to index 0 in both lists so they stay aligned;
                    // for example, position 2 in [a,b,c] gives [c,a,b]. It then redraws the list
                    // and posts the new order.
                    val mode = modeList[position]
                    val modeId = modeIdList[position]
                    modeList.removeAt(position)
                    modeIdList.removeAt(position)
                    modeList.add(0, mode)
                    modeIdList.add(0, modeId)
                    mAdapter.notifyDataSetChanged()
                    sort()
                }
            }
        }
    }

    private fun showShareTipDialog(position: Int) {
        val mode = modeList[position]
        val shared = mode.shared
        // The question wording depends on the current shared flag; a null flag counts as not
        // shared.
        val action = if (shared == true) {
            "私有"
        } else {
            "公开"
        }
        // Removes any earlier dialog with the same tag so that only one is shown.
        removeFragmentByTag("Dialog")
        val arg = Bundle()
        arg.putString("tip1", "是否设置\"" + mode.name + "\"" + action + "?")
        arg.putString("confirm", "确认")
        arg.putString("cancel", "取消")
        val dialog = AskDialog()
        dialog.setConfirmListener(object : AskDialog.OnConfirmListener {
            override fun onConfirm() {
                showLoading()
                selectIndex = position
                // Sends the opposite of the current state: 0 when shared is true, otherwise 1. On
                // success the local flag becomes share == 1 and only this row is redrawn; on
                // failure only the loading indicator is hidden.
                val share = if (mode.shared == true) 0 else 1
                showLoading()
                sceneManageViewModel.setShare(ShareEditInfo(mode._id, share), mUserId, mToken, {
                    setResult(Activity.RESULT_OK, Intent())
                    modeList[position].shared = share == 1
                    mAdapter.notifyItemChanged(position)
                    dismissLoading()
                }, {
                    dismissLoading()
                })
            }
        })
        dialog.arguments = arg

        dialog.show(supportFragmentManager, "Dialog")
    }


    private fun showDeleteDialog(position: Int) {
        val mode = modeList[position]
        removeFragmentByTag("deleteDialog")
        val arg = Bundle()
        arg.putString("tip", "\"" + mode.name + "\"" + "吗?")
        val dialog = DeleteDialog()
        dialog.setConfirmListener(object : DeleteDialog.OnConfirmListener {
            override fun onConfirm() {
                // The list is not changed here. The delete result is reported by an ACK_MODE
                // message with cmd "del", which onMqttMsgReceive handles by showing the outcome
                // and reloading the list.
                showLoadingWithTimeOut("删除" + mode.name, 20)
                selectIndex = position
                sceneManageViewModel.deleteSceneMode(mUserId, mToken, mode._id) {
                    dismissLoading()
                }
            }
        })
        dialog.arguments = arg
        dialog.show(supportFragmentManager, "deleteDialog")
    }

    private fun sort() {
        showLoading()
        // Sends the home id together with the whole ordered id list. On success it calls
        // sceneManager.setHomeScene and sets RESULT_OK; on failure it shows the error text in a
        // toast.
        sceneManageViewModel.sort(SceneSortInfo(mHomeId, modeIdList), mUserId, mToken, {
            dismissLoading()
            MyApplication.sceneManager.setHomeScene()
            setResult(Activity.RESULT_OK, Intent())
        }, {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            dismissLoading()
        })
    }

    /**
     * 接收mqtt消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(message: MessageWrap) {
        // Every ACK_MODE message hides the loading indicator before any filtering.
        if (message.message == JJMqttService.ACK_MODE) {
            dismissLoading()
            val payload = (message.value as AckModeMessage)
            if (payload.senderId == mUserId) {
                // Only acts on messages sent by this user, with cmd "update" or "del", while the
                // activity is in the foreground.
                if (isForeground) {
                    val cmd = payload.payload?.cmd
                    if ("update" == cmd || "del" == cmd) {
                        // A result of "0" means success; any other value shows a failure dialog.
                        if ("0" == payload.result) {
                            if (payload.senderId == mUserId) {
                                if (cmd == "del") {
                                    Toast.makeText(this,"删除成功",Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this,"保存成功",Toast.LENGTH_SHORT).show()
                                }
                               setResult(Activity.RESULT_OK, Intent())
                            }
                        } else {
                            // The title is the scene name at selectIndex, or an empty string when
                            // that index is out of range, followed by the server's resultMsg.
                            val msg = (modeList.getOrNull(selectIndex)?.name ?: "") + " " + payload.resultMsg
                            removeFragmentByTag("modeTipDialog")
                            val arg = Bundle()
                            arg.putString("title", msg)
                            val dialog = ModeTipDialog()
                            dialog.arguments = arg
                            dialog.show(supportFragmentManager, "modeTipDialog")
                        }
                        // Reloads after both success and failure so the list matches the server.
                        getModes()
                    }
                }
            }
        }
    }

    /**
     * 获取场景列表
     */
    private fun getModes() {
        showLoading()
        // Both callbacks wrap their work in runOnUiThread so the views are updated on the main
        // thread.
        MyApplication.sceneManager.getModes(mUserId, mToken, mHomeId, {
            runOnUiThread {
                dismissLoading()
                // Rebinds both fields to the scene manager's lists and gives modeList to the
                // adapter, so later drag, pin-to-top and click handling use the refreshed data.
                modeList = MyApplication.sceneManager.mModeList
                modeIdList = MyApplication.sceneManager.modeIdList
                mAdapter.setNewData(modeList)
            }
        }, {
            runOnUiThread {
                dismissLoading()
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
