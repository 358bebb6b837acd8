/*
 * Shows one device's detail screen. It reads the device id and scene-edit flags from the launching
 * Intent, looks the device up in MyApplication.deviceManager.deviceMap, and places a fragment
 * chosen by device type into R.id.fragment_holder. In scene-edit mode the property map from the
 * Intent is handed to that fragment, and on back it is saved through sceneManager with RESULT_OK.
 * Speaker devices get a restyled toolbar whose title toggles a popup of floors. EventBus messages
 * delivered on the main thread refresh the fragment or dismiss the loading indicator.
 */
package com.rentatro.smarthome.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.device.fragment.DeviceFragment as BaseFragment
import com.rentatro.smarthome.base.BasePopupWindow
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.devicelist.Floor
import com.rentatro.smarthome.beans.scene.Property
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.device.adapter.SpeakAdapter
import com.rentatro.smarthome.device.fragment.AirCondFragment
import com.rentatro.smarthome.device.fragment.BlubFragment
import com.rentatro.smarthome.device.fragment.CurtainFragment
import com.rentatro.smarthome.device.fragment.DehumidifierFragment
import com.rentatro.smarthome.device.fragment.FloorHeatFragment
import com.rentatro.smarthome.device.fragment.FreshAirFragment
import com.rentatro.smarthome.device.fragment.SpeakerFragment
import com.rentatro.smarthome.mqtt.JJMqttService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.DisplayUtil

/**
 * 设备详情页
 */
class DeviceActivity : BaseActivity() {

    /**
     * Null when the id is absent from deviceMap; displayFragment then falls to the plain
     * BaseFragment and the toolbar title is empty.
     */
    var device: Device? = null

    /**
     * When true, the fragment receives mIsModeEdit and sceneProperties, and onBackPressed saves
     * the properties before closing.
     */
    var isSceneEdit: Boolean = false

    /**
     * Created only once, together with the popup, on the first showSpeakerSelectWindow call.
     */
    var speakerAdapter: SpeakAdapter? = null

    /**
     * Assigned in displayFragment, which runs before EventBus registration, so onMqttReport always
     * finds it set.
     */
    lateinit var currentFragment: BaseFragment

    /**
     * Keeps its default when the launching Intent has no "deviceId" extra.
     */
    var deviceId: String = ""

    // 点击的场景模板中的位置
    var mPosition: Int = -1

    /**
     * Starts as an empty insertion-ordered map; in scene-edit mode it is replaced by the map
     * carried in the "properties" extra.
     */
    var sceneProperties: MutableMap<String, Property>? = linkedMapOf()

    /**
     * Built lazily on the first speaker title tap and reused for later taps.
     */
    var popupWindow: BasePopupWindow? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup, including EventBus registration, runs only when register returns a non-null
        // handler.
        val handler = SingleInstanceActivity.register(this)
        if (handler != null) {
            setContentView(R.layout.activity_device)
            window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
            if (intent.hasExtra("deviceId")) {
                deviceId = intent.getStringExtra("deviceId")!!
            }
            if (intent.hasExtra("isSceneEdit")) {
                isSceneEdit = intent.getBooleanExtra("isSceneEdit", false)
            }
            device = MyApplication.deviceManager.deviceMap[deviceId]
            setToolBar(device?.name ?: "", true)
            if (isSceneEdit) {
                // Position of the tapped item in the scene template, passed back to
                // saveDeviceProperties; stays -1 if the extra is missing.
                mPosition = intent.getIntExtra("position", -1)
                sceneProperties = intent.getSerializableExtra("properties") as MutableMap<String, Property>
            }
            // Runs before EventBus registration so currentFragment exists before any event can
            // reach onMqttReport.
            displayFragment()
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun displayFragment() {
        // Each known type value maps to its own fragment, built with the device id.
        currentFragment = when (device?.type) {
            DeviceConfig.Device_Type.AIR_COND.value -> {
                AirCondFragment.newInstance(device?._id ?: "")
            }

            DeviceConfig.Device_Type.FRESH_AIR.value -> {
                FreshAirFragment.newInstance(device?._id ?: "")
            }
            DeviceConfig.Device_Type.FLOOR_HEAT.value -> {
                FloorHeatFragment.newInstance(device?._id ?: "")
            }
            DeviceConfig.Device_Type.BULB.value -> {
                BlubFragment.newInstance(device?._id ?: "")
            }
            DeviceConfig.Device_Type.CURTAIN.value -> {
                CurtainFragment.newInstance(device?._id ?: "")
            }
            DeviceConfig.Device_Type.DEHUMIDIFIER.value -> {
                DehumidifierFragment.newInstance(device?._id ?: "")
            }

            DeviceConfig.Device_Type.SPEAKER.value -> {
                // The toolbar is restyled before the speaker fragment is created, since it needs
                // the device's roomName.
                setSpeakerToolbar()
                SpeakerFragment.newInstance(device?._id ?: "")
            }

            else -> {
                // Reached for unknown types and when device is null.
                BaseFragment()
            }
        }
        if (isSceneEdit) {
            currentFragment.mIsModeEdit = isSceneEdit
            if (sceneProperties != null) {
                // The fragment shares this same map, so its edits are what onBackPressed later
                // saves.
                currentFragment.sceneProperties = sceneProperties as MutableMap<String, Property>
            }
        }
        // commitAllowingStateLoss lets the transaction proceed even after the activity state has
        // been saved.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, currentFragment).commitAllowingStateLoss()
    }

    //替换音箱页面的toolbar
    private fun setSpeakerToolbar() {
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = device?.roomName
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_board_fold, 0)
        // The 10dp gap is converted to pixels for the current screen density.
        tvTitle.compoundDrawablePadding = DisplayUtil.dp2px(this, 10f)
        val llBg = findViewById<LinearLayout>(R.id.ll_bg)
        llBg.setBackgroundResource(R.drawable.speaker_board_bg)
        // Each title tap toggles the popup: dismiss if showing, otherwise show.
        tvTitle.setOnClickListener {
            if (popupWindow != null && popupWindow!!.isShowing) {
                popupWindow?.dismiss()
            } else {
                showSpeakerSelectWindow(tvTitle, llBg)
            }
        }
    }

    private fun showSpeakerSelectWindow(tvTitle: TextView, llBg: LinearLayout) {
        if (popupWindow == null) {
            // The height fills the speaker background below the toolbar, e.g. 1200 px background
            // minus 150 px toolbar gives 1050 px; both heights are read at tap time, after layout.
            popupWindow = BasePopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, llBg.height - mToolbar.height)
            val view = LayoutInflater.from(this).inflate(R.layout.popupwindow_speaker, null)
            popupWindow?.contentView = view
            popupWindow?.onShow {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_board_expand, 0)
            }
            popupWindow?.onDismiss {
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.speaker_board_fold, 0)
            }

            val rlFloorRoom = view.findViewById<RecyclerView>(R.id.rl_floor_room)
            rlFloorRoom.layoutManager = LinearLayoutManager(this)
            val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
            divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.list_divider_trans_6)!!)
            rlFloorRoom.addItemDecoration(divider)

            speakerAdapter = SpeakAdapter(this)
            rlFloorRoom.adapter = speakerAdapter
        }
        popupWindow?.showAsDropDown(mToolbar, 0, 0, Gravity.BOTTOM)
        // The floor list is re-read from the "devices" extra and pushed to the adapter on every
        // show.
        val devices = intent.getSerializableExtra("devices") as MutableList<Floor>
        speakerAdapter?.setData(devices)
    }

    override fun onBackPressed() {
        // Back first closes an open popup and leaves the activity open.
        if (popupWindow != null && popupWindow!!.isShowing) {
            popupWindow?.dismiss()
        } else {
            if (isSceneEdit) {
                // Persists the edited properties for mPosition and reports RESULT_OK so the caller
                // can refresh.
                MyApplication.sceneManager.saveDeviceProperties(mPosition, sceneProperties!!)
                setResult(Activity.RESULT_OK, Intent())
            }
            super.onBackPressed()
        }

    }

    /**
     * MAIN delivery keeps fragment view updates on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        // Device reports and scene property updates both refresh the fragment; "msg_arrive" only
        // hides the loading indicator.
        if (messageWrap.message == JJMqttService.REPORT) {
            currentFragment.updateViews()
        } else if (messageWrap.message == "msg_arrive") {
            dismissLoading()
        } else if (messageWrap.message == "scene_prop_update") {
            currentFragment.updateViews()
        }

    }
}
