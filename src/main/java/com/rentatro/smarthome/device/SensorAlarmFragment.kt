/*
 * Lists the unhandled alarms of one sensor device and lets the user mark each one as solved or
 * ignored. The device id comes from the arguments in onCreate. onActivityCreated then builds the
 * list in initView and loads the alarms with getDeviceAlarm. A button tap shows loading and calls
 * editAlarm with a status code. Its response goes to updateAlarmView, which reloads the list and
 * records an operate entry. Every network callback that touches the screen moves onto the UI
 * thread first.
 */
package com.rentatro.smarthome.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.device.fragment.DeviceFragment
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.message.deviceAlarm.AlarmEditResponse
import com.rentatro.smarthome.util.TimeUtil

import kotlinx.android.synthetic.main.fragment_sensor_alarm.*
import kotlinx.android.synthetic.main.item_device_battary_remind.view.*

private const val DEVICE_ID = "deviceId"

class SensorAlarmFragment : DeviceFragment() {
    companion object {
        @JvmStatic
        fun newInstance(id: String) = SensorAlarmFragment().apply {
            arguments = Bundle().apply {
                putString("deviceId", id)
            }
        }
    }

    var mDevice: Device? = null
    var adapter: SensorAlarmlAdapter? = null
    /**
     * Set in initView when the device reports a battery alarm; getDeviceAlarm then keeps the list
     * visible even with no alarms, so the low-power row still shows.
     */
    var hasBatteryAlarm = false
    /**
     * Replaced by each load and indexed by the click handler, so its order must match the
     * adapter's data.
     */
    var mAlarmInfoList = mutableListOf<Alarm>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing argument leaves an empty id rather than null.
            mDeviceId = it.getString("deviceId") ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_sensor_alarm, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initView must run before getDeviceAlarm, because the load callback uses the adapter and
        // hasBatteryAlarm that initView sets.
        initView()

        getDeviceAlarm()
    }

    private fun initView(){
        rvAlarmList.layoutManager = LinearLayoutManager(context)
        val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_e5_1)
        if (drawable != null) {
            itemDecoration.setDrawable(drawable)
        }
        rvAlarmList.addItemDecoration(itemDecoration)

        adapter = SensorAlarmlAdapter()
        rvAlarmList.adapter = adapter

        mDevice = MyApplication.deviceManager.deviceMap[mDeviceId]
        val hasBatteryAlarmProperty = mDevice?.properties?.get("batteryAlarm")
        // Only the exact value "1" turns on the low-power row.
        if (hasBatteryAlarmProperty?.value == "1") {
            hasBatteryAlarm = true
            // The low-power row is added as a footer, so it appears after all alarm rows.
            val headerBinding = layoutInflater.inflate(R.layout.item_device_battary_remind, null)
            // Line breaks in the resource string are removed so the name shows on one line.
            headerBinding.tv_device_name.text = getString(R.string.device_low_power_remind).replace("\n", "")
            headerBinding.tv_alarm_desc.text = getString(R.string.alarm_desc, getString(R.string.device_low_power_remind_info))

            headerBinding.tv_report_time.apply {
                // Report time is filled in asynchronously: for example, a low-power remind list
                // with an entry for this device shows that entry's reportedTimestamp; a list
                // without one shows the current time; no low-power key leaves the text unchanged.
                MyApplication.remindManager.getRemind(
                    (requireActivity() as BaseActivity).mUserId,
                    (requireActivity() as BaseActivity).mToken,
                    { remindMap ->
                        if (!isAdded) return@getRemind
                        requireActivity().runOnUiThread {
                            val remindData = remindMap[RemindManage.DEVICE_REMIND.LOW_POWER.value]
                            remindData?.let { data ->
                                val remindInfo = data.datas.filter { it.deviceId == mDeviceId }
                                this.text = TimeUtil.getUITimeFromStamp(remindInfo.firstOrNull()?.reportedTimestamp ?: System.currentTimeMillis())
                            }
                        }
                    })
                { }
            }
            adapter?.addFooterView(headerBinding)
        }
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            val alarm = mAlarmInfoList!![position]
            when (view.id) {
                R.id.bt_ignore -> {
                    //忽略
                    (context as BaseActivity).showLoading()
                    // The ignore button sends code 3 and the solved button sends code 1; the
                    // loading shown above is dismissed by the reload that updateAlarmView starts.
                    MyApplication.alarmManager.editAlarm(alarm.deviceId, alarm.propertyName, 3,
                        requireActivity().let { (it as BaseActivity).mUserId },
                        requireActivity().let { (it as BaseActivity).mToken },
                        { alarmEditResponse ->
                            if (!isAdded) return@editAlarm
                            updateAlarmView(alarmEditResponse)
                        },
                        { errorResponse ->
                            if (!isAdded) return@editAlarm
                            // On failure the loading is dismissed and the error shown on the UI
                            // thread, since the callback may run elsewhere.
                            val baseActivity = requireActivity() as BaseActivity
                            baseActivity.runOnUiThread {
                                (context as BaseActivity).dismissLoading()
                                baseActivity.showNetworkActionError(
                                    errorResponse
                                )
                            }
                        })
                }
                R.id.bt_solved -> {
                    //已处理
                    (context as BaseActivity).showLoading()
                    MyApplication.alarmManager.editAlarm(alarm.deviceId, alarm.propertyName, 1,
                        requireActivity().let { (it as BaseActivity).mUserId },
                        requireActivity().let { (it as BaseActivity).mToken },
                        { alarmEditResponse ->
                            updateAlarmView(alarmEditResponse)
                        },
                        { errorResponse ->
                            if (!isAdded) return@editAlarm
                            val baseActivity = requireActivity() as BaseActivity
                            baseActivity.runOnUiThread {
                                (context as BaseActivity).dismissLoading()
                                baseActivity.showNetworkActionError(
                                    errorResponse
                                )
                            }
                        })
                }
                else -> {
                    //其他
                }
            }
        }
    }

    /**
     * 获取设备报警
     */
    private fun getDeviceAlarm() {
        // Fetches this device's unhandled alarms. For example, with no alarms, no battery alarm
        // and connection 0, the list is hidden and the offline text is shown; with connection 1
        // the no-alarm text is shown instead.
        MyApplication.alarmManager.getUnhandledAlarm(
            mDeviceId,
            (requireActivity() as BaseActivity).mUserId,
            (requireActivity() as BaseActivity).mToken,
            { alarmResult ->
                if (!isAdded) return@getUnhandledAlarm
                this.requireActivity().runOnUiThread {
                    mAlarmInfoList.clear()
                    mAlarmInfoList = alarmResult as MutableList<Alarm>
                    // A non-empty list or the battery row is enough to show the list.
                    if (mAlarmInfoList.size > 0 || hasBatteryAlarm) {
                        adapter?.setList(mAlarmInfoList)
                        tvEmpty.visibility = View.GONE
                        rvAlarmList.visibility = View.VISIBLE
                    } else {
                        tvEmpty.visibility = View.VISIBLE
                        rvAlarmList.visibility = View.GONE
                        if (mDevice != null && mDevice!!.connection == 1) {
                            tvEmpty.text = getString(R.string.no_alarm_floor)
                        } else {
                            tvEmpty.text = getString(R.string.offline_2)
                        }
                    }
                    (context as BaseActivity).dismissLoading()
                }
            }, { errorResponse ->
                if (!isAdded) return@getUnhandledAlarm
                this.requireActivity().runOnUiThread {
                    (context as BaseActivity).dismissLoading()
                    (context as BaseActivity).showNetworkActionError(errorResponse)
                }
            }
        )
    }

    /**
     * Called with the editAlarm reply; it reloads the list first, then, only when the status is
     * "success", adds one operate entry to the home's log.
     */
    fun updateAlarmView(resp: AlarmEditResponse) {

        getDeviceAlarm()
        MyApplication.alarmManager.getUnhandledAlarm(
            null,
            (requireActivity() as BaseActivity).mUserId,
            (requireActivity() as BaseActivity).mToken, {

            }, {

            }
        )
        if (resp.status == "success") {
            // A non-null dismiss is checked before ignoredBy, so a reply carrying both is logged
            // with the first label.
            if (resp.data.dismiss != null) {
                MyApplication.operateManager.operateAdd(
                    requireActivity().let { (it as BaseActivity).mHomeId },
                    OperateInfo(System.currentTimeMillis(), "处理报警"),
                    requireActivity().let { (it as BaseActivity).mUserId },
                    requireActivity().let { (it as BaseActivity).mToken }
                )
            } else if (resp.data.ignoredBy != null) {
                MyApplication.operateManager.operateAdd(
                    requireActivity().let { (it as BaseActivity).mHomeId },
                    OperateInfo(System.currentTimeMillis(), "忽略报警"),
                    requireActivity().let { (it as BaseActivity).mUserId },
                    requireActivity().let { (it as BaseActivity).mToken }
                )
            }
        }
    }

    override fun updateViews() {
        val device = MyApplication.deviceManager.deviceMap[mDeviceId]
    }
}
