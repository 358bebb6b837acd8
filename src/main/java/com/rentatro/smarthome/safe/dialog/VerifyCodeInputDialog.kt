/*
 * Collects a verification code in a non-cancelable dialog and reports it through lambdas instead
 * of a listener interface. Both onConfirm and onCancel must be assigned before either button is
 * tapped. Neither button dismisses the dialog, so the caller decides when to close it, for example
 * after checking the code.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.rentatro.smarthome.R

class VerifyCodeInputDialog : AppCompatDialogFragment() {

    /**
     * A lambda left unassigned throws UninitializedPropertyAccessException when its button is
     * tapped.
     */
    lateinit var onConfirm: (String) -> Unit
    lateinit var onCancel: () -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val root = LayoutInflater.from(context).inflate(R.layout.dialog_verify_code_input, null)
        val etVerifyCode: EditText = root.findViewById(R.id.et_verify_code)
        val btConfirm: Button = root.findViewById(R.id.bt_confirm)
        val btCancel: Button = root.findViewById(R.id.bt_cancel)

        btCancel.setOnClickListener {
            onCancel.invoke()
        }

        btConfirm.setOnClickListener {
            // The raw field text is passed as it stands, so an empty or untrimmed code reaches the
            // caller exactly as typed.
            onConfirm.invoke(etVerifyCode.text.toString())
        }

        val adb = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        adb.setView(root)

        return adb.create()
    }

    companion object{
        const val DIALOG_TAG = "Dialog"
    }

}
