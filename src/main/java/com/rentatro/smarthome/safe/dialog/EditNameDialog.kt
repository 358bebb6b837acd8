/*
 * Lets the user edit a name prefilled from the "name" argument and returns the edited text through
 * OnConfirmListener. The dialog is not cancelable, so it closes only through the close button or
 * confirm. The caller must set the listener and the arguments before it is shown.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class EditNameDialog : AppCompatDialogFragment() {

    lateinit var onConfirm: () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val root = LayoutInflater.from(context).inflate(R.layout.dialog_lock_user_name, null)
        val etName: EditText = root.findViewById(R.id.et_name)
        val ibClose: ImageButton = root.findViewById(R.id.ib_close)
        val btConfirm: Button = root.findViewById(R.id.bt_confirm)

        ibClose.setOnClickListener{
            dismiss()
        }
        if (bundle != null) {
            // A missing "name" key gives null, which leaves the field empty rather than failing.
            etName.setText(bundle.getString("name"))

            // Confirm is wired only when arguments exist, so with none the button does nothing.
            btConfirm.setOnClickListener{
                dismiss()
                // The field is read at tap time, so the listener receives the text as edited, not
                // the prefilled value.
                mListener?.onConfirm(etName.text.toString())

            }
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
        fun onConfirm(userName: String?)
    }

    fun setConfirmListener(listener : OnConfirmListener){
        mListener=listener
    }
}
