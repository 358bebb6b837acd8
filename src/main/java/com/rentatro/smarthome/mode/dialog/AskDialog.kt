/*
 * Shows a two-button confirmation whose message and button labels come from the tip1, confirm and
 * cancel arguments. Register a listener with setConfirmListener before showing. Confirm calls it
 * and then dismisses, while cancel only dismisses. The listener is a plain field, so a recreated
 * fragment starts without one.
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

class AskDialog : AppCompatDialogFragment() {

    interface OnConfirmListener {
        fun onConfirm()
    }

    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mode_ask, null)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)

        val btConfirm = view.findViewById<Button>(R.id.bt_positive)
        val btCancel = view.findViewById<Button>(R.id.bt_navi)

        // Without arguments no labels or click handlers are set, and the layout's own text stays.
        if (bundle != null) {
            tvContent.text = bundle.getString("tip1")
            btConfirm.text = bundle.getString("confirm")
            btCancel.text = bundle.getString("cancel")

            btCancel.setOnClickListener { dismiss() }

            btConfirm.setOnClickListener {
                // With no listener set, confirm only closes the dialog.
                mListener?.onConfirm()
                dismiss()
            }
        }
        val dialog = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        dialog.setView(view)
        return dialog.create()

    }

    companion object {
        const val DIALOG_TAG = "Dialog"
    }
}
