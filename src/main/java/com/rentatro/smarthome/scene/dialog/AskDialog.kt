/*
 * Shows a two-button confirmation dialog whose tip text and button labels come from the "tip1",
 * "confirm" and "cancel" arguments. Cancel only dismisses the dialog, while confirm first calls
 * the registered OnConfirmListener, if there is one, and then dismisses.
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

class AskDialog:AppCompatDialogFragment() {
    companion object {
        const val DIALOG_TAG = "Dialog"
    }

    /**
     * Stays null until setConfirmListener is called, and in that case confirm only dismisses.
     */
    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        this.mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // 1. 获取对话框在显示前即应当初始化完毕的数据
        val bundle = arguments
        // 2. 初始化对话框样式
        val v = LayoutInflater.from(context).inflate(R.layout.dialog_scene_ask,null)
        val tvTip1 = v.findViewById<TextView>(R.id.tv_tip1)
        val btConfirm = v.findViewById<Button>(R.id.bt_positive)
        val btCancel = v.findViewById<Button>(R.id.bt_navi)
        // 3. 初始化数据
        bundle?.let {
            // With null arguments none of these labels or click listeners are set, so the buttons
            // keep their layout text and do nothing.
            tvTip1.text = it.getString("tip1")
            btConfirm.text = it.getString("confirm")
            btCancel.text = it.getString("cancel")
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


    /**
     * Single-method callback that the host implements to act when the user confirms.
     */
    interface OnConfirmListener{
        fun onConfirm()
    }
}
