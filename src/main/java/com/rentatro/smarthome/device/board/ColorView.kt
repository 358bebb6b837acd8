/*
 * Lets the user pick a light's color on a color wheel and turns each pick into color, origColor
 * and brightness properties. initData must run first: it reads device, or in mode edit the mode
 * manager's stored properties, to decide whether the wheel is enabled and which color it starts
 * on. User drags then flow through the picker observer into sendColor2Device. That method either
 * sends a device command through the hosting activity or saves the values to the mode and posts an
 * event. currentColor is shared by both paths, as the start color and to drop repeated picks.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mode.Property
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import org.greenrobot.eventbus.EventBus
import top.defaults.colorpicker.ColorObserver
import top.defaults.colorpicker.ColorPickerView
import java.util.Locale

class ColorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : DeviceCustomView(context, attrs, defStyleAttr) {
    /**
     * Gates whether wheel events produce commands; set in initData from online and switch state,
     * or in mode edit from the mode's stored switch alone.
     */
    var available = false
    /**
     * Six uppercase hex digits with no '#', always the full-brightness color, so it can be
     * compared directly with colorHex output.
     */
    var currentColor = "FFFFFF"
    init{
        initView()
    }

    private fun initView(){
        val v=View.inflate(context,R.layout.device_board_color,this)
        mView=v

        findViewById<ColorPickerView>(R.id.colorPickerView).subscribe(object:ColorObserver{
            override fun onColor(color: Int, fromUser: Boolean, shouldPropagate: Boolean) {
                // Only user-driven, propagated picks act, and only while available.
                if(fromUser&&shouldPropagate&&available){
                    val brightness=device.properties?.get("brightness")?.value?.toInt()?:100
                    val type=device.type
                    val deviceId=device._id
                    var val10=0
                    // Brightness comes from the mode's saved properties in mode edit, otherwise
                    // from the live device; both default to 100, meaning no dimming.
                    if(isModeEdit){
                        val10=MyApplication.modeManager.getDeviceProperty(device._id,"brightness")
                            ?.value?.toInt()?: 100
                    }else{
                        val10=brightness
                    }
                    // type must be non-null here, or the !! throws.
                    sendColor2Device(colorHex(color),val10,deviceId,type!!)
                }
            }
        })
    }

    override fun initData(device: Device, isMode: Boolean) {
        super.initData(device, isMode)
        //判断设备是否可用（是否在线&开关是否打开）
        available=this.device.connection==1 && this.device.properties?.get("switch")?.value=="1"
        // In mode edit only the stored switch value counts, so the connection state is ignored.
        if(isModeEdit){
            available=MyApplication.modeManager.getDeviceProperty(this.device._id,"switch")?.value=="1"
        }
        if(available){
            findViewById<ColorPickerView>(R.id.colorPickerView).colorWheelView.enable()
        }else{
            findViewById<ColorPickerView>(R.id.colorPickerView).colorWheelView.disable()
        }

        //根据原始颜色值来显示颜色
        var val10=this.device.properties?.get("origColor")?.value?.toInt()
        // A missing or zero origColor keeps the previous currentColor (FFFFFF at first); e.g.
        // 16711680 becomes "FF0000".
        if(val10!=null&&val10!=0){
            currentColor=colorHex(val10)
        }

        // When non-zero, the mode's saved origColor overrides the live device's value.
        if(isModeEdit){
            val10=MyApplication.modeManager.getDeviceProperty(this.device._id,"origColor")?.value?.toInt()
            if(val10!=null&&val10!=0){
                currentColor=colorHex(val10)
            }
        }

        val color: Int
        val initColor: String=currentColor
        try {
            color = Color.parseColor("#$initColor")
            findViewById<ColorPickerView>(R.id.colorPickerView).setInitialColor(color)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Log.e("ColorView", "origColor property parse exception")
        }
    }

    fun sendColor2Device(color:String,brightness:Int,deviceId:String,type:String){
        // A pick equal to the last color does nothing; currentColor is updated before sending, so
        // later duplicates are dropped as well.
        if(color==currentColor.uppercase()) return
        currentColor=color
        // realColor10 is the picked color dimmed by brightness; orgColor10 is the undimmed color,
        // which initData later reads back as origColor.
        val realColor10=getColor10ByBrightness(color,brightness)
        val orgColor10=getColor10ByBrightness(color,100)
        val props= mutableListOf<CmdProperty>()
        props.add(CmdProperty("color",realColor10))
        props.add(CmdProperty("origColor",orgColor10))
        props.add(CmdProperty("brightness",brightness))

        // In mode edit the three values are stored as strings and "mode_prop_update" is posted for
        // listeners. Otherwise they go straight to the device, which requires the context to be a
        // BaseActivity or the cast throws.
        if(isModeEdit){
            MyApplication.modeManager.saveDeviceProperty(this.device._id,
                Property("color",realColor10.toString()))
            MyApplication.modeManager.saveDeviceProperty(this.device._id,
                Property("origColor",orgColor10.toString()))
            MyApplication.modeManager.saveDeviceProperty(this.device._id,
                Property("brightness",brightness.toString()))

            EventBus.getDefault().post(MessageWrap.getInstance("mode_prop_update"))
        }else{
            (context as BaseActivity).sendDeviceCommand(this.device,props)
        }
    }

    /**
     * Scales each channel with integer division. For example, "FF8040" at 50 gives 127, 64 and 32,
     * which becomes "7f4020", or 8339488.
     */
    fun getColor10ByBrightness(color:String, brightness:Int):Int{
        var r=color.substring(0,2).toInt(16)*brightness/100
        var g=color.substring(2,4).toInt(16)*brightness/100
        var b=color.substring(4,6).toInt(16)*brightness/100
        var rh=r.toString(16)
        var gh=g.toString(16)
        var bh=b.toString(16)
        // Pads single hex digits so each channel keeps two places; 5 becomes "05" rather than
        // shifting the other channels.
        if(rh.length<2) rh="0$rh"
        if(gh.length<2) gh="0$gh"
        if(bh.length<2) bh="0$bh"
        val hex=rh+gh+bh
        // The result equals r*65536 + g*256 + b.
        return hex.toInt(16)
    }

    /**
     * Drops alpha and returns uppercase hex; e.g. 0xFF1E90FF becomes "1E90FF".
     */
    fun colorHex(color:Int):String{
        val r=Color.red(color)
        val g=Color.green(color)
        val b=Color.blue(color)
        return String.format(Locale.getDefault(),"%02X%02X%02X",r,g,b)
    }

}
