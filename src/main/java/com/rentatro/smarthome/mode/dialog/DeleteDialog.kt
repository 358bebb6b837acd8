/*
 * Shows a delete confirmation whose message comes from the tip argument. A listener from
 * setConfirmListener runs when confirm is pressed, before the dialog dismisses; cancel only
 * dismisses. The listener lives in a plain field, so it is not restored when the fragment is
 * recreated.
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

class DeleteDialog : AppCompatDialogFragment() {
    interface OnConfirmListener {
        fun onConfirm()
    }

    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before the dialog exists. Back presses and outside touches then
        // leave it open, so the buttons are the way to close it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mode_delete, null)
        val tvTip = view.findViewById<TextView>(R.id.tv_tip)
        val btConfirm = view.findViewById<Button>(R.id.bt_confirm)
        val btCancel = view.findViewById<Button>(R.id.bt_cancel)
        // Click handlers are attached only when arguments exist.
        if (bundle != null) {
            tvTip.text = bundle.getString("tip")
            //取消
            btCancel.setOnClickListener {
                dismiss()
            }
            btConfirm.setOnClickListener {
                // A null listener makes confirm behave like cancel.
                mListener?.onConfirm()
                dismiss()
            }
        }
        val dialog = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        dialog.setView(view)
        return dialog.create()
    }

    companion object {
        const val DIALOG_TAG_DELETE = "deleteDialog"
    }
}
