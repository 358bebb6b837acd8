/*
 * Shows a horizontal row of selectable modes built from the device's "mode" property translations,
 * each paired with icons from the shared companion table. initData works out the available and
 * disable flags from the connection, switch and operate-timer state, then setData rebuilds
 * modeItemList and hands it to ModeAdapter. A tap on an item does one of two things. In edit mode
 * it stores the chosen value through MyApplication.modeManager and posts "mode_prop_update".
 * Otherwise it sends a "mode" command through the hosting BaseActivity. initData must run before
 * any tap, because the click handler reads device and modeItemList.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.beans.template.Property
import com.rentatro.smarthome.util.Util
import org.greenrobot.eventbus.EventBus

/**
 * 控制板卡模式视图
 */
class ModeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {

    private lateinit var mModeAdapter: ModeAdapter
    /**
     * Live "mode" property of the current device, refreshed on every initData call.
     */
    var modeProp: Property? = null
    /**
     * Rebuilt by setData, and indexed by adapter position in the click handler.
     */
    var modeItemList: MutableList<ModeItem> = mutableListOf()

    //是否可用
    var available = false
    /**
     * True when the device is offline in live mode, or when a timer operation is running. It is
     * passed to the adapter together with available.
     */
    var disable = false

    init {
        initView()
    }

    private fun initView() {
        mView = inflate(context,R.layout.device_board_mode,this)

        //模式适配器
        findViewById<RecyclerView>(R.id.rlMode).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val divider = DividerItemDecoration(context, LinearLayoutManager.HORIZONTAL)
        val drawable = ContextCompat.getDrawable(context, R.drawable.list_divider_f5_5)
        divider.setDrawable(drawable!!)
        findViewById<RecyclerView>(R.id.rlMode).addItemDecoration(divider)

        mModeAdapter = ModeAdapter(context)
        findViewById<RecyclerView>(R.id.rlMode).adapter = mModeAdapter
        mModeAdapter.setOnItemClickListener(object : ModeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {

                // The position maps straight into modeItemList, because the adapter receives that
                // same list in setData.
                val value = modeItemList[position].value
                if (isModeEdit) {
                    // In edit mode the comparison is against the locally stored mode, not the live
                    // property. Tapping the mode that is already stored does nothing.
                    val modeValue = MyApplication.modeManager.getDeviceProperty(device._id,"mode")?.value?.toInt()
                    if (value != modeValue && value != null) {
                        // This Property is the beans.mode type, not the template Property used for
                        // modeProp, and it stores the value as a string.
                        MyApplication.modeManager.saveDeviceProperty(device._id, com.rentatro.smarthome.beans.mode.Property("mode", value.toString()))
                        // The event is how other listeners learn that the stored mode changed.
                        EventBus.getDefault().post(MessageWrap.getInstance("mode_prop_update"))
                    }
                } else {
                    val propValue = modeProp?.value?.toInt()
                    // A command goes out only when the tapped value differs from the device's
                    // current mode. The cast needs the view's context to be a BaseActivity.
                    if (value != propValue && value != null) {
                        (context as BaseActivity).sendDeviceCommand(
                            device,
                            mutableListOf(
                                CmdProperty("mode", value)
                            )
                        )
                    }
                }
            }
        })
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)
        modeProp = device.properties?.get("mode")

        val switchProp = device.properties?.get("switch")
        // Live mode needs the device connected (connection == 1) and switched on ("1"). Edit mode
        // only checks the switch value saved in modeManager.
        available = if (!isModeEdit) {
            device.connection == 1 && switchProp?.value == "1"
        } else {
            MyApplication.modeManager.getDeviceProperty(device._id,"switch")?.value == "1"
        }
        // Edit mode never disables the row. Live mode disables it whenever the device is not
        // connected.
        disable = if (!isModeEdit) {
            device.connection != 1
        } else {
            false
        }

        //定时运行状态下模式不可用
        if (available) {
            // Only reached when available is true, so a powered-off or offline device skips the
            // timer check.
            val operateProp = device.properties?.get("operate")
            // The timer translation is found by key, and its numeric value is compared with the
            // operate value. For example, if that translation's value is 2 and the live operate
            // value is "2", the row becomes unavailable and disabled.
            val operate =operateProp?.translate?.firstOrNull { it.key == "fa_operate_timer" }
            if (!isModeEdit && operateProp != null) {
                val operateValue = Integer.parseInt(operateProp.value)
                if (operate != null && operateValue == operate.value) {
                    available = false
                    disable = true
                    setData()
                    // Returning here stops the code below from calling setData a second time.
                    return
                }
            }

            //编辑模式，部分数据需本地获取
            if (isModeEdit) {
                // Edit mode compares against the operate value saved in modeManager instead of the
                // live property.
                val operateValue = MyApplication.modeManager.getDeviceProperty(device._id,"operate")?.value?.toInt()
                if (operate != null && operateValue == operate.value) {
                    available = false
                    disable = true
                }
            }
        }
        setData()
    }

    /**
     * Clears and refills the list on every call, so repeated initData calls do not pile up items.
     */
    private fun setData() {
        modeItemList.clear()
        // Translations are walked in order. Keys with no icon entry are dropped, so list positions
        // can differ from translation indices.
        modeProp?.translate?.forEachIndexed { index, translate ->
            val title = translate.zh_CN
            val key = translate.key
            val value = translate.value

            // Keys absent from modeItemMap are skipped. Each ModeView copies the companion
            // entry's icons into its own ModeItem, so key, value, title and focus stay per view.
            modeItemMap[key]?.let { ModeItem(it.normalIcon, it.focusedIcon) }?.let { item ->
                item.key = key
                item.value = value
                item.title = title

                if (isModeEdit) {
                    val dbModeProp = MyApplication.modeManager.getDeviceProperty(device._id,"mode")
                    val dbValue = dbModeProp?.value
                    // Edit mode focuses the item whose value equals the stored mode. The stored
                    // string is converted to Int for the comparison.
                    item.isFocused = (dbModeProp != null && dbValue != null && dbValue.toInt() == value)
                } else {
                    // Live mode focuses by translation index. For example, with translateIndex 1
                    // and an unknown first key, the focused item ends up at list position 0.
                    item.isFocused = (modeProp != null && modeProp!!.translateIndex == index)
                }
                modeItemList.add(item)
            }
        }
        val airType = MyApplication.deviceManager.freshAirType(device._id)
        // The adapter also receives the air type and the screen width, along with the two state
        // flags.
        mModeAdapter.setData(modeItemList, airType, available, disable, Util.getScreenWidth(context))
    }

    companion object {
        /**
         * Shared by every ModeView. It maps a translation key to its normal and focused icons.
         * "ac_fan" and "ac_ventilation" use the same drawables.
         */
        val modeItemMap = mutableMapOf<String, ModeItem>(
            Pair("ac_cool",     ModeItem(R.drawable.device_board_ac_normal,              R.drawable.device_board_ac_focused)),
            Pair("ac_heat",     ModeItem(R.drawable.device_board_ac_heat_normal,         R.drawable.device_board_ac_heat_focused)),
            Pair("ac_wind",     ModeItem(R.drawable.device_board_ac_wind_normal,         R.drawable.device_board_ac_wind_focused)),
            Pair("ac_dry",      ModeItem(R.drawable.device_board_ac_dry_normal,          R.drawable.device_board_ac_dry_focused)),
            Pair("ac_floor",    ModeItem(R.drawable.device_board_ac_floor_normal,        R.drawable.device_board_ac_floor_focused)),
            Pair("ac_floor_and_heat",ModeItem(R.drawable.device_board_ac_floor_heat_normal,   R.drawable.device_board_ac_floor_heat_focused)),
            Pair("ac_fan",      ModeItem(R.drawable.device_board_ac_fan_normal,          R.drawable.device_board_ac_fan_focused)),
            Pair("ac_blowing",  ModeItem(R.drawable.device_board_ac_blow_normal,         R.drawable.device_board_ac_blow_focused)),
            Pair("ac_ventilation",  ModeItem(R.drawable.device_board_ac_fan_normal,      R.drawable.device_board_ac_fan_focused)),
            Pair("ac_auto",        ModeItem(R.drawable.device_board_ac_auto_normal,      R.drawable.device_board_ac_auto_focused)),
            Pair("ac_auto_cool",   ModeItem(R.drawable.device_board_ac_auto_cool_normal, R.drawable.device_board_ac_auto_cool_focused)),
            Pair("ac_auto_heat",   ModeItem(R.drawable.device_board_ac_auto_heat_normal, R.drawable.device_board_ac_auto_heat_focused)),
            Pair("ac_sleep",         ModeItem(R.drawable.device_board_ac_sleep_normal,        R.drawable.device_board_ac_sleep_focused)),
            Pair("ac_intelligent_floor", ModeItem(R.drawable.device_board_ac_intell_floor_normal,   R.drawable.device_board_ac_intell_floor_focused)),
            Pair("ac_dry_reheat",  ModeItem(R.drawable.device_board_ac_dry_reheat_normal,  R.drawable.device_board_ac_dry_reheat_focused)),
            Pair("fa_vantilation", ModeItem(R.drawable.device_board_fa_vant_normal,         R.drawable.device_board_fa_vant_focused)),
            Pair("fa_discharge",   ModeItem(R.drawable.device_board_fa_discharge_normal,    R.drawable.device_board_fa_discharge_focused)),
            Pair("fa_strong",      ModeItem(R.drawable.device_board_fa_strong_normal,       R.drawable.device_board_fa_strong_focused)),
            Pair("fa_energy_saving",ModeItem(R.drawable.device_board_fa_energy_save_normal, R.drawable.device_board_fa_energy_save_focused)),
            Pair("fa_intelligent", ModeItem(R.drawable.device_board_fa_intell_normal,        R.drawable.device_board_fa_intell_focused)),
            Pair("fa_auto",        ModeItem(R.drawable.device_board_fa_auto_normal,          R.drawable.device_board_fa_auto_focused)),
            Pair("fa_inner_cycle", ModeItem(R.drawable.device_board_fa_inner_cycle_normal,  R.drawable.device_board_fa_inner_cycle_focused)),
            Pair("fa_outer_cycle", ModeItem(R.drawable.device_board_fa_outer_cycle_normal,  R.drawable.device_board_fa_outer_cycle_focused)),
            Pair("fa_handled",     ModeItem(R.drawable.device_board_fa_handled_normal,         R.drawable.device_board_fa_handled_focused)),
            Pair("fa_fresh_air",   ModeItem(R.drawable.device_board_fa_fresh_air_normal,    R.drawable.device_board_fa_fresh_air_focused)),
            Pair("fa_inner_vent",  ModeItem(R.drawable.device_board_fa_inner_vent_normal,   R.drawable.device_board_fa_inner_vent_focused)),
            Pair("fa_inner_dehum", ModeItem(R.drawable.device_board_fa_inner_dehum_normal,  R.drawable.device_board_fa_inner_dehum_focused)),
            Pair("fa_fresh_air_dehum",ModeItem(R.drawable.device_board_fa_fresh_air_dehum_normal,R.drawable.device_board_fa_fresh_air_dehum_focused)))
    }

    /**
     * Built with icons only. setData fills in key, value, title and isFocused for each shown mode.
     */
    class ModeItem(val normalIcon:Int = 0,val focusedIcon:Int = 0){
        var key:String? = null
        /**
         * This is the translation's numeric value, compared as an Int with the live or stored mode
         * value when a tap happens.
         */
        var value:Int? = null
        var title:String? = null
        var isFocused = false
    }
}
