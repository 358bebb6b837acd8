/*
 * Shows the home's scene list and lets the user run, edit, delete, or inspect a scene's timer or
 * last failure. Data flows from MyApplication.sceneManager.getModes into SceneListAdapter. A row
 * click opens ActionDialog, whose callbacks lead to runMode, SceneEditActivity or
 * showDeleteDialog. The isOperateing flag and selectIndex hold one pending operation; a timeout
 * runnable, a request-failure callback or an ACK_MODE message from EventBus releases it. A
 * matching ACK_MODE message received while in the foreground also reloads the list from the
 * server.
 */
package com.rentatro.smarthome.scene

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.mode.dialog.ActionDialog
import com.rentatro.smarthome.scene.dialog.DeleteDialog
import com.rentatro.smarthome.scene.dialog.FailInfoDialog
import com.rentatro.smarthome.scene.dialog.ModeTipDialog
import com.rentatro.smarthome.scene.dialog.TimerDialog
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.TimeUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 场景主页，场景列表
 */
class SceneListActivity : BaseActivity() {
    /**
     * Request codes for startActivityForResult. onActivityResult handles both the same way: on
     * RESULT_OK it rebinds the adapter from sceneManager.mModeList, and any other result leaves
     * the list unchanged.
     */
    companion object {
        const val MANAGE = 200
        const val REQUEST_EDIT = 201
    }

    private lateinit var rvSceneList: RecyclerView
    /**
     * While true, row, child-icon and add clicks are all ignored. It is set when a run, delete or
     * timer edit starts, and cleared by the timeout runnables, failure callbacks or the ACK
     * handler.
     */
    var isOperateing = false
    /**
     * Row of the pending operation, or -1 before any operation has started. The runnables and the
     * ACK handler update this row, and the ACK handler reads names with getOrNull so that -1 does
     * not throw.
     */
    internal var selectIndex = -1
    internal lateinit var mAdapter: SceneListAdapter
    internal lateinit var sceneListViewModel: SceneListViewModel

    /**
     * Cleared in onPause, so ACK handling beyond dismissing the loading view is skipped while the
     * screen is not resumed.
     */
    private var isForeground = true
    //场景操作超时视图显示
    private val mShowTimeOutRunnable = Runnable {
        // Posted by runMode 20 s after publishing. If no "run" ACK cancels it first, it restores
        // the row with state 1, the value used whenever an operation ends, and releases the lock.
        mAdapter.updateItemShow(selectIndex,1)
        Toast.makeText(this@SceneListActivity, "操作超时，稍后再试", Toast.LENGTH_SHORT).show()
        isOperateing = false
    }

    /**
     * Posted 2000 ms after a successful "run" ACK. It moves the row from state 3 back to state 1
     * and only then releases the lock.
     */
    private val mUpdateItemRunnable = Runnable {
        mAdapter.updateItemShow(selectIndex,1)
        isOperateing = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null registration result ends onCreate before any view, adapter or EventBus
        // registration is set up.
        val registedID= SingleInstanceActivity.register(this)

        //注册失败时不再初始化页面
        if(null==registedID){
            return
        }

        setContentView(R.layout.activity_scene_list)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.scenes),true)
        // Menu clicks go through this toolbar listener rather than onOptionsItemSelected.
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        sceneListViewModel = ViewModelProvider(this)[SceneListViewModel::class.java]
        initView()
        // Runs after initView because its success callback writes into mAdapter.
        getModes()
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


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scene_manage, menu);
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns true for every item, so all clicks count as handled; only action_scene_manage
     * launches SceneManageActivity with MANAGE.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_scene_manage) {
            //场景管理
            val intent = Intent(this@SceneListActivity, SceneManageActivity::class.java)
            startActivityForResult(intent,MANAGE)
        }

        true
    }

    override fun onBackPressed() {
        // The caller always receives RESULT_OK when the user leaves with Back.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Pending runnables are removed so they cannot touch the adapter or show toasts after the
        // activity is destroyed.
        mBaseHandler.removeCallbacks(mShowTimeOutRunnable)
        mBaseHandler.removeCallbacks(mUpdateItemRunnable)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initView() {
        rvSceneList = findViewById(R.id.rv_scene_list)
        rvSceneList.layoutManager = LinearLayoutManager(this)
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        // The !! throws if the divider drawable cannot be loaded.
        divider.setDrawable(ContextCompat.getDrawable(this,R.drawable.list_divider_bg)!!)
        rvSceneList.addItemDecoration(divider)
        mAdapter = SceneListAdapter(this)
        rvSceneList.adapter = mAdapter
        mAdapter.setOnItemClickListener(object : SceneListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                if (isOperateing)
                    return
                // Adapter positions are used as indices into sceneManager.mModeList, so the
                // adapter must be bound to that same list order.
                val mode = MyApplication.sceneManager.mModeList[position]
                removeFragmentByTag("actionDialog")
                val bundle = Bundle()
                bundle.putString("name",mode.name)
                bundle.putString("modeId",mode._id)
                bundle.putString("iconUrl",mode.iconUrl)
                // Editing is offered only when the scene's userId equals the current user.
                bundle.putBoolean("isEdit",mode.userId == mUserId)
                val dialog = ActionDialog()
                // The dialog passes a mode id string, which runMode publishes over MQTT.
                dialog.onStart {
                    runMode(position,it)
                }
                dialog.onEdit {
                    // Owners open the editor with editMode 2 and other users with editMode 0,
                    // while the add button uses 1. Both branches pass "" when _id is null.
                    if (mode.userId == mUserId){
                        val intent = Intent(this@SceneListActivity, SceneEditActivity::class.java)
                        MyApplication.sceneManager.editMode = 2
                        intent.putExtra("modeId",mode._id?:"")
                        startActivityForResult(intent,REQUEST_EDIT)
                    }else{
                        val intent = Intent(this@SceneListActivity, SceneEditActivity::class.java)
                        MyApplication.sceneManager.editMode = 0
                        intent.putExtra("modeId",mode._id?:"")
                        startActivityForResult(intent,REQUEST_EDIT)
                    }
                }
                dialog.onDelete {
                    showDeleteDialog(mode,position)
                }
                dialog.arguments = bundle
                dialog.show(supportFragmentManager,"actionDialog")
            }

        })

        mAdapter.setOnChildClickListener(object : SceneListAdapter.OnChildClickListener{
            override fun onChildClick(view: View, position: Int) {
                if (isOperateing)
                    return
                // The clicked view's id chooses the dialog: the timer icon opens the timer
                // details, the error icon opens the failure details, and any other id does
                // nothing.
                if(view.id == R.id.scene_list_item_timer){
                    showTimerDialog(MyApplication.sceneManager.mModeList[position],position)
                }else if(view.id == R.id.scene_list_item_error){
                    showFailDialog(MyApplication.sceneManager.mModeList[position],position)
                }
            }

        })

        findViewById<TextView>(R.id.scene_list_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!isOperateing){
                    val intent = Intent(this@SceneListActivity, SceneEditActivity::class.java)
                    MyApplication.sceneManager.editMode = 1
                    startActivityForResult(intent,REQUEST_EDIT);
                }
            }

        })
    }

    /**
     * 获取首页场景列表
     */
    private fun getModes() {
        // Both callbacks wrap their work in runOnUiThread so that the adapter and dialogs are only
        // touched on the main thread.
        showLoading()
        MyApplication.sceneManager.getModes(mUserId, mToken, mHomeId,
                { modes ->
                    runOnUiThread {
                        mAdapter.setData(modes)
                        dismissLoading()
                    }
                },
                { error ->
                    runOnUiThread {
                        showNetworkActionError(ErrorResponse(error))
                    }
                })

    }

    /**
     * 运行mode
     */
    internal fun runMode(position: Int,modeId:String) {
        // Order matters: the row and lock are recorded before publishing, so an early ACK finds
        // them. removeCallbacks before postDelayed leaves exactly one 20 s timeout even after
        // repeated runs. If mqttService is null, nothing is published and only the timeout
        // releases the lock.
        selectIndex = position
        isOperateing = true
        mAdapter.updateItemShow(position, 2)
        val mqttService = MyApplication.mqttService
        mqttService?.publishMode(modeId) {
            dismissLoading()
        }
        mBaseHandler.removeCallbacks(mShowTimeOutRunnable)
        mBaseHandler.postDelayed(mShowTimeOutRunnable,20 * 1000)
    }

    internal fun showDeleteDialog(mode: Mode,position: Int) {
        removeFragmentByTag("deleteDialog")
        val bundle = Bundle()
        // The tip holds the scene name in quotes followed by the dialog's question text.
        bundle.putString("tip","\"${mode.name}\"吗?")
        val dialog = DeleteDialog()
        dialog.setConfirmListener(object : DeleteDialog.OnConfirmListener{
            override fun onConfirm() {
                showLoadingWithTimeOut("删除${mode.name}",20)
                selectIndex = position
                isOperateing = true
                // A failed request hides the loading view and releases the lock. Otherwise the
                // lock is released by a "del" ACK.
                sceneListViewModel.deleteSceneMode(mUserId, mToken,mode._id) {
                    // 请求失败
                    dismissLoading()
                    isOperateing = false
                }
            }

        })
        dialog.arguments = bundle
        dialog.show(supportFragmentManager,"deleteDialog")
    }

    private fun showTimerDialog(mode: Mode,position: Int) {
        // The timer comes from sceneManager.mModeList at position, while isEdit and the confirm
        // action use the mode argument; both refer to the same row.
        val timer = MyApplication.sceneManager.mModeList[position].timer
        removeFragmentByTag("timerDialog")
        val bundle = Bundle()
        // This three-argument form is the default for repeating timers. A "once" timer replaces it
        // with the single-argument form.
        var tip = getString(R.string.scene_edit_timer_time) + TimeUtil.getLocalDateTime(timer?.start?:"",11,16)
        var fre = ""
        // A null timer or repeat falls into the else branch, so fre then holds only the frequency
        // label.
        if (timer?.repeat?.frequency == "once"){
            fre = getString(R.string.scene_timer_once_des)
            tip = getString(R.string.scene_edit_timer_time) + TimeUtil.getLocalDateTime(timer.start?:"")
        }else{
            val sb = StringBuilder()

            sb.append(getString(R.string.scene_edit_timer_frequency))
            val extra = timer?.repeat?.extra
            if (extra != null) {
                // lastIndex is the position of the last code that maps to a day, or -1 when none
                // map. Example: for [a, x, b] where x is unmapped, lastIndex is 2, so "A" gets a
                // separator and "B" does not.
                val lastIndex = extra.indexOfLast { MyApplication.sceneManager.weekDays[it] != null }
                for ((index,rep) in extra.withIndex()){
                    // Repeat codes missing from weekDays are skipped. A separator follows each
                    // mapped day before the last mapped one. Three mapped days give label + "A、B、C".
                    MyApplication.sceneManager.weekDays[rep]?.let {
                        sb.append(it)
                        if (index < lastIndex)
                            sb.append("、")
                    }
                }
            }

            fre = sb.toString()

        }
        bundle.putString("time",tip)
        bundle.putString("content",fre)
        bundle.putBoolean("isEdit",mode.userId == mUserId)
        val dialog = TimerDialog()
        dialog.setConfirmListener(object : TimerDialog.OnConfirmListener {
            override fun onConfirm() {
                // The mode is made current and its timer switched off before initSceneEditInfo()
                // is called, so the request is built after both changes. On failure the previous
                // enabled value is restored; a null timer leaves nothing to restore.
                val wasEnabled = mode.timer?.enabled
                mode.timer?.enabled = false
                showLoadingWithTimeOut("编辑${mode.name}",20)
                selectIndex = position
                isOperateing = true
                MyApplication.sceneManager.currentMode = mode
                sceneListViewModel.editCustomScene(MyApplication.sceneManager.initSceneEditInfo(),mUserId, mToken) {
                    // 请求失败
                    dismissLoading()
                    if (wasEnabled != null) mode.timer?.enabled = wasEnabled
                    isOperateing = false
                }
            }

        })
        dialog.arguments = bundle
        dialog.show(supportFragmentManager,"timerDialog")
    }

    private fun showFailDialog(mode: Mode,position: Int){
        removeFragmentByTag("failDialog")
        val bundle = Bundle()
        // The start time is added only when the last run's createdAt exists; otherwise the dialog
        // gets no "time" argument.
        if (mode.lastRunAck?.createdAt != null){
            bundle.putString("time","启动时间：" + TimeUtil.getLocalDateTime(mode.lastRunAck!!.createdAt?:""))
        }
        val failMap = mode.lastRunAck?.failedDetails
        val devices = arrayListOf<String>()
        // Only the values of failedDetails become the device list, and its keys are dropped. The
        // list is empty when there is no last run ACK.
        failMap?.values?.let { devices.addAll(it) }
        bundle.putStringArrayList("devices", devices)

        val dialog = FailInfoDialog()
        dialog.onIgnore {
            //清除场景列表中出错标志
            SPUtils.put(this@SceneListActivity,mode._id,mode.lastRunAck?.createdAt!!)
            mAdapter.notifyItemChanged(position)
        }
        dialog.onReStart {
            // Restarting reuses runMode, which passes "" when _id is null.
            runMode(position,mode._id?:"")
        }
        dialog.arguments = bundle
        dialog.show(supportFragmentManager,"failDialog")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == MANAGE){
            mAdapter.setData(MyApplication.sceneManager.mModeList)
        }else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT){
            mAdapter.setData(MyApplication.sceneManager.mModeList)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        when (messageWrap.message) {
            // The loading view is dismissed before the sender and foreground check, so any
            // ACK_MODE message hides it.
            JJMqttService.ACK_MODE-> {
                dismissLoading()
                val bean = messageWrap.value as AckModeMessage
                if (bean.senderId != mUserId || !isForeground)
                    return

                val cmd = bean.payload?.cmd
                if("run"==cmd){
                    // A "run" ACK cancels the 20 s timeout. On result "0" the row shows state 3
                    // and the lock waits for mUpdateItemRunnable. Any other result restores state
                    // 1, shows the scene name with resultMsg, and unlocks at once.
                    mBaseHandler.removeCallbacks(mShowTimeOutRunnable)
                    if ("0" == bean.result) {
                        mAdapter.updateItemShow(selectIndex, 3)
                        mBaseHandler.removeCallbacks(mUpdateItemRunnable)
                        mBaseHandler.postDelayed(mUpdateItemRunnable,2000)
                    } else {
                        //启动失败
                        mAdapter.updateItemShow(selectIndex, 1)
                        removeFragmentByTag("modeTipDialog")
                        val bundle = Bundle()
                        bundle.putString("title","${MyApplication.sceneManager.mModeList.getOrNull(selectIndex)?.name ?: ""} ${bean.resultMsg}")
                        val dialog = ModeTipDialog()
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager,"modeTipDialog")
                        isOperateing = false
                    }
                }else if("update" == cmd || "del" == cmd){
                    if ("0" == bean.result && bean.senderId == mUserId) {
                        if(cmd == "del"){
                            Toast.makeText(this@SceneListActivity, "删除成功", Toast.LENGTH_SHORT).show()
                        }else{
                            Toast.makeText(this@SceneListActivity, "保存成功", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        val tip = "${MyApplication.sceneManager.mModeList.getOrNull(selectIndex)?.name ?: ""} ${bean.resultMsg}"
                        removeFragmentByTag("modeTipDialog")
                        val bundle = Bundle()
                        bundle.putString("title", tip)
                        val dialog = ModeTipDialog()
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager, "modeTipDialog")
                    }
                    // Update and delete ACKs release the lock whatever their result. The ACK, not
                    // the request, is what ends a delete or timer edit.
                    isOperateing = false
                }else{
                    // Any other cmd is reported as invalid. The run timeout is cancelled and the
                    // selected row is restored.
                    mBaseHandler.removeCallbacks(mShowTimeOutRunnable)
                    mAdapter.updateItemShow(selectIndex, 1)
                    Toast.makeText(this@SceneListActivity, "执行失败，无效命令", Toast.LENGTH_SHORT).show()
                    isOperateing = false
                }

                // The list is refetched after each handled ACK without showing a loading view, and
                // the empty error callback means a failed refresh keeps the current rows.
                MyApplication.sceneManager.getModes(mUserId, mToken, mHomeId,
                        { modes ->
                            this@SceneListActivity.runOnUiThread {
                                mAdapter.setData(modes)
                            }
                        },
                        { })
            }
        }
    }
}
