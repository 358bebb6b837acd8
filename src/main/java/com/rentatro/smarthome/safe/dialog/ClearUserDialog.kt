/*
 * Asks the user to confirm clearing, with the cancel and confirm buttons laid out in
 * dialog_user_clear. Confirm calls the no-argument OnConfirmListener set through
 * setConfirmListener, if there is one, and then dismisses. This dialog never calls
 * setCancelable(false), so a back press can also close it.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class ClearUserDialog: AppCompatDialogFragment(){

    lateinit var onConfirm: () -> Unit

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val root = LayoutInflater.from(context).inflate(R.layout.dialog_user_clear, null)
        val btCancel: Button =root.findViewById(R.id.bt_cancel)
        val btConfirm: Button =root.findViewById(R.id.bt_confirm)

        btCancel.setOnClickListener {
            dismiss()
        }
        btConfirm.setOnClickListener {
            // The listener runs before dismiss here, which is the reverse of the order used in
            // AddUserDialog and EditNameDialog.
            mListener?.onConfirm()
            dismiss()
        }

        val adb = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        adb.setView(root)

        return adb.create()
    }
    companion object{
        const val DIALOG_TAG = "Dialog"
    }

    private var mListener: OnConfirmListener? = null


    interface OnConfirmListener{
        fun onConfirm()
    }

    fun setConfirmListener(listener : OnConfirmListener){
        mListener=listener
    }
}
