/*
 * Shows a bottom sheet listing infrared statuses taken from the fragment arguments and lets the
 * user check one of them. The chosen position goes to a registered listener when the confirm text
 * is tapped. Selection is held both in selectPosition and in each item's check flag, and every tap
 * updates the two together. If no listener was set through setConfirmListener, tapping confirm
 * does nothing.
 */
package com.rentatro.smarthome.safe.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.InfraredStatus
import com.rentatro.smarthome.scene.InfraredStatusAdapter

class InfraredSettingDialog : BottomSheetDialogFragment() {
    companion object {
        // 对话框标记
        const val DIALOG_TAG = "InfraredSettingDialog"
    }

    // 确认按钮的监听
    private var mListener: OnConfirmListener? = null

    fun setConfirmListener(listener: OnConfirmListener) {
        mListener = listener
    }

    /**
     * Stays null until an item is tapped, so confirming without a choice reports null.
     */
    var selectPosition: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val arguments = this.arguments
        val root = inflater.inflate(R.layout.dialog_infrared_setting, container, false)
        val confirm = root.findViewById<TextView>(R.id.tv_confirm)
        val rvInfraredStatus = root.findViewById<RecyclerView>(R.id.rl_infrared_status)
        rvInfraredStatus.layoutManager = LinearLayoutManager(requireContext())

        // 分割线
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_e5_1)!!)
        rvInfraredStatus.addItemDecoration(divider)

        // The arguments must hold a list under "status"; if the arguments or that entry are
        // missing, this cast throws.
        val status = arguments?.getSerializable("status") as MutableList<InfraredStatus>
        val infraredStatusAdapter = InfraredStatusAdapter(status)
        infraredStatusAdapter.setOnItemClickListener { adapter, _, position ->

            selectPosition = position
            // Every item is rewritten so that only the tapped one is checked. For example, tapping
            // position 2 of four items sets check true at index 2 and false at 0, 1 and 3, and
            // then the whole list is redrawn.
            adapter.data.forEachIndexed { index, any ->
                (any as InfraredStatus).check = index == position
            }
            adapter.notifyDataSetChanged()
        }

        rvInfraredStatus.adapter = infraredStatusAdapter
        confirm.setOnClickListener {
            mListener?.onConfirm(selectPosition)
        }
        return root
    }

    interface OnConfirmListener {
        /**
         * 底部对话框中选择某一操作项的回调
         * @param position 选择项位置
         */
        fun onConfirm(position: Int?)
    }
}
