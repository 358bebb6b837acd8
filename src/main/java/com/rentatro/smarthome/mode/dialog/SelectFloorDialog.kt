/*
 * A bottom sheet that lists the floors passed in the "floors" argument. It highlights the floor of
 * the device named by "deviceId" and reports taps by position to OnFloorSelectedListener.
 * onCreateView builds the list and works out the preselected row. onStart then takes the sheet
 * behaviour from the content view's parent, makes the sheet non-hideable and expands it, so it
 * relies on the view that onCreateView created. The back icon dismisses the sheet, while the
 * cancel button only notifies OnCancelListener.
 */
package com.rentatro.smarthome.mode.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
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
import com.rentatro.smarthome.beans.mode.InputDeviceCategory
import com.rentatro.smarthome.beans.template.Device

//这是一个选择楼层的控制入口
class SelectFloorDialog: BottomSheetDialogFragment() {
    /**
     * Assigned in onCreateView; onStart and initView read it, so calling them first throws.
     */
    private lateinit var contentView:View
    private var mBehavior: BottomSheetBehavior<*>? = null
    private var mListener: OnFloorSelectedListener? = null
    private var mCancelListener: OnCancelListener? = null
    private var mInputDeviceCategoryList: MutableList<InputDeviceCategory> = ArrayList()

    companion object{
        const val DIALOG_TAG="SelectFloorDialog"
    }

    fun setOnFloorSelectedListener(listener: OnFloorSelectedListener) {
        this.mListener = listener
    }

    /**
     * position is the index of the tapped row in the floors list, not a floor id.
     */
    interface OnFloorSelectedListener {
        fun onSelect(position: Int?)
    }

    fun setOnCancelListener(listener: OnCancelListener) {
        this.mCancelListener = listener
    }

    /**
     * Only notified; the sheet stays open unless the listener dismisses it.
     */
    interface OnCancelListener {
        fun onCancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        val arguments = arguments
        contentView = inflater.inflate(R.layout.dialog_select_floor, container,false)
        val ivBack = contentView.findViewById<ImageView>(R.id.iv_back)
        val tvCancel = contentView.findViewById<Button>(R.id.tv_cancel)
        val rvFloors = contentView.findViewById<RecyclerView>(R.id.rl_floors)
        rvFloors.layoutManager = LinearLayoutManager(requireContext())
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        //自定义
        divider.setDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.list_divider_e5_1
            )!!
        )
        rvFloors.addItemDecoration(divider)
        // "floors" must be present and serializable as a mutable list; a null result fails this
        // cast.
        mInputDeviceCategoryList=arguments?.getSerializable("floors") as MutableList<InputDeviceCategory>
        val adapter = SelectFloorAdapter(mInputDeviceCategoryList)
        val deviceId=arguments.getString("deviceId")
        // Stays null when no deviceId is given, so the adapter colours no row.
        var currentIndex:Int?=null
        if(deviceId!=null){
            var newIndex=0
            // -1 when no floor matches the device's floor
            currentIndex=-1
            // Finds the first floor whose floorId equals the device's floorId as a string. For
            // example, with floorIds "3" and "5" and a device on floor 5, index 0 fails, index 1
            // matches, and currentIndex becomes 1. With no match, it stays -1. The device lookup
            // gives the same result on every pass.
            for (category in mInputDeviceCategoryList){
                val device=MyApplication.deviceManager.deviceMap[deviceId] as Device?
                val deviceFloorId=device?.floorId
                // When the device is not in the map or has no floorId, floorId is null and matches
                // only a category whose floorId is null.
                val floorId=if(device!=null&& deviceFloorId!=null) {
                    deviceFloorId.toString()
                }else{
                    null
                }
                if(floorId==category.floorId){
                    currentIndex=newIndex
                    break
                }
                newIndex++
            }
        }
        // Set before the adapter is attached, so the first bind already colours the preselected
        // row.
        adapter.currentItem=currentIndex
        adapter.setOnItemClickListener { _, _, position ->
            adapter.currentItem=position
            // A full refresh is needed so the previously highlighted row is rebound and loses
            // colorAccent.
            adapter.notifyDataSetChanged()
            // Selecting a floor does not dismiss the sheet.
            mListener?.onSelect(position)
        }
        rvFloors.adapter = adapter
        ivBack.setOnClickListener { this.dismiss() }
        tvCancel.setOnClickListener { mCancelListener?.onCancel() }
        return contentView
    }

    @SuppressLint("RestrictedApi")
    override fun onStart() {
        super.onStart()
        // After onStart the content view is attached, and its parent is the bottom-sheet container
        // that BottomSheetBehavior.from requires.
        val parent = contentView.parent as View
        mBehavior = BottomSheetBehavior.from(parent)
        // Not hideable, so dragging the sheet down cannot hide it; it closes through the back icon
        // or other dismiss calls.
        mBehavior?.isHideable = false
        mBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private val mBottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.e("aaaaaaaabbbb", slideOffset.toString())
            }
        }


    /**
     * Builds the same list as onCreateView but without a preselected row, without highlighting on
     * tap and without a cancel handler; it needs contentView to be inflated already.
     */
    private fun initView(bundle: Bundle?) {
        val ivBack = contentView.findViewById<ImageView>(R.id.iv_back)
        val rvFloors = contentView.findViewById<RecyclerView>(R.id.rl_floors)
        rvFloors.layoutManager = LinearLayoutManager(requireContext())
        val divider = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        //自定义
        divider.setDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.list_divider_e5_1
            )!!
        )
        rvFloors.addItemDecoration(divider)
        // The same precondition applies as in onCreateView: a null bundle or a missing "floors"
        // fails the cast.
        mInputDeviceCategoryList=bundle?.getSerializable("floors") as MutableList<InputDeviceCategory>
        val adapter = SelectFloorAdapter(mInputDeviceCategoryList)


        adapter.setOnItemClickListener { _, _, position ->
            mListener?.onSelect(position)
        }
        rvFloors.adapter = adapter
        ivBack.setOnClickListener { this.dismiss() }
    }
}
