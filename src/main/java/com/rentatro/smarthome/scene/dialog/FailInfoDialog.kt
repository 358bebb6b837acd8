/*
 * Reports a failed scene run by showing the "time" argument and listing each name from the
 * "devices" argument as a text row in a linear layout. The ignore and restart buttons call their
 * optional callbacks, registered through onIgnore and onReStart, and then dismiss the dialog.
 */
package com.rentatro.smarthome.scene.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat

import com.rentatro.smarthome.R

class FailInfoDialog :AppCompatDialogFragment(){
    companion object {
        const val DIALOG_TAG_FAIL = "failDialog"
    }
    /**
     * A button whose callback is unset, as in a recreated dialog, only dismisses.
     */
    lateinit var toReStart :()->Unit
    fun onReStart(callback:()->Unit){this.toReStart = callback}
    lateinit var toIgnore :()->Unit
    fun onIgnore(callback:()->Unit){this.toIgnore = callback}
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //获取参数
        val args = arguments
        //初始化样式
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_scene_fail,null)
        val tvTime = v.findViewById<TextView>(R.id.tv_time)
        val layout = v.findViewById<LinearLayout>(R.id.scene_dialog_error_devices)
        val btIgnore = v.findViewById<Button>(R.id.scene_dialog_error_ignore)
        val btRestart = v.findViewById<Button>(R.id.scene_dialog_error_restart)
        // Everything in this block, including both click listeners, is skipped when the arguments
        // are null.
        args?.let {
            //初始化数据
            tvTime.text = it.getString("time")
            //初始化点击事件
            btIgnore.setOnClickListener {
                if(::toIgnore.isInitialized) toIgnore()
                dismiss()
            }
            btRestart.setOnClickListener {
                if(::toReStart.isInitialized) toReStart()
                dismiss()
            }
            //获取设备名列表
            it.getStringArrayList("devices")?.let { devices->
                //逐个添加设备名
                for (deviceName in devices) {
                    // Creates one TextView per device name, set to 14sp in black_444 and added in
                    // list order. An empty or missing list leaves the container as it was
                    // inflated.
                    val textView = TextView(context).apply { 
                        text = deviceName
                        setTextColor(ContextCompat.getColor(requireContext(), R.color.black_444))
                        setTextSize(TypedValue.COMPLEX_UNIT_SP,14F)
                    }
                    // Rows are added to the view inflated in this call, so they do not pile up
                    // when onCreateDialog runs again.
                    layout.addView(textView)
                }
            }
        }



        //创建对话框
        val builder = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        builder.setView(v)
        return builder.create()
    }
}
