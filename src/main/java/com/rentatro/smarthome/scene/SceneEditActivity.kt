/*
 * Shows, creates or edits one scene whose working data lives in MyApplication.sceneManager, with a
 * SceneEditView header for name, icon and timer above a sectioned list of the scene's devices. The
 * mode is read from sceneManager.editMode into type, which decides whether the add-device bar and
 * the save menu item appear. Screens started for a result report back through onActivityResult,
 * which refreshes the matching part and sets hasChanged so that leaving asks for confirmation.
 * Saving checks the name and device count, asks for confirmation, then calls the view model's
 * create or edit. The outcome arrives later as an ACK_MODE event on EventBus, which on success
 * reloads the modes and closes the screen.
 */
package com.rentatro.smarthome.scene

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.sectionlist.SectionListAdapter
import com.rentatro.smarthome.customview.sectionlist.SectionListItem
import com.rentatro.smarthome.customview.sectionlist.SectionListView
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.scene.dialog.AskDialog
import com.rentatro.smarthome.scene.dialog.ModeTipDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SceneEditActivity : BaseActivity() {
    companion object {
        /**
         * Request codes matched in onActivityResult; of these, only ADD_DEVICE is started from
         * within this class.
         */
        const val MODIFY_NAME = 301
        const val SET_ICON = 304
        const val SET_TIMER = 302
        const val ADD_DEVICE = 300
        const val SET_DEVICE_PROPERTY = 303
    }

    private lateinit var listView: SectionListView

    /**
     * Set to true after any successful result in onActivityResult and reset only when the user
     * confirms leaving; while true, onBackPressed asks before finishing.
     */
    var hasChanged = false

    private lateinit var sceneEditView: SceneEditView
    private lateinit var mAdapter: SceneEditAdapter

    private lateinit var llAddDevice: LinearLayout
    private lateinit var tvAddDevice: TextView
    private lateinit var sceneEditViewModel: SceneEditViewModel
    private lateinit var sectionAdapter: SectionListAdapter
    private var modeId: String? = null
    /**
     * Copied from sceneManager.editMode in both initView and onCreateOptionsMenu, so it follows
     * the shared manager rather than this activity's intent.
     */
    var type = 0   //0：场景详情(不可编辑)，1：新增场景，2：编辑场景

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup, including the EventBus registration, runs only when register returns
        // non-null; otherwise the activity keeps an empty layout.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_scene_edit)
            val window = window
            window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
            setToolBar(getString(R.string.scene_edit), true)
            // The listener is a property initialized at construction, so it already exists here
            // even though it is declared further down.
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
            sceneEditViewModel = ViewModelProvider(this).get(
                SceneEditViewModel::class.java
            )
            // initView must run first, because initData calls sceneEditView.setView and
            // listView.setAdapter, which are assigned there.
            initView()
            initData()
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Lets onMqttMsgReceive ignore save acknowledgements while the screen is paused.
     */
    private var isForeground = true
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

    private var item: MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.scene_edit, menu)
        item = menu?.findItem(R.id.action_scene_edit)
        type = MyApplication.sceneManager.editMode
        // The save item is hidden in detail mode (type 0), so the save flow below only runs for
        // types 1 and 2.
        item?.isVisible = (type != 0)
        return super.onCreateOptionsMenu(menu)
    }

    private fun initView() {
        type = MyApplication.sceneManager.editMode
        listView = findViewById(R.id.section_list_view)
        // Adds the header only when the list has none yet, so the header is not added a second
        // time.
        if (listView.headerViewsCount <= 0) {
            sceneEditView = SceneEditView(this)
            listView.addHeaderView(sceneEditView)
        }
        llAddDevice = findViewById(R.id.ll_add_device)
        tvAddDevice = findViewById(R.id.tv_add_device)
        if (type == 0) {
            llAddDevice.visibility = View.GONE
        } else {
            llAddDevice.visibility = View.VISIBLE
            // Only editable modes get the add-device action; its result comes back as ADD_DEVICE
            // and reloads the device list.
            tvAddDevice.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val intent = Intent(this@SceneEditActivity, SceneRoomActivity::class.java)
                    startActivityForResult(intent, ADD_DEVICE)
                }

            })
        }
    }

    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (item.itemId == R.id.action_scene_edit) {
                    // The check is true only for a non-null empty name; a null name gives null ==
                    // true, which is false, and falls through to the device check.
                    if (MyApplication.sceneManager.getName()?.isEmpty() == true) {
                        Toast.makeText(this@SceneEditActivity, "情景模式名称不能为空", Toast.LENGTH_SHORT)
                            .show()
                    } else if (MyApplication.sceneManager.getModeDeviceInfoList().size < 1) {
                        // With no devices, the tip text differs for edit (type 2) and for create
                        // (any other editable type).
                        val tip = if (type == 2) {
                            "编辑情景模式至少添加一个需要执行的设备，您现在还没有添加任何设备到情景模式中，请添加后再保存"
                        } else {
                            "创建情景模式至少添加一个需要执行的设备，您现在还没有添加任何设备到情景模式中，请添加后再保存"
                        }
                        showTipDialog(tip)
                    } else {
                        // Drops any earlier "Dialog" fragment so that only one confirmation is
                        // shown at a time.
                        removeFragmentByTag("Dialog")
                        val bundle = Bundle()
                        bundle.putString("tip1", "是否确认修改内容？")
                        bundle.putString("confirm", "确认修改")
                        bundle.putString("cancel", "取消")
                        val dialog = AskDialog()
                        dialog.setConfirmListener(object : AskDialog.OnConfirmListener {
                            override fun onConfirm() {
                                // The callbacks passed to the view model only dismiss the loading
                                // view; success is handled when the MQTT acknowledgement arrives
                                // in onMqttMsgReceive.
                                showLoadingWithTimeOut("", 20)
                                // Type 1 sends the create info; every other type reaching here, in
                                // practice type 2, sends the edit info.
                                if (type == 1) {
                                    sceneEditViewModel.createCustomScene(
                                        MyApplication.sceneManager.currentSceneCreateInfo,
                                        mUserId, mToken
                                    ) { dismissLoading() }
                                } else {  //编辑情景
                                    sceneEditViewModel.editCustomScene(
                                        MyApplication.sceneManager.currentSceneEditInfo,
                                        mUserId, mToken
                                    ) { dismissLoading() }
                                }
                            }
                        })
                        dialog.arguments = bundle
                        dialog.show(supportFragmentManager, "Dialog")
                    }
                }
                return true
            }
        }
    private fun initData() {
        // When a modeId extra is present, the shared currentMode is replaced by the map entry, so
        // the header and list below show that mode; the toolbar is rebuilt with its name and the
        // menu listener is attached again.
        if (intent.hasExtra("modeId")) {
            modeId = intent.getStringExtra("modeId")
            MyApplication.sceneManager.currentMode = (
                MyApplication.sceneManager.modeMap.get(modeId!!)
            )
            setToolBar(MyApplication.sceneManager.currentMode?.name ?: "", true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        }
        sceneEditView.setView()
        mAdapter = SceneEditAdapter(this)
        sectionAdapter = SectionListAdapter(LayoutInflater.from(this), mAdapter)
        listView.setAdapter(sectionAdapter)

        initDevices()
    }

    private fun initDevices() {
        // The loading view stays until getDeviceGroup calls back; the list is filled on the UI
        // thread because the callback is wrapped in runOnUiThread.
        showLoading()
        MyApplication.sceneManager.getDeviceGroup(
            MyApplication.sceneManager.getModeDeviceInfoList()
        ) { stringListMap ->
            runOnUiThread {
                dismissLoading()
                //过滤安防设备
                val filterList: MutableList<SectionListItem> = java.util.ArrayList()
                // Security devices are removed from the list; an item whose deviceId is missing
                // from deviceMap gives a null type, which is not equal to the security value, so
                // it is kept.
                for (item in stringListMap) {
                    if (MyApplication.deviceManager.deviceMap
                            .get((item.item as ModeDeviceInfo).deviceId)?.type != DeviceConfig.Device_Type.SECURITY.value
                    ) {
                        filterList.add(item)
                    }
                }
                mAdapter.setData(filterList)
            }
        }
    }

    override fun onBackPressed() {
        // Unsaved changes need confirmation; confirming clears hasChanged and finishes without
        // saving.
        if (hasChanged) {
            removeFragmentByTag("Dialog")
            val bundle = Bundle()
            bundle.putString("tip1", "您还没保存，确定退出编辑？")
            bundle.putString("confirm", "确认")
            bundle.putString("cancel", "取消")
            val dialog = AskDialog()
            dialog.setConfirmListener(object : AskDialog.OnConfirmListener {
                override fun onConfirm() {
                    //情景未保存，不更新
                    hasChanged = false
                    finish()
                }
            })
            dialog.arguments = bundle
            dialog.show(supportFragmentManager, "Dialog")
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch needs RESULT_OK; a cancelled sub-screen changes nothing and leaves
        // hasChanged as it was.
        if (resultCode == RESULT_OK && requestCode == MODIFY_NAME) {
            sceneEditView.setName()
            hasChanged = true
        } else if (resultCode == RESULT_OK && requestCode == SET_ICON) {
            sceneEditView.setIcon()
            hasChanged = true
        } else if (resultCode == RESULT_OK && requestCode == SET_TIMER) {
            sceneEditView.setTimer()
            hasChanged = true
        } else if (resultCode == RESULT_OK && requestCode == ADD_DEVICE) {
            // Added devices change the grouping, so the whole list is rebuilt instead of just
            // redrawn.
            initDevices()
            hasChanged = true
        } else if (resultCode == RESULT_OK && requestCode == SET_DEVICE_PROPERTY) {
            // A property change keeps the same items, so the adapter is only asked to redraw.
            mAdapter.notifyDataSetChanged()
            hasChanged = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == JJMqttService.ACK_MODE) {
            val messageBean = messageWrap.value as AckModeMessage
            if (messageBean.senderId.equals(mUserId) && isForeground) {
                if ("update".equals(messageBean.payload?.cmd)) {
                    if ("0".equals(messageBean.result)) {
                        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
                        // Modes are reloaded before leaving; when started from home, the scene
                        // list is opened, otherwise the caller gets RESULT_OK, and in both cases
                        // this screen finishes.
                        MyApplication.sceneManager.getModes(
                            mUserId, mToken, mHomeId,
                            {
                                runOnUiThread {
                                    if (intent.hasExtra("isFromHome")) {
                                        startActivity(
                                            Intent(
                                                this@SceneEditActivity,
                                                SceneListActivity::class.java
                                            )
                                        )
                                        finish()
                                    } else {
                                        setResult(RESULT_OK)
                                        finish()
                                    }
                                }
                            }
                        ) {}
                    } else {
                        // Any result other than "0" shows the server's resultMsg and keeps the
                        // screen open for another try.
                        Toast.makeText(
                            this, messageBean.resultMsg,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * 情景模式添加设备提示
     */
    fun showTipDialog(tip: String?) {
        // Removes any earlier tip dialog under the same tag before showing the new one, so tips do
        // not stack.
        removeFragmentByTag("modeTipDialog")
        val bundle = Bundle()
        bundle.putString("title", tip)
        val dialog = ModeTipDialog()
        dialog.arguments = bundle
        dialog.show(
            supportFragmentManager,
            "modeTipDialog"
        )
    }


}
