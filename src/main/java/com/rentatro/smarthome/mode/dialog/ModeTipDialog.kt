/*
 * Shows a single-button dialog whose title text comes from the "title" argument; the confirm
 * button only dismisses it.
 */
package com.rentatro.smarthome.mode.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class ModeTipDialog : AppCompatDialogFragment() {

    companion object {
        const val DIALOG_TAG_MODE_TIP = "modeTipDialog"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_mode_tip, null)
        val title=dialogView.findViewById<TextView>(R.id.tv_title)
        val confirmBt=dialogView.findViewById<Button>(R.id.bt_confirm)
        // The confirm listener is set only inside this block, so without arguments the title stays
        // as laid out and the button does nothing.
        arguments?.let {
            val deviceName=it.getString("title")
            title.text=deviceName
            confirmBt.setOnClickListener{
                dismiss()
            }
        }

        val builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        builder.setView(dialogView)
        return builder.create()
    }
}
