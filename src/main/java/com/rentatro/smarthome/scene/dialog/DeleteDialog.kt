/*
 * Shows a delete confirmation whose tip text comes from the "tip" argument, with cancel and
 * confirm buttons that both dismiss the dialog. Confirm first calls the OnConfirmListener set
 * through setConfirmListener. Because the fragment is made non-cancelable in onCreate, back
 * presses and outside touches do not close the dialog, so it closes through its buttons.
 */
package com.rentatro.smarthome.scene.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.rentatro.smarthome.R

class DeleteDialog:AppCompatDialogFragment() {
    companion object {
        const val DIALOG_TAG_DELETE = "deleteDialog"
    }

    /**
     * Null until setConfirmListener runs, and a null listener makes confirm only dismiss.
     */
    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        this.mListener = listener
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 不允许点他处消失
        setCancelable(false)
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 1. 获取对话框在显示前即应当初始化完毕的数据
        val bundle = arguments
        // 2. 初始化对话框样式
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_scene_delete,null)
        val tvTip = v.findViewById<TextView>(R.id.tv_tip)
        val btConfirm = v.findViewById<Button>(R.id.bt_confirm)
        val btCancel = v.findViewById<Button>(R.id.bt_cancel)
        // 3. 初始化数据
        bundle?.let {
            // The tip text and both click listeners are applied only when arguments exist.
            tvTip.text = it.getString("tip")
            // 4. 初始化点击事件
            btCancel.setOnClickListener {
                dismiss()
            }
            btConfirm.setOnClickListener {
                mListener?.onConfirm()
                dismiss()
            }
        }
        // 5. 创建对话框
        val builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(v)
        return builder.create()
    }


    interface OnConfirmListener{
        fun onConfirm()//固定一个确认行为的回调，具体对应什么事件分发需要上一层负责实现回调时去处理
    }

}
