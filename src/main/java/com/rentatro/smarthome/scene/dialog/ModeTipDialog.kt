/*
 * Shows a titled explanation dialog: onCreateDialog inflates a layout, sets the title from the
 * "title" argument and wraps the view in an AlertDialog styled BaseDialog.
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

/**
 * 情景模式说明对话框
 */
class ModeTipDialog:AppCompatDialogFragment(){

    companion object {
        /**
         * Tag a caller can use when showing this fragment.
         */
        const val DIALOG_TAG_MODE_TIP = "modeTipDialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        val inflate = LayoutInflater.from(context).inflate(R.layout.dialog_scene_mode_tip, null)
        val tvTitle = inflate.findViewById<TextView>(R.id.tv_title)
        val btConfirm = inflate.findViewById<Button>(R.id.bt_confirm)
        // Without arguments the title keeps its layout text and the confirm button has no handler,
        // so it does not close the dialog.
        if (arguments != null) {
            val title = arguments.getString("title")
            tvTitle.text = title
            btConfirm.setOnClickListener { dismiss() }
        }
        val builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(inflate)
        val dialog = builder.create()
        return dialog
    }
}
