/*
 * Shows a bottom sheet of the rooms passed in through the arguments and preselects the room of the
 * device named by "deviceId". That device is looked up in the application's device manager. A row
 * tap updates the adapter's selection, rebinds the list and reports the tapped position. The back
 * icon dismisses the sheet, while cancel only notifies its listener.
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
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputRoomCategory

class SelectRoomDialog : BottomSheetDialogFragment() {

    companion object {
        const val DIALOG_TAG = "SelectRoomDialog"
    }

    private var mBehavior: BottomSheetBehavior<View>? = null
    private lateinit var contentView: View
    private var mInputRoomCategory: MutableList<InputRoomCategory> = ArrayList()

    private var mListener: OnRoomSelectedListener? = null

    fun setOnRoomSelectedListener(listener: OnRoomSelectedListener) {
        mListener = listener
    }

    private var mCancelListener: OnCancelListener? = null

    fun setOnCancelListener(listener: OnCancelListener){
        mCancelListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments

        contentView = inflater.inflate(R.layout.dialog_select_room, container, false)

        val ivBack = contentView.findViewById<ImageView>(R.id.iv_back)
        val tvCancel = contentView.findViewById<Button>(R.id.tv_cancel)
        val rlRooms = contentView.findViewById<RecyclerView>(R.id.rl_rooms)
        rlRooms.layoutManager = LinearLayoutManager(requireContext())
        val deviceLine = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        val divider: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_e5_1)!!
        deviceLine.setDrawable(divider)
        rlRooms.addItemDecoration(deviceLine)

        // A null arguments bundle makes this cast throw, which is why args can be used without a
        // null check below.
        mInputRoomCategory = args?.getSerializable("rooms") as MutableList<InputRoomCategory>
        val adapter = SelectRoomAdapter(mInputRoomCategory)

        // The room is found through the device: its numeric roomId is turned into text to compare
        // with each room's roomId. For example, a device with roomId 12 matches the room whose
        // roomId is "12". A missing "deviceId" leaves index null, and no match gives -1.
        val index = args.getString("deviceId")?.let { id ->
            val device = MyApplication.deviceManager.deviceMap.get(id)
            val roomId = device?.roomId?.toString()
            // If the device is absent from deviceMap, roomId is null here and only a room whose
            // roomId is null can match.
            mInputRoomCategory.indexOfFirst { roomId == it.roomId }
        }
        adapter.currentItem = index
        // Rebinding all rows moves the accent colour from the old row to the tapped one before the
        // listener receives the position.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.currentItem  = position
            adapter.notifyDataSetChanged()
            mListener?.onSelect(position)
        }
        rlRooms.adapter = adapter
        ivBack.setOnClickListener {
            dismiss()
        }
        // Dismissal on cancel is left to the listener, since this handler does not close the
        // sheet.
        tvCancel.setOnClickListener {
            mCancelListener?.onCancel()
        }
        return contentView
    }

    override fun onStart() {
        super.onStart()
        // The sheet container is the content view's parent only once the dialog is showing. Making
        // it non-hideable and expanded stops swipe-to-dismiss and shows the whole list at once.
        val parent = contentView.parent as View
        mBehavior = BottomSheetBehavior.from(parent)
        mBehavior?.isHideable = false
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    interface OnRoomSelectedListener {
        fun onSelect(position: Int?)
    }

    interface OnCancelListener {
        fun onCancel()
    }
}
