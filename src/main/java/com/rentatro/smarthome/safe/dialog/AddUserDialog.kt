/*
 * Shows a non-cancelable form that displays a user id and a time taken from the fragment arguments
 * and asks for a name, then hands the id and the entered name to an OnConfirmListener. The caller
 * registers the listener with setConfirmListener and supplies the "id" and "time" arguments before
 * showing it. The layout is inflated and wrapped in an AlertDialog built with the BaseDialog
 * style.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class AddUserDialog : AppCompatDialogFragment() {

    lateinit var onConfirm: () -> Unit
    private var mListener: OnConfirmListener? = null
    interface OnConfirmListener{
        fun onConfirm(userId: String?, userName: String?)
    }
    fun setConfirmListener(listener : OnConfirmListener){
        mListener=listener
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not dismiss the dialog, so it closes only through the
        // close button or confirm.
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val root = LayoutInflater.from(context).inflate(R.layout.dialog_add_user, null)
        val tvUserId: TextView = root.findViewById(R.id.tv_userid)
        val tvTime: TextView = root.findViewById(R.id.tv_time)
        val etName: EditText = root.findViewById(R.id.et_name)
        val btConfirm: Button = root.findViewById(R.id.bt_confirm)

        val ibClose: ImageButton = root.findViewById(R.id.ib_close)
        ibClose.setOnClickListener{
            dismiss()
        }

        // Without arguments the confirm button gets no click handler, so tapping it does nothing.
        if (bundle!=null) {
            val id=bundle.getString("id")
            tvUserId.text=id
            tvTime.text=bundle.getString("time")

            btConfirm.setOnClickListener{
                dismiss()
                // The name is sent as typed, so an empty field yields an empty string, and nothing
                // is called if no listener was set.
                mListener?.onConfirm(id,etName.text.toString())
            }
        }


        val adb = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        adb.setView(root)

        return adb.create()
    }

    companion object{
        const val DIALOG_TAG = "Dialog"
    }
}
