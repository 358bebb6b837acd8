/*
 * Lists the cameras of one device in a RecyclerView backed by SelectCameraAdapter, with the device
 * passed as the Parcelable "deviceInfo" argument. Tapping a row takes that camera's entry from the
 * adapter's mDeviceInfo.cameraInfoList and clears the stream client's tokens. It then starts
 * CameraActivity with both the camera info and the device info as extras. The activity is started
 * for a result with request code 600, so any result comes back to this fragment.
 */
package com.rentatro.smarthome.safe.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ezviz.stream.EZStreamClientManager
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.safe.CameraActivity
import com.rentatro.smarthome.safe.SelectCameraAdapter

class SelectCameraDialog : AppCompatDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val bundle: Bundle? =arguments
        val root= LayoutInflater.from(context).inflate(R.layout.dialog_select_camera,null)
        val recyclerView: RecyclerView =root.findViewById(R.id.recyclerview)

        // 设置 RecyclerView Adapter
        val adapter = SelectCameraAdapter(requireContext())

        adapter.setOnItemClickListener( object :
            SelectCameraAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, position: Int) {
                // The row position indexes cameraInfoList directly, so the adapter's rows must
                // follow that list's order. mDeviceInfo must be set before any row is clicked.
                if (adapter.mDeviceInfo!!.cameraInfoList[position] != null) {
                    val info = adapter.mDeviceInfo!!.cameraInfoList[position]
                    if (info != null) {
                        // The tokens are cleared on the client created for the application context
                        // each time a camera is opened, before the new activity starts.
                        EZStreamClientManager.create(MyApplication.application)
                            .clearTokens()
                        val intent = Intent(context, CameraActivity::class.java)
                        intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", info)
                        intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", adapter.mDeviceInfo!!)
                        startActivityForResult(
                            intent,
                            600
                        )
                    }
                }
            }
        })
        // The layout manager and adapter are attached before any data arrives, and setData fills
        // the adapter afterwards.
        recyclerView.setLayoutManager(LinearLayoutManager(requireContext()))
        recyclerView.setAdapter(adapter)
        // Without arguments setData is never called, so the adapter keeps whatever state its
        // constructor gave it.
        if (bundle!=null) {
            adapter.setData(bundle.getParcelable("deviceInfo"))
        }

        val adb = AlertDialog.Builder(requireContext(),R.style.BaseDialog)
        adb.setView(root)

        return adb.create()
    }

    companion object{
        const val DIALOG_TAG = "Dialog"
    }

}
