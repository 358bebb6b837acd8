/*
 * Lets the user choose a min or max threshold for one room-state input, then returns RESULT_OK to
 * the caller. It first loads an InputRoomState, either from the mode manager's cached list (type
 * 0x13b) or by an asynchronous fetch keyed by the "propName" extra (type 0x13a). It then labels
 * the min and max rows from string resources. Tapping a row opens a chain of dialogs (floor, room,
 * input device, threshold value), each built from the index picked in the dialog before it.
 * mInputRoomState is the shared state that every step reads, and the row taps do nothing until it
 * is set.
 */
package com.rentatro.smarthome.mode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.InputRoomState
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.mode.dialog.SelectFloorDialog
import com.rentatro.smarthome.mode.dialog.SelectInputDeviceDialog
import com.rentatro.smarthome.mode.dialog.SelectRoomDialog
import com.rentatro.smarthome.mode.dialog.SelectThredholdDialog
import java.io.Serializable

class SelectThredholdActivity : BaseActivity() {

    /**
     * Filled by setView and passed on as the threshold dialog's title; they stay empty if setView
     * finds no resource key for the state type.
     */
    private var tvThredholdMinTitle: String = ""
    private var tvThredholdMaxTitle: String = ""

    /**
     * Set only on the 0x13a path; on the other path it stays null, and each dialog bundle carries
     * a null "deviceId".
     */
    private var deviceId: String? = null

    /**
     * Null until loaded; the row click listeners check it before opening any dialog.
     */
    var mInputRoomState: InputRoomState? = null

    private lateinit var tvThredholdMin: TextView
    private lateinit var tvThredholdMax: TextView

    /**
     * Overwritten from the "type" extra and sent back unchanged in the result intent, so the
     * caller can tell which path produced it.
     */
    var type = 0x13b

    /**
     * Keys are the state type plus "_min" or "_max". For example, type "co2" gives "co2_min",
     * which maps to R.string.room_co2_min. A type with no entry leaves that row's label and title
     * untouched.
     */
    private val roomStateDes = mutableMapOf(
        "roomTemp_min" to R.string.room_temperature_min,
        "roomTemp_max" to R.string.room_temperature_max,
        "humidityState_min" to R.string.room_humidity_min,
        "humidityState_max" to R.string.room_humidity_max,
        "pm2dot5_min" to R.string.room_pm2dot5_min,
        "pm2dot5_max" to R.string.room_mp2dot5_max,
        "co2_min" to R.string.room_co2_min,
        "co2_max" to R.string.room_co2_max)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, setup stops here, so no layout, views or listeners are set.
        if(SingleInstanceActivity.register(this) == null){
            return
        }
        setContentView(R.layout.activity_select_room_temperature)

        val window = window
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()

        tvThredholdMin = findViewById(R.id.tv_thredhold_min)
        tvThredholdMax = findViewById(R.id.tv_thredhold_max)

        type = intent.getIntExtra("type", 0x13b)
        if(type == 0x13b){
            //环境信息
            val roomStateType = intent.getStringExtra("roomStateType")
            // firstOrNull yields null when no cached entry has this type; setView then throws when
            // it resolves the toolbar title.
            mInputRoomState = MyApplication.modeManager.inputDeviceOfRoomStateList.firstOrNull{ it.type == roomStateType }
            setView()

        }else if(type == 0x13a){
            //设备信息
            showLoading()
            deviceId = intent.getStringExtra("deviceId")
            val propName = intent.getStringExtra("propName")
            // The result arrives in a callback and is moved to the UI thread, because
            // dismissLoading and setView touch views.
            MyApplication.modeManager.getInputDeviceOfRoomState(propName) {
                runOnUiThread {
                    dismissLoading()
                    mInputRoomState = it.firstOrNull { it.type == propName }
                    setView()
                }
            }

            // This colouring runs at once, before the fetch completes. ">" highlights the min row
            // and "<" highlights the max row; a missing or other value leaves both rows in the
            // default colour.
            val condition = intent.getStringExtra("condition")
            if(condition == ">"){
                tvThredholdMin.setTextColor( ContextCompat.getColor(this, R.color.colorAccent))
                tvThredholdMax.setTextColor( ContextCompat.getColor(this, R.color.black_333333))
            }else if(condition == "<"){
                tvThredholdMin.setTextColor( ContextCompat.getColor(this,  R.color.black_333333))
                tvThredholdMax.setTextColor( ContextCompat.getColor(this, R.color.colorAccent))
            }else{
                tvThredholdMin.setTextColor( ContextCompat.getColor(this,  R.color.black_333333))
                tvThredholdMax.setTextColor( ContextCompat.getColor(this,  R.color.black_333333))
            }
        }

        // The min row always sends ">" and the max row sends "<", matching the row highlighting
        // chosen above.
        findViewById<RelativeLayout>(R.id.rl_thredhold_min).setOnClickListener {
            if(mInputRoomState != null){
                showSelectFloorDialog(tvThredholdMinTitle, ">")
            }
        }
        findViewById<RelativeLayout>(R.id.rl_thredhold_max).setOnClickListener {
            if(mInputRoomState != null){
                showSelectFloorDialog(tvThredholdMaxTitle, "<")
            }
        }
    }

    fun setView(){
        // The state's title resource is placed into the R.string.room format; a null state throws
        // here instead of showing a blank title.
        setLightToolBar("${getString(R.string.room, getString(mInputRoomState?.title ?: throw java.lang.NullPointerException()))}", true)

        val tvThredholdMinId = roomStateDes["${mInputRoomState?.type}_min"]
        if(tvThredholdMinId != null){
            tvThredholdMinTitle = getString(tvThredholdMinId)
            tvThredholdMin.text = tvThredholdMinTitle
        }

        val tvThredholdMaxId = roomStateDes["${mInputRoomState?.type}_max"]
        if(tvThredholdMaxId != null){
            tvThredholdMaxTitle = getString(tvThredholdMaxId)
            tvThredholdMax.text = tvThredholdMaxTitle
        }

    }

    /**
     * Any earlier dialog with the same tag is removed first, so repeated taps do not stack copies.
     * The category list must be non-null, because casting null to Serializable throws.
     */
    private fun showSelectFloorDialog(title: String, condition: String){
        removeFragmentByTag("SelectFloorDialog")
        val bundle = Bundle()
        bundle.putSerializable("floors", mInputRoomState?.inputDeviceCategoryList as Serializable)
        bundle.putString("deviceId", deviceId)
        val dialog = SelectFloorDialog()
        dialog.arguments = bundle
        dialog.setOnFloorSelectedListener(object: SelectFloorDialog.OnFloorSelectedListener
            {
                // A null position is ignored; otherwise the chosen floor index, the title and the
                // condition are carried into the room dialog.
                override fun onSelect(position: Int?) {
                    position?.let{
                        showSelectRoomDialog(title, it, condition)
                    }
                }
            })
        dialog.setOnCancelListener(object: SelectFloorDialog.OnCancelListener {
            override fun onCancel()
            {
                removeFragmentByTag("SelectFloorDialog")
            }
        })
        dialog.show(supportFragmentManager, "SelectFloorDialog")
    }

    /**
     * floorPosition indexes inputDeviceCategoryList, so it must be in range for that list.
     */
    private fun showSelectRoomDialog(title: String, floorPosition: Int, condition: String){
        removeFragmentByTag("SelectRoomDialog")
        val bundle = Bundle()
        bundle.putSerializable("rooms",
            mInputRoomState?.inputDeviceCategoryList?.get(floorPosition)?.rooms as Serializable)
        bundle.putString("deviceId", deviceId)

        val dialog = SelectRoomDialog()
        dialog.arguments = bundle
        dialog.setOnRoomSelectedListener(object: SelectRoomDialog.OnRoomSelectedListener
            {
                override fun onSelect(position: Int?) {
                    position?.let{
                        showSelectDeviceDialog(title, floorPosition, it, condition)
                    }

                }
            })
        // Cancelling removes this dialog and the floor dialog, which unwinds the whole chain
        // rather than returning to the floor step.
        dialog.setOnCancelListener(object: SelectRoomDialog.OnCancelListener {
            override fun onCancel()
            {
                removeFragmentByTag("SelectFloorDialog")
                removeFragmentByTag("SelectRoomDialog")
            }
        })
        dialog.show(supportFragmentManager, "SelectRoomDialog")
    }

    private fun showSelectDeviceDialog(title: String, floorPosition: Int, roomPosition: Int, condition: String){
        removeFragmentByTag("SelectInputDeviceDialog")
        val bundle = Bundle()
        bundle.putSerializable("devices",
            mInputRoomState?.inputDeviceCategoryList?.get(floorPosition)?.rooms?.get(roomPosition)?.devices as Serializable)
        bundle.putString("deviceId", deviceId)

        val dialog = SelectInputDeviceDialog()
        dialog.arguments = bundle
        dialog.setOnDeviceSelectedListener(object:  SelectInputDeviceDialog.OnDeviceSelectedListener
            {
                override fun onSelect(position: Int?)
                {
                    position?.let{
                        // The device is found again by its floor, room and device indexes. Its
                        // device.deviceId becomes the target, and the state's type is used as the
                        // property name.
                        mInputRoomState?.inputDeviceCategoryList?.get(floorPosition)?.rooms?.get(roomPosition)?.devices?.get(it)?.let {
                            showSelectThredholdDialog(title, it.device.deviceId, mInputRoomState?.type ?: throw java.lang.NullPointerException(), condition)
                        }

                    }
                }
            })
        dialog.setOnCancelListener(object: SelectInputDeviceDialog.OnCancelListener {
            override fun onCancel()
            {
                removeFragmentByTag("SelectFloorDialog")
                removeFragmentByTag("SelectRoomDialog")
                removeFragmentByTag("SelectInputDeviceDialog")
            }
        })
        dialog.show(supportFragmentManager, "SelectInputDeviceDialog")
    }

    /**
     * The deviceId parameter shadows the field, so the bundle and the save call use the device
     * picked in the chain.
     */
    fun showSelectThredholdDialog(title: String, deviceId: String, propName: String, condition: String ){
        removeFragmentByTag("SelectThredholdDialog")
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("deviceId", deviceId)
        bundle.putString("propName", propName)
        (MyApplication.deviceManager.deviceMap[deviceId] as Device?)?.properties?.get(propName)
        // The threshold is copied only when the extra exists, so the dialog can tell an absent
        // value from an explicit 0.
        if(intent.hasExtra("threshold")){
            bundle.putInt("threshold", intent.getIntExtra("threshold", 0))
        }

        val dialog = SelectThredholdDialog()
        dialog.arguments = bundle
        // Cancelling at the last step removes all four dialog tags, leaving the activity with its
        // two rows.
        dialog.setOnCancelListener(object: SelectThredholdDialog.OnCancelListener
            {
                override fun onCancel() {
                    removeFragmentByTag("SelectFloorDialog")
                    removeFragmentByTag("SelectRoomDialog")
                    removeFragmentByTag("SelectInputDeviceDialog")
                    removeFragmentByTag("SelectThredholdDialog")

                }
            })
        dialog.setOnConfirmListener(object: SelectThredholdDialog.OnConfirmListener
            {
                // A null value is ignored and nothing is saved.
                override fun onConfirm(value: Int?)
                {
                    value?.let{
                        showLoading()
                        // The callback's argument is never inspected, so the activity finishes
                        // with RESULT_OK whenever the save callback fires.
                        MyApplication.modeManager.saveModeInputOfRoomState(deviceId, propName, condition, it){
                            runOnUiThread {
                                removeFragmentByTag("SelectFloorDialog")
                                removeFragmentByTag("SelectRoomDialog")
                                removeFragmentByTag("SelectInputDeviceDialog")
                                removeFragmentByTag("SelectThredholdDialog")

                                // This local intent shadows the activity's intent and carries only
                                // "type" back to the caller.
                                val intent = Intent()
                                intent.putExtra("type", type)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }

                }
            })
        dialog.show(supportFragmentManager, "SelectThredholdDialog")
    }
}
