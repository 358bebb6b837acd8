/*
 * Screen for creating, editing or viewing one linked scene, whose working draft lives in
 * MyApplication.modeManager; modeManager.editMode picks the case (1 create, 2 edit, 0 view only).
 * The section views show the draft, and child screens change it and report back through
 * onActivityResult, which refreshes the matching section and sets hasChanged. Saving goes through
 * the toolbar item: it checks the draft, asks for confirmation, then sends it through the view
 * model with a loading indicator shown. The indicator stays up until an MQTT ACK_MODE message
 * arrives through EventBus. On success that handler reloads the mode list and finishes with
 * RESULT_OK.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.mode.dialog.AskDialog
import com.rentatro.smarthome.mode.dialog.ModeTipDialog
import com.rentatro.smarthome.mqtt.MQTTHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Needs BaseActivity members mToolbar, mUserId, mToken and mHomeId, which the save and reload
 * calls pass straight through.
 */
class ModeEditActivity : BaseActivity() {
    /**
     * Obtained through ViewModelProvider in onCreate, so it is scoped to this activity's
     * lifecycle.
     */
    internal lateinit var modeEditViewModel: ModeEditViewModel
    private lateinit var nsScrollView: NestedScrollView
    internal lateinit var flRoot: FrameLayout
    internal lateinit var tvSectionTitle: TextView
    internal lateinit var llSectionAdd: LinearLayout
    internal lateinit var tvSectionAdd: TextView
    lateinit var basicInfoView: BasicInfoEditView
    internal lateinit var runConditionView: RunConditionView
    internal lateinit var runActionView: RunActionView
    private lateinit var effectivePeriodAndAreaView: EffectivePeriodAndAreaView
    /**
     * The save menu item; it stays null until onCreateOptionsMenu has inflated the menu.
     */
    private var item: MenuItem? = null
    /**
     * Set by each section refresh in onActivityResult and cleared only by confirming the discard
     * dialog; onBackPressed reads it to decide whether to ask before leaving.
     */
    var hasChanged = false
    /**
     * Copy of modeManager.editMode taken in initData. It hides the floating add bar in view mode 0
     * and decides whether the result carries createdModeType.
     */
    internal var type = 0
    private var modeId: String? = null
    /**
     * Always returns true, so the click counts as handled even for ids other than the save item.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.action_mode_edit) {
            // Read at click time and captured by the confirm callback, which uses it to choose
            // between the create call and the edit call.
            val currentType = MyApplication.modeManager.editMode

            // The checks run in order and only the first failing one shows a tip: name, then run
            // type, then run actions, then condition inputs.
            if (MyApplication.modeManager.name.isEmpty()) {
                showTipDialog("智能联动名称不能为空，请填写")
            } else if (MyApplication.modeManager.runType.isEmpty()) {
                showTipDialog("执行条件不能为空，请添加")
            } else if (!MyApplication.modeManager.checkRunAction()) {
                showTipDialog("执行动作不能为空，请添加")
            } else if (MyApplication.modeManager.runType == "condition" && (MyApplication.modeManager.modeInputs?.firstOrNull { modeInput -> modeInput.properties.size > 0 } == null)) {
                showTipDialog("执行条件的设备状态需要设置")
            } else {
                // The confirm dialog and the back-press dialog share the tag "Dialog", so any open
                // one is removed before a new one is shown.
                removeFragmentByTag("Dialog")
                val bundle = Bundle()
                bundle.putString("tip1", "是否确认修改内容？")
                bundle.putString("confirm", "确认修改")
                bundle.putString("cancel", "取消")

                val askDialog = AskDialog()
                askDialog.setConfirmListener(object : AskDialog.OnConfirmListener {
                    override fun onConfirm() {
                        // If mqttHelper is null the comparison is null == 0, which is false, so
                        // the request is still sent.
                        if (MyApplication.mqttHelper?.hubConnectStatus == 0) {
                            Toast.makeText(this@ModeEditActivity, "中控异常或断开连接", Toast.LENGTH_SHORT).show()
                        } else {
                            // Only the error callbacks below dismiss this indicator; on success it
                            // waits for the ACK_MODE message handled in onMqttMsgReceive.
                            showLoadingWithTimeOut("", 20)
                            if (currentType == 1) {
                                //1新增  2修改  0详情
                                val createInfo =
                                    MyApplication.modeManager.currentModeCreateInfo
                                // Create mode sends currentModeCreateInfo; any other editMode
                                // value sends currentModeEditInfo.
                                modeEditViewModel.createCustomScene(
                                    createInfo,
                                    mUserId,
                                    mToken
                                ) { msg ->
                                    showNetworkActionError(msg)
                                    dismissLoading()
                                }
                            } else {
                                val editInfo = MyApplication.modeManager.currentModeEditInfo
                                modeEditViewModel.editCustomScene(
                                    editInfo,
                                    mUserId,
                                    mToken
                                ) { msg ->
                                    showNetworkActionError(msg)
                                    dismissLoading()
                                }
                            }
                        }
                    }
                })
                askDialog.setArguments(bundle)
                askDialog.show(supportFragmentManager, "Dialog")
            }
        }
        true
    }
    private var isForeground = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setup runs only when register returns non-null; otherwise no layout, view model or
        // EventBus registration is made.
        if(SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_mode_edit)
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.white))
            setLightStatusBar()
            // Generic title for creating; initData replaces it with the mode's name in edit and
            // view modes.
            setLightToolBar(getString(R.string.add_combined), true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
            modeEditViewModel = ViewModelProvider(this).get(ModeEditViewModel::class.java)
            // initData prepares the modeManager draft before initView builds the section views.
            initData()
            initView()
            //订阅mqtt事件
            EventBus.getDefault().register(this)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.mode_edit, menu)
        item = menu?.findItem(R.id.action_mode_edit)
        val editMode = MyApplication.modeManager.editMode
        if (item != null) {
            // The save item is hidden in view mode 0 and shown for create and edit.
            item!!.isVisible = editMode != 0
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        // isForeground tells onMqttMsgReceive whether this screen is on top when an
        // acknowledgement arrives.
        isForeground = true
        super.onResume()
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    override fun onDestroy() {
        //反订阅mqtt事件
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Without unsaved changes the screen closes at once; otherwise a confirmation dialog is
        // shown first.
        if (hasChanged) {
            removeFragmentByTag("Dialog")
            val bundle = Bundle()
            bundle.putString("tip1", "您还没保存，确定退出编辑？")
            bundle.putString("confirm", "确认")
            bundle.putString("cancel", "取消")

            val askDialog = AskDialog()
            askDialog.setConfirmListener(object : AskDialog.OnConfirmListener {
                override fun onConfirm() {
                    // Cleared before finish so nothing that checks it during finishing asks again.
                    hasChanged = false
                    finish()
                }
            })
            askDialog.setArguments(bundle)
            askDialog.show(supportFragmentManager, "Dialog")
        } else {
            finish()
        }
    }

    fun initData() {
        // With a modeId extra, currentMode is taken from modeMap before the draft is initialised
        // from it.
        if (intent.hasExtra("modeId")) {
            modeId = intent.getStringExtra("modeId")
        }
        if (modeId != null) {
            //指定模式
            MyApplication.modeManager.currentMode = MyApplication.modeManager.modeMap.get(modeId!!)
        }

        //新增
        type = MyApplication.modeManager.editMode
        // Create builds a fresh create draft; edit builds an edit draft and titles the screen with
        // the name; view only sets the title.
        if (type == 1) {
            MyApplication.modeManager.initModeCreateInfo()
        } else if (type == 2) {
            //修改
            MyApplication.modeManager.initModeEditInfo()
            setLightToolBar(MyApplication.modeManager.name, true)
            // The menu listener is attached again after each title change, in the same order
            // onCreate uses.
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        } else if (type == 0) {
            setLightToolBar(MyApplication.modeManager.name, true)
            mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        }
    }

    private fun initView() {
        nsScrollView = findViewById(R.id.ns_scroll_view)
        flRoot = findViewById(R.id.fl_root)
        // Picks the section whose range holds scrollY. With tops 0, 500 and 1200, scrollY 300
        // shows the basic-info title and 800 the condition title. At exactly 500 no strict
        // comparison holds, so the else branch hides the title.
        nsScrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > basicInfoView.top && scrollY < runConditionView.top) {
                tvSectionTitle.setText(getString(R.string.basic_info))
                tvSectionTitle.visibility = View.VISIBLE
                llSectionAdd.visibility = View.GONE
            } else if (scrollY > runConditionView.top && scrollY < runActionView.top) {
                tvSectionTitle.setText(getString(R.string.run_condition_label))
                tvSectionTitle.visibility = View.VISIBLE

                // Posted so the check runs after layout. The bar shows while the section's bottom
                // is still below the viewport. Example: bottom 1400, scrollY 800, height 500 gives
                // 600 > 500, so the bar shows.
                flRoot.post {
                    if (type != 0 && runConditionView.bottom - scrollY > flRoot.height) {  //控件是否见了
                        llSectionAdd.visibility = View.VISIBLE
                        tvSectionAdd.setText(getString(R.string.run_condition_add))
                    } else {
                        llSectionAdd.visibility = View.GONE
                    }
                }
            } else if (scrollY > runActionView.top) {
                tvSectionTitle.setText(getString(R.string.run_action_label))
                tvSectionTitle.visibility = View.VISIBLE

                flRoot.post {
                    if (type != 0 && runActionView.bottom - scrollY > flRoot.height) {
                        llSectionAdd.visibility = View.VISIBLE
                        tvSectionAdd.setText(getString(R.string.run_action_add))
                    } else {
                        llSectionAdd.visibility = View.GONE
                    }
                }
            } else {
                tvSectionTitle.visibility = View.GONE
            }
        }
        // These views are assigned after the listener is set up but before any scroll can call it.
        tvSectionTitle = findViewById(R.id.tv_section_title)
        llSectionAdd = findViewById(R.id.ll_section_add)
        tvSectionAdd = findViewById(R.id.tv_section_add)
        llSectionAdd.setOnClickListener {
            // The action is chosen by comparing the bar's current label with the two add strings
            // set by the scroll listener.
            if (tvSectionAdd.text.toString() == getString(R.string.run_action_add)) {
                val intent = Intent(this@ModeEditActivity, SelectRunActionActivity::class.java)
                // Request code 306 equals ADD_RUN_ACTION, so the result comes back to that branch
                // of onActivityResult.
                startActivityForResult(intent, 306)
            } else if (tvSectionAdd.text.toString() == getString(R.string.run_condition_add)) {
                runConditionView.startAddCondition()
            }
        }
        // Each section view is found and filled in turn.
        basicInfoView = findViewById(R.id.basic_info_view)
        basicInfoView.setView()
        runConditionView = findViewById(R.id.run_condition_view)
        runConditionView.setView()
        effectivePeriodAndAreaView = findViewById(R.id.effect_period_and_area_view)
        effectivePeriodAndAreaView.setView()
        runActionView = findViewById(R.id.run_action_view)
        runActionView.setView()
    }

    internal fun showTipDialog(tip: String) {
        // Removes any earlier tip so at most one is shown.
        removeFragmentByTag("modeTipDialog")
        val bundle = Bundle()
        bundle.putString("title", tip)

        val tipDialog = ModeTipDialog()
        tipDialog.arguments = bundle
        tipDialog.show(supportFragmentManager, "modeTipDialog")
    }

    /**
     * Every branch but the device page's requires RESULT_OK; a cancelled child screen changes
     * nothing and leaves hasChanged untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //输入名称
        if (resultCode == Activity.RESULT_OK && requestCode == MODIFY_NAME) {
            basicInfoView.setName()
            hasChanged = true
            //选择图标
        } else if (resultCode == Activity.RESULT_OK && requestCode == SET_ICON) {
            basicInfoView.setIcon()
            hasChanged = true
            //选择执行动作的设备类型
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_DEVICE_TYPE) {
            runActionView.setActionDeviceTypeView()
            hasChanged = true
        } else if (resultCode == Activity.RESULT_OK && requestCode == ADD_RUN_ACTION) {
            // The "type" extra says which part of the action section changed. Each case refreshes
            // that part and scrolls to it after layout. hasChanged is set even when no case
            // matches.
            if (data != null && data.hasExtra("type") && data.getIntExtra("type", 0) == SELECT_DEVICE_TYPE) {
                runActionView.setActionDeviceTypeView()
                runActionView.post { nsScrollView.scrollTo(0, runActionView.top) }
            } else if (data != null && data.hasExtra("type") && data.getIntExtra("type", 0) == SELECT_DEVICE_FOR_RUN_ACTION) {
                runActionView.setActionDevicesView()
                runActionView.post { nsScrollView.scrollTo(0, runActionView.bottom) }
            } else if (data != null && data.hasExtra("type") && data.getIntExtra("type", 0) == INFRARED_SETTING) {
                runActionView.setActionInfraredSettingView()
                runActionView.post { nsScrollView.scrollTo(0, runActionView.top) }
            }
            hasChanged = true
        } else if (resultCode == Activity.RESULT_OK && requestCode == INFRARED_SETTING) {
            runActionView.setActionInfraredSettingView()
            hasChanged = true
        } else if (requestCode == SET_DEVICE_PROPERTY) {
            // The device page saves into the draft as the person goes and leaves by back, so
            // its result is never OK.
            runActionView.setActionDevicesView()
            hasChanged = true
            //选择有效区域
        } else if (resultCode == Activity.RESULT_OK && requestCode == SELECT_EFFECTIVE_AREA) {
            // A new effective area also rebuilds the whole run-action section with setView.
            effectivePeriodAndAreaView.setEffectAreaView()
            hasChanged = true
            runActionView.setView()
        } else if (resultCode == Activity.RESULT_OK && requestCode == ADD_RUN_CONDITION) {
            // Same "type" dispatch as for actions. Whatever the type, the effective period is
            // refreshed afterwards, as in the SET_TIMER branch.
            if (data != null && data.hasExtra("type") && data.getIntExtra("type", 0) == SET_MANUAL) {
                runConditionView.setManualView()
            } else if (data != null && data.hasExtra("type") && data.getIntExtra("type", 0) == SET_TIMER) {
                runConditionView.setTimerView()
            } else if (data != null && data.hasExtra("type") && (data.getIntExtra("type", 0) == SELECT_DEVICE_FOR_RUN_CONDITION || data.getIntExtra(
                    "type",
                    0
                ) == ADD_INPUT_DEVICE_OF_ROOM_STATE || data.getIntExtra(
                    "type",
                    0
                ) == EDIT_RUN_CONDITION
                )
            ) {
                runConditionView.setConditionView()
                runConditionView.post { nsScrollView.scrollTo(0, runConditionView.bottom) }
            }
            effectivePeriodAndAreaView.setEffectPeriod()
            hasChanged = true
        } else if (resultCode == Activity.RESULT_OK && requestCode == SET_TIMER) {
            runConditionView.setTimerView()
            hasChanged = true
            effectivePeriodAndAreaView.setEffectPeriod()
            //设置有效时段
        } else if (resultCode == Activity.RESULT_OK && requestCode == SET_EFFECT_TIMER) {
            effectivePeriodAndAreaView.setEffectPeriod()
            hasChanged = true
        }
    }

    /**
     * Delivered on the main thread, so the dialogs, toasts and finish below may touch the UI
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        if (messageWrap.message == MQTTHelper.ACK_MODE) {
            // The indicator is dismissed for every ACK_MODE message, before the sender and
            // foreground checks.
            dismissLoading()
            val ackModeMessage = messageWrap.value as AckModeMessage
            // Only acknowledgements whose senderId matches this user are acted on.
            if (ackModeMessage.senderId == mUserId) {
                if (isForeground) {//当前在这个界面
                    if ("update" == ackModeMessage.payload?.cmd) {
                        // Command "update" with result "0" counts as success; another result shows
                        // its resultMsg; any other command shows a failure toast.
                        if ("0" == ackModeMessage.result) {
                            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT)
                                .show()
                            showLoading()
                            // The list is reloaded before finishing. In create mode the result
                            // tells the caller whether the new scene is manual or auto.
                            modeEditViewModel.getModeList(mUserId, mToken, mHomeId, {
                                dismissLoading()

                                val intent = Intent()
                                if (type == 1) {
                                    if (MyApplication.modeManager.currentModeCreateInfo.runType == "manual") {//新增的时候
                                        intent.putExtra("createdModeType", "manual")
                                    } else {
                                        intent.putExtra("createdModeType", "auto")
                                    }
                                }
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }, {
                                dismissLoading()
                                showNetworkActionError(it)
                            })

                        } else {
                            Toast.makeText(this, ackModeMessage.resultMsg, Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        Toast.makeText(this, "更新失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * Request codes used with startActivityForResult, and also sent back as the "type" extra that
     * the ADD_RUN_ACTION and ADD_RUN_CONDITION branches inspect.
     */
    companion object {
        const val SELECT_DEVICE_FOR_RUN_ACTION = 300
        const val MODIFY_NAME = 301
        const val SET_TIMER = 302
        const val SET_ICON = 304
        const val SELECT_DEVICE_TYPE = 305
        const val ADD_RUN_ACTION = 306
        const val SELECT_EFFECTIVE_AREA = 307
        const val ADD_RUN_CONDITION = 308
        const val SET_MANUAL = 309
        const val SET_FREQUENCY = 310
        const val SET_CUSTOM_FREQUENCY = 311
        const val SET_EFFECT_TIMER = 312
        const val SELECT_DEVICE_FOR_RUN_CONDITION = 313
        const val EDIT_RUN_CONDITION = 314
        const val ADD_INPUT_DEVICE_OF_ROOM_STATE = 315
        const val INFRARED_SETTING = 316
        const val SET_DEVICE_PROPERTY = 303
    }
}
