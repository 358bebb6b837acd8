/*
 * Builds a dialog that reports a failed run. It reads a time string, a run type and a list of
 * device names from its arguments, and shows each device name as its own line of text. The caller
 * registers callbacks with onReStart and onIgnore before a button is tapped. Either button runs
 * its callback if one was set, then dismisses the dialog. The restart button is shown only when
 * runType is "manual".
 */
package com.rentatro.smarthome.mode.dialog

import android.app.Dialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.R

class FailInfoDialog: AppCompatDialogFragment(){
    /**
     * Set only through onReStart; the click handler checks isInitialized first, so an unset
     * callback is skipped instead of throwing.
     */
    lateinit var toReStart:()->Unit
    lateinit var toIgnore:()->Unit
    companion object{
        const val DIALOG_TAG="failDialog"
    }
    fun onReStart(callback:()->Unit){
        toReStart=callback
    }
    fun onIgnore(callback:()->Unit){
        toIgnore=callback
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle=arguments
        val dialogView=LayoutInflater.from(context).inflate(R.layout.dialog_mode_fail,null)
        val tvTimer=dialogView.findViewById<TextView>(R.id.tv_time)
        val deviceList=dialogView.findViewById<LinearLayout>(R.id.scene_dialog_error_devices)
        val btIgnore=dialogView.findViewById<Button>(R.id.scene_dialog_error_ignore)
        val btReStart=dialogView.findViewById<Button>(R.id.scene_dialog_error_restart)
        // With no arguments, neither button gets a click listener, so tapping them neither calls
        // back nor dismisses.
        if(bundle!=null){
            tvTimer.text=bundle.getString("time")
            if(bundle.getString("runType")=="manual"){
                btReStart.visibility=View.VISIBLE
            }else{
                btReStart.visibility=View.GONE
            }
            btIgnore.setOnClickListener {
                if(::toIgnore.isInitialized) toIgnore()
                dismiss()
            }
            btReStart.setOnClickListener {
                if(::toReStart.isInitialized) toReStart()
                dismiss()
            }
            // A missing "devices" list leaves the container with no rows; each name becomes a 14sp
            // TextView added in list order.
            val dataList=bundle.getStringArrayList("devices")
            dataList?.let {
                for (data in it){
                    val item=TextView(context)
                    item.text=data
                    item.setTextColor(ContextCompat.getColor(requireContext(),R.color.black_444))
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
                    deviceList.addView(item)
                }

            }
        }

        val builder=AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        builder.setView(dialogView)
        return builder.create()
    }

}
