/*
 * Shows a timer's time and content from the fragment's arguments, with a cancel button that closes
 * the dialog and, only when "isEdit" is true, a confirm button. Tapping confirm calls the listener
 * given through setConfirmListener, then dismisses, so that listener must be set before the user
 * taps.
 */
package com.rentatro.smarthome.scene.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.rentatro.smarthome.R

/**
 * 定时设置详情对话框
 */
class TimerDialog:AppCompatDialogFragment(){

    companion object {
        const val DIALOG_TAG_TIMER = "timerDialog"
    }

    /**
     * Kept only in this field, not in the arguments; null means confirm just closes the dialog.
     */
    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_timer_info, null)
        val tvTime = inflate.findViewById<TextView>(R.id.tv_time)
        val tvContent = inflate.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = inflate.findViewById<Button>(R.id.scene_dialog_timer_confirm)
        val tvCancel = inflate.findViewById<Button>(R.id.scene_dialog_timer_cancel)
        if (arguments != null) {
            tvTime.text = arguments.getString("time")
            tvContent.text = arguments.getString("content")
            tvCancel.setOnClickListener { dismiss() }
            // getBoolean returns false when the key is absent, so the confirm button is hidden by
            // default.
            val isEdit = arguments.getBoolean("isEdit")
            if (isEdit) {
                tvConfirm.visibility = View.VISIBLE
                tvConfirm.setOnClickListener {
                    mListener?.onConfirm()
                    dismiss()
                }
            } else {
                tvConfirm.visibility = View.GONE
            }
        }
        val builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(inflate)
        val dialog = builder.create()
        return dialog
    }

     /**
      * Callback for the confirm button, fired before the dialog is dismissed.
      */
     interface OnConfirmListener {
        fun onConfirm()
    }
}
