/*
 * Shows and edits the run actions of a mode inside ModeEditActivity as a single RecyclerView. Its
 * adapter holds a fixed head view, optional header rows for the switch-on group, the switch-off
 * group and the security setting, then one row per device action, and in edit mode a footer for
 * adding actions. setView rebuilds all three sections from MyApplication.modeManager and
 * deviceManager. Clicks either launch a selection screen through the host's startActivityForResult
 * with codes 300, 303, 305, 306 or 316, or change a stored property through saveDeviceProperty and
 * redraw. The host context must be a ModeEditActivity, because every handler casts it. When
 * editMode is 0, layouts without delete buttons are used, no footer is added, and the click
 * handlers that check editMode do nothing.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.ModeGroupInfo
import com.rentatro.smarthome.beans.mode.server.ModeDeviceInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.DividerItemDecorator
import com.rentatro.smarthome.device.DeviceLightActivity

/**
 * Handles clicks itself through View.OnClickListener, but only the footer's add button is wired to
 * that listener. The other clicks use lambdas or the adapter's child listener.
 */
class RunActionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * View.inflate with this view as its parent attaches mode_run_action and returns this view, so
     * mView is the layout itself.
     */
    private var mView: View? = null
    /**
     * Header row for the group whose switch value is 1. It is null until setActionDeviceTypeView
     * first needs it. The null check makes later calls reuse the row instead of adding a second
     * one, and its delete handler sets it back to null.
     */
    var mOpenDeviceTypeView: View? = null
    /**
     * Same pattern as mOpenDeviceTypeView, for the group whose switch value is 0.
     */
    var mCloseDeviceTypeView: View? = null
    /**
     * Header row for the security setting. It is created once by setActionInfraredSettingView and
     * set back to null when its delete button removes it.
     */
    var mInfraredSettingView: View? = null
    private var mRunActionsList: RecyclerView? = null
    private lateinit var mRunActionAdapter: RunActionAdapter
    /**
     * The adapter's data list: the mode's device entries minus security devices. Child clicks use
     * their position i directly as an index here, so this must stay the list last passed to
     * setList.
     */
    private var opsDevices: MutableList<ModeDeviceInfo> = ArrayList()
     /**
      * Turns a stored JSON property element back into a Property through its string form, so
      * saveStates edits a new object and not the stored element.
      */
     val gson = Gson()
    private var mHeadView: View? = null
    private var mFootView: View? = null

    init {
        initView()
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.mode_run_action, this)
        mRunActionsList = mView!!.findViewById(R.id.rl_run_actions)
        mRunActionsList!!.setLayoutManager(LinearLayoutManager(context))
        mRunActionsList!!.addItemDecoration(
            DividerItemDecorator(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.list_divider_bf_1
                )
            )
        )
        // The row layout is chosen once, here. A change of editMode after construction does not
        // switch rows between the delete and no-delete layouts.
        if (MyApplication.modeManager.editMode == 0) {
            mRunActionAdapter = RunActionAdapter(R.layout.item_mode_run_action_device_no_delete)
        } else {
            mRunActionAdapter = RunActionAdapter(R.layout.item_mode_run_action_device)
        }
        // One listener handles every child view id of a device row. Each branch works on
        // opsDevices[i], taken when the click happens.
        mRunActionAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                if (MyApplication.modeManager.editMode != 0) {
                    val currentItem: ModeDeviceInfo = opsDevices[i]
                    when (view.id) {
                        R.id.ll_control_device -> {
                            if (MyApplication.modeManager.editMode != 0) {
                                val device =
                                    MyApplication.deviceManager.deviceMap[opsDevices[i].deviceId] as Device?
                                val type = device?.type
                                // Miscellaneous devices, and curtains whose getCurtainType is
                                // "operate", open no detail screen. For these, only the open,
                                // close and stop buttons change the action.
                                if (type == DeviceConfig.Device_Type.MISCELLANEOUS.value || (type == DeviceConfig.Device_Type.CURTAIN.value && MyApplication.deviceManager.getCurtainType(
                                        device
                                    ) == "operate")
                                ) {
                                    return
                                }
                                // Opens the device screen in mode-edit form for this row's device,
                                // with request code 303. The result goes back to ModeEditActivity.
                                val intent =
                                    Intent(context, DeviceLightActivity::class.java)
                                intent.putExtra("deviceId", currentItem.deviceId)
                                intent.putExtra("isModeEdit", true)
                                (context as ModeEditActivity).startActivityForResult(
                                    intent, 303
                                )
                            }
                        }
                        R.id.ll_control_infrared_setting -> {
                            if (MyApplication.modeManager.editMode != 0) {
                                val intent =
                                    Intent(context, SelectInfraredSettingActivity::class.java)
                                (context as ModeEditActivity).startActivityForResult(
                                    intent,
                                    300
                                )
                            }
                        }
                        R.id.tv_delete_device_type -> {
                            // Removes the entry from modeManager first. setActionDevicesView then
                            // rebuilds opsDevices from modeManager's list, so the row disappears
                            // and the positions of later rows shift down by one.
                            MyApplication.modeManager.deleteOpsDevice(currentItem)
                            setActionDevicesView()
                            (context as ModeEditActivity).hasChanged = true
                        }
                        // Both the button and the layout around it map to the same action string.
                        // saveStates turns that string into the right property value for the
                        // device type.
                        R.id.bt_open, R.id.ll_open -> {
                            saveStates(currentItem, "open", i)
                        }
                        R.id.bt_close, R.id.ll_close -> {
                            saveStates(currentItem, "close", i)
                        }
                        R.id.bt_stop, R.id.ll_stop -> {
                            saveStates(currentItem, "stop", i)
                        }
                        else -> {}
                    }
                }
            }
        })
        // The adapter is attached before any header is added. Header rows added later by setView
        // appear after the fixed head view, in the order they are added.
        mRunActionsList!!.setAdapter(mRunActionAdapter)

        //添加HeadView
        mHeadView = View.inflate(context, R.layout.combined_run_action_head, null)
        mRunActionAdapter.addHeaderView(mHeadView!!)
        // The footer and its add-action click exist only in edit mode. In read-only mode the list
        // ends at the last device row.
        if (MyApplication.modeManager.editMode != 0) {
            mFootView = View.inflate(context, R.layout.combined_run_action_foot, null)
            //添加FootView
            mRunActionAdapter.addFooterView(
                mFootView!!
            )
            val llAddAction = mFootView!!.findViewById<LinearLayout>(R.id.ll_add_run_action)
            llAddAction!!.setOnClickListener(this)
        }
    }

    /**
     * Call order matters. On the first call, the open and close group rows are added as headers
     * before the security row, so they appear above it. Each section reads modeManager's current
     * state, so call again after a result to refresh.
     */
    fun setView() {
        setActionDeviceTypeView()
        setActionInfraredSettingView()
        setActionDevicesView()
    }

    /**
     * Finds the first mode entry whose device has type SECURITY. If none exists, nothing is added,
     * and any existing security row is left as it is.
     */
    fun setActionInfraredSettingView() {
        val info = MyApplication.modeManager.modeDeviceInfoList.find {
            val device =
                MyApplication.deviceManager.deviceMap[it.deviceId] as Device?
            device?.type == DeviceConfig.Device_Type.SECURITY.value
        }
        if (info != null) {
            //判断是否有对应的设备,如果没有则删除
            val list = MyApplication.deviceManager.deviceTypeMap["security"] as List<String>?
            val device1 = list?.get(0)?.let { MyApplication.deviceManager.deviceMap[it] as Device? }
            if (device1 == null) {
                // The mode refers to a security device that no longer exists. The entry is removed
                // from the mode, the host is marked as changed, and no row is shown.
                MyApplication.modeManager.removeModeDeviceInfo(info) {
                    (context as ModeEditActivity).hasChanged = (
                        true
                    )
                }
            } else {
                val infraredStatus = MyApplication.modeManager.getInfraredStatus(device1)
                if (mInfraredSettingView == null) {
                    if (MyApplication.modeManager.editMode == 0) {
                        mInfraredSettingView = View.inflate(
                            context,
                            R.layout.item_mode_run_action_device_type_no_delete,
                            null
                        )
                    } else {
                        mInfraredSettingView = View.inflate(
                            context,
                            R.layout.item_mode_run_action_device_type,
                            null
                        )
                        val tvDeleteSetting =
                            mInfraredSettingView!!.findViewById<TextView>(R.id.tv_delete_device_type)
                        // The delete handler captures the info found in the call that created the
                        // row. Later calls reuse the row and keep that first info.
                        tvDeleteSetting?.setOnClickListener {
                            MyApplication.modeManager.deleteOpsDevice(info)
                            mRunActionAdapter.removeHeaderView(mInfraredSettingView!!)
                            mInfraredSettingView = null
                            (context as ModeEditActivity).hasChanged = true
                        }
                    }
                    mRunActionAdapter.addHeaderView(mInfraredSettingView!!)
                }
                val llDeviceSetting =
                    mInfraredSettingView?.findViewById<LinearLayout>(R.id.ll_select_device_type)
                // The click listener is set again on every call, which simply replaces the
                // previous one. It opens the security setting picker with code 316, in edit mode
                // only.
                llDeviceSetting?.setOnClickListener {
                    if (MyApplication.modeManager.editMode != 0) {
                        val intent =
                            Intent(context, SelectInfraredSettingActivity::class.java)
                        (context as ModeEditActivity).startActivityForResult(
                            intent,
                            316
                        )
                    }
                }
                val tvSettingTitle =
                    mInfraredSettingView?.findViewById<TextView>(R.id.tv_device_type_title)
                val tvSetting =
                    mInfraredSettingView?.findViewById<TextView>(R.id.tv_device_type)
                tvSettingTitle?.setText(R.string.security_setting)
                // Shows the zh_CN label of the "guard" translate entry whose value equals the
                // status read from modeManager. With no match, the text is set to null.
                tvSetting?.setText(device1.properties?.get("guard")?.translate?.find { it.value == infraredStatus }?.zh_CN)
            }
        }
    }

    /**
     * Each group's "switch" property picks its row: value 1 fills the open row, value 0 fills the
     * close row. Groups without a switch property, or with another value, are skipped. If several
     * groups share a value, the last one's type text stays on the row.
     */
    fun setActionDeviceTypeView() {
        val opsGroups: List<ModeGroupInfo>? = MyApplication.modeManager.getOpsGroups()
        if (opsGroups != null) {
            for (info in opsGroups) {
                val propertyInfo =
                    info.properties?.find { it["name"].asString == "switch" }
                val deviceType = info.type
                if (propertyInfo != null && propertyInfo["value"].asInt == 1) {
                    if (mOpenDeviceTypeView == null) {
                        if (MyApplication.modeManager.editMode == 0) {
                            mOpenDeviceTypeView =
                                View.inflate(
                                    context,
                                    R.layout.item_mode_run_action_device_type_no_delete,
                                    null
                                )
                        } else {
                            mOpenDeviceTypeView =
                                View.inflate(context, R.layout.item_mode_run_action_device_type, null)
                            val tvDeleteOpenDevice =
                                mOpenDeviceTypeView!!.findViewById<TextView>(R.id.tv_delete_device_type)
                            tvDeleteOpenDevice?.setOnClickListener {
                                (context as ModeEditActivity).showLoading()
                                // Deletion is asynchronous. The loading dialog stays up until the
                                // callback runs, and the row is removed inside runOnUiThread
                                // because the callback may run off the main thread.
                                MyApplication.modeManager.deleteOpsGroup("switch", 1) {
                                    (context as ModeEditActivity).runOnUiThread {
                                        (context as ModeEditActivity).dismissLoading()
                                        mRunActionAdapter.removeHeaderView(mOpenDeviceTypeView!!)
                                        mOpenDeviceTypeView = null
                                        (context as ModeEditActivity).hasChanged = true
                                    }
                                }
                            }
                        }
                        mRunActionAdapter.addHeaderView(mOpenDeviceTypeView!!)
                    }
                    val llOpenDeviceType =
                        mOpenDeviceTypeView?.findViewById<LinearLayout>(R.id.ll_select_device_type)
                    llOpenDeviceType?.setOnClickListener {
                        // Passes 1 as propValue so the picker edits the switch-on group.
                        startSelectDeviceType(
                            1,
                            R.string.select_open_device_type
                        )
                    }
                    val tvOpenTitle =
                        mOpenDeviceTypeView?.findViewById<TextView>(R.id.tv_device_type_title)
                    val tvOpen = mOpenDeviceTypeView?.findViewById<TextView>(R.id.tv_device_type)
                    tvOpenTitle?.setText(R.string.open_device_label)
                    // Shows every type in the group as one joined string, for example
                    // "Light、Curtain" when both types have names.
                    tvOpen?.setText(getDeviceTypeStr(deviceType))
                } else if (propertyInfo != null && propertyInfo["value"].asInt == 0) {
                    if (mCloseDeviceTypeView == null) {
                        if (MyApplication.modeManager.editMode == 0) {
                            mCloseDeviceTypeView =
                                View.inflate(
                                    context,
                                    R.layout.item_mode_run_action_device_type_no_delete,
                                    null
                                )
                        } else {
                            mCloseDeviceTypeView =
                                View.inflate(context, R.layout.item_mode_run_action_device_type, null)
                            val tvDeleteCloseDevice =
                                mCloseDeviceTypeView!!.findViewById<TextView>(R.id.tv_delete_device_type)
                            tvDeleteCloseDevice?.setOnClickListener {
                                (context as ModeEditActivity).showLoading()
                                MyApplication.modeManager.deleteOpsGroup("switch", 0) {
                                    (context as ModeEditActivity).runOnUiThread {
                                        (context as ModeEditActivity).dismissLoading()
                                        mRunActionAdapter.removeHeaderView(mCloseDeviceTypeView!!)
                                        mCloseDeviceTypeView = null
                                        (context as ModeEditActivity).hasChanged = true
                                    }
                                }
                            }
                        }
                        mRunActionAdapter.addHeaderView(mCloseDeviceTypeView!!)
                    }
                    val llCloseDeviceType =
                        mCloseDeviceTypeView?.findViewById<LinearLayout>(R.id.ll_select_device_type)
                    llCloseDeviceType?.setOnClickListener {
                        // Passes 0 as propValue so the picker edits the switch-off group.
                        startSelectDeviceType(
                            0,
                            R.string.select_close_device_type
                        )
                    }
                    val tvCloseTitle =
                        mCloseDeviceTypeView?.findViewById<TextView>(R.id.tv_device_type_title)
                    val tvClose =
                        mCloseDeviceTypeView?.findViewById<TextView>(R.id.tv_device_type)
                    tvCloseTitle?.setText(R.string.close_device_label)
                    tvClose?.setText(getDeviceTypeStr(deviceType))
                }
            }
        }
    }

    fun setActionDevicesView() {
        val modeDeviceInfoList: MutableList<ModeDeviceInfo> =
            MyApplication.modeManager.modeDeviceInfoList
        // A new list is built on every call, so the adapter never shares a list with modeManager.
        // Deletions and edits therefore always go through modeManager before this method runs
        // again.
        opsDevices = ArrayList<ModeDeviceInfo>()
        for (info in modeDeviceInfoList) {
            val device =
                MyApplication.deviceManager.deviceMap[info.deviceId] as Device?
            if (device?.type != DeviceConfig.Device_Type.SECURITY.value) (opsDevices as ArrayList<ModeDeviceInfo>).add(
                info
            )
        }
        mRunActionAdapter.setList(opsDevices)
    }

    /**
     * Maps each type through deviceTypeNames to a string resource and joins the names with "、".
     * Types without a name are skipped without leaving an empty separator. For example, [a, b, c]
     * where only a and c have names gives "A、C". A null or empty list gives an empty builder.
     */
    private fun getDeviceTypeStr(deviceType: List<String>?): StringBuilder {
        val deviceTypeStr = StringBuilder()
        if (deviceType != null) {
            for (i in deviceType.indices) {
                //拼接设备类型字段
                val typeName = MyApplication.modeManager.deviceTypeNames[deviceType[i]]
                if (typeName != null) {
                    if (deviceTypeStr.isNotEmpty()) {
                        deviceTypeStr.append("、")
                    }
                    deviceTypeStr.append(context.getString(typeName))
                }
            }
        }
        return deviceTypeStr
    }

    override fun onClick(v: View?) {
        // Only the footer's add-run-action layout is registered with this listener. It opens the
        // action picker with request code 306.
        if (v?.id == R.id.ll_add_run_action) {
            val intent = Intent(context, SelectRunActionActivity::class.java)
            (context as ModeEditActivity).startActivityForResult(
                intent,
                306
            )
        }
    }

    /**
     * Opens the device-type picker for the "switch" property with the given value, 1 for on or 0
     * for off, and the resolved title text. It uses request code 305 and does nothing when
     * editMode is 0.
     */
    private fun startSelectDeviceType(propValue: Int, title: Int) {
        if (MyApplication.modeManager.editMode != 0) {
            val intent = Intent(context, SelectDeviceTypeActivity::class.java)
            intent.putExtra("propName", "switch")
            intent.putExtra("propValue", propValue)
            intent.putExtra("title", context.getString(title))
            (context as ModeEditActivity).startActivityForResult(
                intent,
                305
            )
        }
    }

    /**
     * Turns the open, close or stop action into a property value based on the device type, and
     * saves it to modeManager for this device. A device missing from deviceMap leaves the action
     * unchanged.
     */
    private fun saveStates(currentItem: ModeDeviceInfo, action: String, position: Int) {
        //根据设备id，找到对应的设备
        val device = MyApplication.deviceManager.deviceMap[currentItem.deviceId] as Device?
        if (device == null) {
            return
        }
        //根据设备类型分发指令
        val type = device.type
        // For these switch-type devices, only close picks the off value. Open and stop both set
        // the on value.
        if (type == DeviceConfig.Device_Type.AIR_COND.value || type == DeviceConfig.Device_Type.FRESH_AIR.value
            || type == DeviceConfig.Device_Type.FLOOR_HEAT.value || type == DeviceConfig.Device_Type.DEHUMIDIFIER.value
            || type == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value || type == DeviceConfig.Device_Type.BULB.value
            || type == DeviceConfig.Device_Type.MISCELLANEOUS.value
        ) {
            // Nothing is saved unless the entry already has a "switch" property. This branch only
            // edits an existing property and never creates one.
            val data = currentItem.properties?.find {
                it["name"].asString == "switch"
            }
            var property = data?.let {
                gson.fromJson(
                    it.toString(),
                    com.rentatro.smarthome.beans.mode.Property::class.java
                )
            }
            if (property != null) {
                //自定义面板状态改变
                property.value = device.properties?.get("switch")?.max ?: "1"
                if (action == "close") {
                    property.value = device.properties?.get("switch")?.min ?: "0"
                }
                MyApplication.modeManager.saveDeviceProperty(device._id, property)
                // Redraws every row so the changed state shows. The same happens after the speaker
                // and curtain saves.
                mRunActionAdapter.notifyDataSetChanged()
            }
        } else if (type == DeviceConfig.Device_Type.SPEAKER.value) {
            // Speakers use their "play" property. As with switches, nothing is saved unless the
            // entry already has one.
            val data = currentItem.properties?.find {
                it["name"].asString == "play"
            }
            val property = data?.let {
                gson.fromJson(
                    it.toString(),
                    com.rentatro.smarthome.beans.mode.Property::class.java
                )
            }
            if (property != null) {
                val playProp = device.properties?.get("play")
                val playStart = playProp?.translate?.find { it.key == "ba_play" }?.value
                val playPause = playProp?.translate?.find { it.key == "ba_pause" }?.value
                // Both the ba_play and ba_pause translate entries must exist, or the action is
                // left unchanged. Close saves the pause value, and open or stop saves the play
                // value.
                if (playStart != null && playPause != null) {
                    property.value = playStart.toString()
                    if (action == "close") {
                        property.value = playPause.toString()
                    }
                    MyApplication.modeManager.saveDeviceProperty(device._id, property)
                    mRunActionAdapter.notifyDataSetChanged()
                }
            }
        } else if (type == DeviceConfig.Device_Type.CURTAIN.value) {
            // Curtains read the open, close and stop values from the translate table of the
            // device's "operate" property. Any of them may be missing, and a fallback applies
            // later.
            val opProp = device.properties?.get("operate")
            val opOpen = opProp?.translate?.find { it.key == "open" }?.value
            val opClose = opProp?.translate?.find { it.key == "close" }?.value
            val opStop = opProp?.translate?.find { it.key == "stop" }?.value

            var property = currentItem.properties?.find {
                it["name"].asString == "operate"
            }?.let { gson.fromJson(
                it.toString(),
                com.rentatro.smarthome.beans.mode.Property::class.java
            ) }
            // Unlike the other types, a curtain without a stored "operate" property gets a new
            // one. Its value starts at the open value and is then overwritten by the chosen
            // action.
            if (property == null) {
                property =  com.rentatro.smarthome.beans.mode.Property(
                    "operate",
                    opOpen?.toString() ?: "1"
                )
            }
            // Each action falls back to a fixed value when its translate entry is missing: "1" for
            // open, "0" for close, "2" for stop. For example, with no translate table at all, stop
            // saves "2".
            if (action == "close") {
                property.value = opClose?.toString() ?: "0"
            } else if (action == "open") {
                property.value = opOpen?.toString() ?: "1"
            } else if (action == "stop") {
                property.value = opStop?.toString() ?: "2"
            }
            // This save is keyed by the entry's deviceId, while the other branches use device._id.
            MyApplication.modeManager.saveDeviceProperty(currentItem.deviceId, property)
            mRunActionAdapter.notifyDataSetChanged()
        }
    }
}
