/*
 * Builds a scene action dialog from its fragment arguments: the scene's name and icon, a start
 * button, an edit button labelled for editing or viewing, and a delete button shown only in edit
 * mode. The host registers three callbacks through onStart, onEdit and onDelete before the dialog
 * is shown. Each button passes the scene's modeId to its callback and then dismisses the dialog.
 */
package com.rentatro.smarthome.scene.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R

class ActionDialog :AppCompatDialogFragment(){
    companion object {
        const val DIALOG_TAG_ACTION = "actionDialog"
    }
    /**
     * Each callback field must be set through its setter before its button is tapped, because
     * reading an unset lateinit property throws.
     */
    lateinit var toStart :(modeId:String)->Unit
    fun onStart(callback:(modeId:String)->Unit){this.toStart = callback}
    lateinit var toEdit :(modeId:String)->Unit
    fun onEdit(callback:(modeId:String)->Unit){this.toEdit = callback}
    lateinit var toDelete :(modeId:String)->Unit
    fun onDelete(callback:(modeId:String)->Unit){this.toDelete = callback}
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //获取参数
        val args = arguments
        //初始化样式
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_scene_action,null)
        val ivIcon = v.findViewById<ImageView>(R.id.scene_dialog_action_icon)
        val tvName = v.findViewById<TextView>(R.id.scene_dialog_action_title)
        val btStart = v.findViewById<Button>(R.id.scene_dialog_action_start)
        val btEdit = v.findViewById<Button>(R.id.scene_dialog_action_edit)
        val btDelete = v.findViewById<Button>(R.id.scene_dialog_action_delete)
        if (args != null) {
            //初始化数据
            args.getString("name").apply { tvName.text = this }
            args.getString("iconUrl").apply {
                // A missing or blank value, "scene_default" and "scene_default_icon" all fall back
                // to the bundled default drawable. Any other value goes to the scene manager, and
                // its result is used as a drawable resource id.
                if (this.isNullOrBlank()||this == "scene_default"||this == "scene_default_icon")
                    ivIcon.setImageResource(R.drawable.scene_default_icon)
                else
                    ivIcon.setImageResource(MyApplication.sceneManager.getIcon(this))
            }
            //根据参数初始化按钮
            if(args.getBoolean("isEdit")){
                btEdit.text = getString(R.string.scene_list_dialog_edit)
                btDelete.visibility = View.VISIBLE
            }else{
                // A missing isEdit flag reads as false, so the dialog defaults to view mode with
                // the delete button removed from the layout.
                btEdit.text = getString(R.string.scene_list_dialog_view)
                btDelete.visibility = View.GONE
            }
            //初始化点击事件
            val modeId = args.getString("modeId")?:""

             // With null arguments no listeners are attached and the buttons do nothing. A missing
             // modeId is passed to the callbacks as an empty string.
             btStart.setOnClickListener {
                 toStart(modeId)
                 dismiss()
             }
             btEdit.setOnClickListener {
                 toEdit(modeId)
                 dismiss()
             }
             btDelete.setOnClickListener {
                 toDelete(modeId)
                 dismiss()
             }
        }
        //创建对话框
        val builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(v)
        return builder.create()
    }
}
