/*
 * Shows a confirmation dialog that cannot be cancelled, whose two tips and button labels come from
 * the fragment arguments under the keys tip1, tip2, confirm and cancel. A caller sets the
 * arguments and registers an OnConfirmListener before showing it. Confirm notifies the listener
 * and then dismisses, while cancel only dismisses.
 */
package com.rentatro.smarthome.me.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment

import com.rentatro.smarthome.R

class FamilyDialog : AppCompatDialogFragment() {

    /**
     * This is held only in this field, not in the arguments, so a fragment recreated by the system
     * has no listener until one is set again.
     */
    private var mListener: OnConfirmListener? = null

    interface OnConfirmListener {
        fun onConfirm()
    }

    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches cannot close the dialog, so only the buttons can.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments
        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_family_confirm, null)
        val tv_tip1 = view.findViewById<TextView>(R.id.tv_tip1)
        val tv_tip2 = view.findViewById<TextView>(R.id.tv_tip2)
        val bt_confirm = view.findViewById<Button>(R.id.bt_confirm)
        val bt_cancel = view.findViewById<Button>(R.id.bt_cancel)
        // Without arguments, the texts keep the layout's values and neither button gets a click
        // listener.
        if (bundle != null) {
            tv_tip1.text = bundle.getString("tip1")
            tv_tip2.text = bundle.getString("tip2")
            bt_confirm.text = bundle.getString("confirm")
            bt_cancel.text = bundle.getString("cancel")

            bt_cancel.setOnClickListener { dismiss() }
            bt_confirm.setOnClickListener {
                mListener?.onConfirm()
                dismiss()
            }
        }
        var builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.BaseDialog);
        builder.setView(view)
        return builder.create()
    }

    companion object {
        const val DIALOG_TAG = "Dialog"
    }
}
