/*
 * Shows the homes passed in the "homesList" argument as radio buttons and pre-checks the one
 * matching the homeId or projectId stored through SPUtils. It reports the user's choice through
 * OnConfirmListener as an id and a key. The scan text hands off to OnJoinListener instead. Both
 * listeners are plain fields, so they must be set on this instance before the user taps anything;
 * otherwise the taps only dismiss the dialog.
 */
package com.rentatro.smarthome.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.homes.SwitchHomes
import com.rentatro.smarthome.util.SPUtils

class SwitchHomeDialog : AppCompatDialogFragment() {

    private var mListener: OnConfirmListener? = null
    private var mJoinListener: OnJoinListener? = null

    interface OnConfirmListener {
        fun onConfirm(homeId: String, key: String)
    }

    interface OnJoinListener {
        fun onJoin()
    }

    fun setConfirmListener(listener: OnConfirmListener) {
        this.mListener = listener
    }

    fun setJoinListener(listener: OnJoinListener) {
        this.mJoinListener = listener
    }

    companion object {
        const val DIALOG_TAG = "SwitchHomeDialog"
    }

    /**
     * These are written only by the RadioGroup's check-change listener, which is attached after
     * the initial checks are made. They stay null until the user changes the selection, so
     * confirming the pre-checked home without touching it sends nothing.
     */
    private var selectedHomeId: String? = null
    private var selectedKey: String? = null

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val arguments = this.arguments

        // A null parent is why the InflateParams lint warning is suppressed; the dialog supplies
        // its own container.
        val root =
            LayoutInflater.from(context).inflate(R.layout.dialog_switch_home, null as ViewGroup?)
        val tvScan = root.findViewById<TextView>(R.id.tv_scan)
        val radioGroup = root.findViewById<RadioGroup>(R.id.radio_group)
        val btConfirm = root.findViewById<Button>(R.id.bt_confirm)
        val btCancel = root.findViewById<Button>(R.id.bt_cancel)

        val homeIdContext = MyApplication.application
        val homeId: String = SPUtils.get(homeIdContext, "homeId", "") as String
        val projectIdContext = MyApplication.application
        val projectId: String = SPUtils.get(projectIdContext, "projectId", "") as String

        // Without arguments no buttons are added and no click handlers are attached, so the dialog
        // shows the bare layout and only closes by other means.
        if (arguments != null) {
            addRadioButton(
                requireContext(),
                homeId,
                projectId,
                radioGroup,
                arguments.getParcelableArrayList<SwitchHomes>("homesList") as MutableList<SwitchHomes>
            )

            //扫描
            tvScan.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mJoinListener?.onJoin()
                    dismiss()
                }
            })

            //取消
            btCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })

            //提交
            btConfirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The listener is called only when both values are set, but the dialog is
                    // dismissed either way.
                    if (selectedHomeId != null && selectedKey != null) {
                        mListener?.onConfirm(selectedHomeId!!, selectedKey!!)
                    }
                    dismiss()
                }
            })

        }

        // The custom view is wrapped in an AlertDialog styled with BaseDialog rather than using
        // the builder's own title and buttons.
        val custom = AlertDialog.Builder(requireContext(), R.style.BaseDialog)
        custom.setView(root)
        val dialog = custom.create()
        return dialog
    }

    @SuppressLint("SetTextI18n")
    private fun addRadioButton(
        context: Context,
        homeId: String,
        projectId: String,
        radioGroup: RadioGroup,
        homesList: MutableList<SwitchHomes>
    ) {
        homesList.forEachIndexed { index, homes ->
            val rb = RadioButton(context)
            // The id equals the list index, so checkedId in the listener below indexes homesList
            // directly; for example, the third home gets id 2.
            rb.id = index
            rb.layoutParams =
                RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT
                )

            rb.setTextColor(ContextCompat.getColor(context, R.color.black_444))

            //选中判断
            if (!homes.homeId.isNullOrEmpty()) {
                rb.isChecked = (homes.homeId == homeId)
            } else if (!homes.projectId.isNullOrEmpty()) {
                rb.isChecked = (homes.projectId == projectId)
            }

            //name
            rb.text = homes.name
            radioGroup.addView(rb)
        }

        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // This tests only for null, unlike the initial check, so an empty homeId is still
                // chosen over projectId. A projectId is stored in selectedHomeId and reaches
                // onConfirm as the homeId. If both are null, the previous selectedHomeId is kept
                // while selectedKey still updates.
                if (homesList[checkedId].homeId != null) {
                    selectedHomeId = homesList[checkedId].homeId
                } else if (homesList[checkedId].projectId != null) {
                    selectedHomeId = homesList[checkedId].projectId
                }
                selectedKey = homesList[checkedId].key
            }
        })
    }

}
