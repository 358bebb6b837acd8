/*
 * Shows a non-cancelable dialog from the dialog_open_lock layout whose only control is a close
 * button. Tapping it dismisses the dialog and then runs the onDismiss callback. The callback
 * defaults to an empty lambda, so the dialog can be shown without setting one.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class OpenLockDialog : AppCompatDialogFragment() {

    /**
     * This property is public, so it can be assigned directly as well as through
     * onDismiss(callback).
     */
    var onDismiss: () -> Unit = {}

    /**
     * Sets the callback run when the close button is tapped; if it is not set, tapping only dismisses.
     */
    fun onDismiss(callback: () -> Unit) {
        onDismiss=callback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_open_lock, null)
        val ibClose: ImageButton = root.findViewById(R.id.ib_close)

        ibClose.setOnClickListener{
            dismiss()
            // dismiss() is requested first, and the callback runs afterwards in the same click.
            onDismiss.invoke()
        }

        val adb = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        adb.setView(root)

        return adb.create()
    }

    companion object{
        const val DIALOG_TAG = "Dialog"
    }

}
