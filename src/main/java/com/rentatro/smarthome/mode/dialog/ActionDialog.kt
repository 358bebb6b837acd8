/*
 * Shows a mode's action dialog built from its fragment arguments: the name, a server-hosted icon,
 * and run, edit-or-view and delete buttons. Callers register lambdas through onStart, onEdit and
 * onDelete before showing it. Each button passes the argument modeId to its lambda, then
 * dismisses. The isEdit argument decides whether the middle button reads edit with delete visible,
 * or view with delete hidden. Without arguments the layout shows with no text, no icon and no
 * click handlers.
 */
package com.rentatro.smarthome.mode.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.rentatro.smarthome.R
import com.rentatro.smarthome.network.RetrofitFactory

/**
 * @message  场景模式弹框
 */
class ActionDialog : AppCompatDialogFragment() {
    /**
     * Set through onStart, onEdit and onDelete. They are plain fields, so a recreated fragment
     * starts without them, and a button whose callback is unset only dismisses.
     */
    lateinit var toStart: ((modeId: String) -> Unit)
    lateinit var toEdit: ((modeId: String) -> Unit)
    lateinit var toDelete: ((modeId: String) -> Unit)

    fun onStart(callback: (modeId: String) -> Unit) {
        toStart = callback
    }

    fun onEdit(callback: (modeId: String) -> Unit) {
        toEdit = callback
    }

    fun onDelete(callback: (modeId: String) -> Unit) {
        toDelete = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle = arguments

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_scene_action, null)
        val ivIcon = view.findViewById<ImageView>(R.id.iv_icon)
        val tvName = view.findViewById<TextView>(R.id.tv_name)

        val btStart = view.findViewById<Button>(R.id.bt_run)
        val btEdit = view.findViewById<Button>(R.id.bt_edit)
        val btDelete = view.findViewById<Button>(R.id.bt_delete)
        if (bundle != null) {
            val name = bundle.getString("name")
            tvName.text = name
            val iconUrl = bundle.getString("iconUrl")
            val updateAt = bundle.getString("updateAt")

            // Example: iconUrl "living" gives baseUrl + "/assets/app/scene/living.png".
            val modeIconUrl = RetrofitFactory.baseUrl + "/assets/app/scene/" + iconUrl + ".png"
            Glide.with(this)
                .load(modeIconUrl)
                .signature(ObjectKey("$modeIconUrl$updateAt"))
                .placeholder(R.drawable.icon_mode_default)
                .error(R.drawable.icon_mode_default)
                .into(ivIcon)
            // getBoolean returns false when the key is absent, so a missing isEdit gives view
            // mode.
            val isEdit = bundle.getBoolean("isEdit")
            if (isEdit) {
                btEdit.text = getString(R.string.scene_list_dialog_edit)
                btDelete.visibility = View.VISIBLE
            } else {
                btEdit.text = getString(R.string.scene_list_dialog_view)
                btDelete.visibility = View.GONE
            }

            // A missing modeId reaches the callbacks as an empty string.
            val modeId = bundle.getString("modeId") ?: ""
            //立即启动
            btStart.setOnClickListener {
                if (::toStart.isInitialized) toStart.invoke(modeId)
                // The callback runs first, so it fires even though the dialog then closes.
                dismiss()
            }
            //编辑
            btEdit.setOnClickListener {
                if (::toEdit.isInitialized) toEdit.invoke(modeId)
                dismiss()
            }
            btDelete.setOnClickListener {
                if (::toDelete.isInitialized) toDelete.invoke(modeId)
                dismiss()
            }
        }

        // The custom view is wrapped in an AlertDialog using the BaseDialog style. The fragment
        // then shows and dismisses that dialog.
        val dialog = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        dialog.setView(view)
        return dialog.create()
    }

    companion object {
        const val DIALOG_TAG_ACTION = "actionDialog"
    }
}
