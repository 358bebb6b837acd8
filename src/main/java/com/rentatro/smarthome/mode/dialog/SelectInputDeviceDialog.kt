/*
 * Shows a bottom sheet listing the input devices passed in through the fragment arguments, with
 * the current device marked as preselected. Tapping a row records it in the adapter, redraws the
 * list and reports the row's position to the selection listener. The back icon closes the sheet,
 * while the cancel button only calls the cancel listener. Both listeners must be set before the
 * user interacts, or those events are silently dropped.
 */
package com.rentatro.smarthome.mode.dialog

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputDeviceWithCheckedStatus

class SelectInputDeviceDialog : BottomSheetDialogFragment() {

    companion object {
        const val DIALOG_TAG = "SelectInputDeviceDialog"
    }

    private var mBehavior: BottomSheetBehavior<View>? = null
    private lateinit var contentView: View
    /**
     * Replaced in onCreateView by the "devices" list from the arguments, so the adapter and the
     * reported positions refer to that list.
     */
    private var inputDeviceCategoryList: MutableList<InputDeviceWithCheckedStatus> = ArrayList()

    private var mListener: OnDeviceSelectedListener? = null

    fun setOnDeviceSelectedListener(listener: OnDeviceSelectedListener) {
        mListener = listener
    }

    private var mCancelListener: OnCancelListener? = null

    fun setOnCancelListener(listener: OnCancelListener) {
        mCancelListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments

        contentView = inflater.inflate(R.layout.dialog_select_input_device, container, false)

        val ivBack = contentView.findViewById<ImageView>(R.id.iv_back)
        val tvCancel = contentView.findViewById<Button>(R.id.tv_cancel)
        val rlDevices = contentView.findViewById<RecyclerView>(R.id.rl_devices)
        rlDevices.layoutManager = LinearLayoutManager(requireContext())
        val deviceLine = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val divider: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_e5_1)!!
        deviceLine.setDrawable(divider)
        rlDevices.addItemDecoration(deviceLine)

        // When the arguments bundle is null, casting null to a non-null list throws here, so args
        // is known to be non-null below.
        inputDeviceCategoryList = args?.getSerializable("devices") as MutableList<InputDeviceWithCheckedStatus>
        val adapter = SelectInputDeviceAdapter(inputDeviceCategoryList)

        // Null when no "deviceId" argument was given. If no device in the list matches the id,
        // indexOfFirst gives -1.
        val index = args.getString("deviceId")?.let { id ->
            inputDeviceCategoryList.indexOfFirst { id == it.device.deviceId }
        }
        adapter.currentItem = index
        // notifyDataSetChanged rebinds every row so the previous selection loses its highlight.
        // Listeners get a position, not an item, and must look it up in the same list they passed
        // in.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.currentItem = position
            adapter.notifyDataSetChanged()
            mListener?.onSelect(position)
        }
        rlDevices.adapter = adapter
        ivBack.setOnClickListener {
            dismiss()
        }
        // The sheet is not dismissed here, so closing it after cancel is left to the listener.
        tvCancel.setOnClickListener {
            mCancelListener?.onCancel()
        }
        return contentView
    }

    /**
     * Runs after the content view is attached, so its parent is the sheet container. Turning off
     * hiding blocks swipe-to-dismiss, and the sheet opens fully expanded instead of at peek
     * height.
     */
    override fun onStart() {
        super.onStart()
        val parent = contentView.parent as View
        mBehavior = BottomSheetBehavior.from(parent)
        mBehavior?.isHideable = false
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    interface OnDeviceSelectedListener {
        fun onSelect(position: Int?)
    }

    interface OnCancelListener {
        fun onCancel()
    }
}
