/*
 * Shows a curtain's opening as a 0–100 percent slider whose thumb label shows the value. initView
 * inflates the layout and hooks the slider once, and initData (called after construction) loads
 * the position and online state for a device. When the user releases the thumb, the last progress
 * is either saved into the mode being edited or sent as a live "position" command through the
 * hosting BaseActivity. The slider callbacks read the lateinit device and isModeEdit fields, so
 * initData must run before the user can drag the slider.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.customview.ThumbTextSeekBar

class CurtainPositionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DeviceCustomView(context, attrs, defStyleAttr) {

    var deviceId: String = ""
    var type: String = ""
    var available: Boolean = false
    /**
     * Last progress seen by onProgressChanged, read when tracking stops so only the final value is
     * saved or sent.
     */
    private var currentProgress = 0

    init{
        initView()
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.device_board_curtain_position, this)
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Each drag step only refreshes the label; nothing leaves the view until the touch
                // ends.
                currentProgress = progress
                findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).setThumbText("$currentProgress%")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Edit mode stores the value as a string property of the mode draft, e.g. 40
                // becomes "40", instead of commanding the device.
                if(isModeEdit){
                    MyApplication.modeManager.saveDeviceProperty(device._id, Property("position", currentProgress.toString()))
                } else {
                    (context as BaseActivity).sendDeviceCommand(
                        device,
                        mutableListOf<CmdProperty>(CmdProperty("position", currentProgress))
                    )
                }
            }

        })

        // Replaces the inner seek bar's thumb and track drawables with the board's own styling.
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar.thumb = ContextCompat.getDrawable(context, R.drawable.brightless_circle_white)
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seekbar)
    }

    override fun initData(data: Device, edit: Boolean) {
        super.initData(data, edit)

        // Null type or id from the device becomes an empty string.
        type = device.type ?: ""
        deviceId = device._id ?: ""

        val positionProperty = device.properties?.get("position")
        val switchProperty = device.properties?.get("switch")
        // A device counts as available when its connection equals 1, or always while editing a
        // mode, so offline devices can still be set in a mode.
        available = device.connection == 1 || isModeEdit
        // A missing position property shows the curtain at 100 percent.
        var percentage = positionProperty?.value?.toInt() ?: 100
        // In edit mode the mode's saved position replaces the live one, again falling back to 100
        // when nothing is saved.
        if(isModeEdit){
            percentage = MyApplication.modeManager.getDeviceProperty(device._id, "position")?.value?.toInt() ?: 100
        }
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar.progress = percentage
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).setThumbText("$percentage%")
        // The label attachment is queued on the UI thread, so it runs after the current pass
        // rather than inside initData.
        findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).post { findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).tvThumb.attachToSeekBar(
            findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar
        ) }

        // INVISIBLE rather than GONE keeps both views' space, so swapping online and offline
        // content does not shift the layout.
        if(available){
            findViewById<RelativeLayout>(R.id.rlOnline).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvOffline).visibility = View.INVISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rlOnline).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tvOffline).visibility = View.VISIBLE
        }
    }


}
