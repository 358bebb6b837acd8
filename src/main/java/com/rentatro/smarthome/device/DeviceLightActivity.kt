/*
 * Hosts the control screen for one device. It reads a device id and an optional mode-edit flag
 * from the intent, looks the device up in the application's device map, and swaps a fragment
 * chosen by the device type into the holder view. Only after that fragment is set does the
 * activity register on EventBus, and it forwards report messages to the fragment's updateViews. In
 * mode edit, leaving the screen returns RESULT_OK to the caller.
 */
package com.rentatro.smarthome.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.device.fragment.AirCondFragment
import com.rentatro.smarthome.device.fragment.AirSensorFragment
import com.rentatro.smarthome.device.fragment.BlubFragment
import com.rentatro.smarthome.device.fragment.CurtainFragment
import com.rentatro.smarthome.device.fragment.DehumidifierFragment
import com.rentatro.smarthome.device.fragment.DeviceFragment
import com.rentatro.smarthome.device.fragment.FloorHeatFragment
import com.rentatro.smarthome.device.fragment.FreshAirFragment
import com.rentatro.smarthome.device.fragment.SpeakerFragment
import com.rentatro.smarthome.device.fragment.WaterProcessFragment
import com.rentatro.smarthome.mqtt.MQTTHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DeviceLightActivity : BaseActivity() {

    private lateinit var mDeviceId: String
    private var mIsModeEdit: Boolean = false
    private var mDevice: Device? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_light)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        // The deviceId extra is required: if it is missing, the !! throws and the activity fails
        // in onCreate.
        mDeviceId = intent.getStringExtra("deviceId")!!
        // Null when the id is not in the device map; the toolbar then gets an empty title and
        // displayFragment falls back to a plain DeviceFragment.
        mDevice = MyApplication.deviceManager.deviceMap[mDeviceId]
        setLightToolBar(mDevice?.name ?: "", true)
        // Without the extra, mode edit stays off; the flag is handed to the fragments whose
        // newInstance accepts it.
        if (intent.hasExtra("isModeEdit"))
            mIsModeEdit = intent.getBooleanExtra("isModeEdit", false)
        displayFragment()
        // Registering after displayFragment means currentFragment is already assigned before
        // onMqttReport can run; onDestroy unregisters so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Assigned once in displayFragment and read in onMqttReport; reading it before assignment
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var currentFragment: DeviceFragment

    private fun displayFragment() {

        val device = MyApplication.deviceManager.deviceMap[mDeviceId]

        // Branches are tested in order against the device type, and the first match picks the
        // fragment.
        currentFragment = when {

            device?.type == DeviceConfig.Device_Type.AIR_COND.value -> AirCondFragment.newInstance(
                mDeviceId,
                mIsModeEdit
            )
            device?.type == DeviceConfig.Device_Type.FRESH_AIR.value -> FreshAirFragment.newInstance(
                mDeviceId, mIsModeEdit
            )
            device?.type == DeviceConfig.Device_Type.FLOOR_HEAT.value -> FloorHeatFragment.newInstance(
                mDeviceId, mIsModeEdit
            )
            device?.type == DeviceConfig.Device_Type.DEHUMIDIFIER.value -> DehumidifierFragment.newInstance(
                mDeviceId, mIsModeEdit
            )
            // Humidifiers reuse the dehumidifier fragment.
            device?.type == DeviceConfig.Device_Type.AIR_HUMIDIFIER.value -> DehumidifierFragment.newInstance(
                mDeviceId,
                mIsModeEdit
            )
            device?.type == DeviceConfig.Device_Type.CURTAIN.value -> CurtainFragment.newInstance(
                mDeviceId, mIsModeEdit
            )
            device?.type == DeviceConfig.Device_Type.BULB.value -> BlubFragment.newInstance(
                mDeviceId, mIsModeEdit
            )
            // Water process and sensor fragments take only the id, so the mode-edit flag never
            // reaches them.
            device?.type == DeviceConfig.Device_Type.WATER_PROCESS.value -> WaterProcessFragment.newInstance(
                mDeviceId
            )
            device?.type == DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> {
                // For sensors the sub-type decides: "airsense" gets AirSensorFragment, gas, water
                // and generic zigbee sensors share SensorAlarmFragment, and any other value shows
                // the base DeviceFragment.
                when (MyApplication.deviceManager.getSensorType(device)) {
                    "airsense" -> AirSensorFragment.newInstance(mDeviceId)
                    DeviceConfig.Device_Type.SENSOR_GAS.value -> SensorAlarmFragment.newInstance(
                        mDeviceId
                    )
                    DeviceConfig.Device_Type.SENSOR_WATER.value -> SensorAlarmFragment.newInstance(
                        mDeviceId
                    )
                    DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> SensorAlarmFragment.newInstance(
                        mDeviceId
                    )
                    else -> DeviceFragment()
                }
            }
            // Besides choosing the fragment, this branch restyles the activity: it makes the
            // toolbar transparent, sets the title again through setToolBar, and puts the speaker
            // board drawable behind bgContent.
            device?.type == DeviceConfig.Device_Type.SPEAKER.value -> {
                mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
                setToolBar(mDevice?.name ?: "", true)
                findViewById<ConstraintLayout>(R.id.bgContent).setBackgroundResource(R.drawable.speaker_board_bg)
                SpeakerFragment.newInstance(mDeviceId, mIsModeEdit)
            }
            else -> DeviceFragment()
        }

        // commitAllowingStateLoss lets the replace run even after the state has been saved, with
        // the risk that the change is lost if the activity is later restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_holder, currentFragment)
            .commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // Leaving mode edit reports RESULT_OK so the mode editor takes the saved values.
        if (mIsModeEdit) setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the fragment and loading calls below
     * update views from that thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        when {
            messageWrap.message == MQTTHelper.REPORT -> {
                // A report asks the current fragment to redraw from its own data.
                currentFragment.updateViews()
            }
            messageWrap.message == "MSG_ARRIVE" -> {
                // MSG_ARRIVE only closes the loading indicator.
                dismissLoading()
            }
            // mode_prop_update is ignored unless the screen was opened in mode edit.
            mIsModeEdit && messageWrap.message == "mode_prop_update" -> {
                currentFragment.updateViews()
            }
        }
    }
}
