/*
 * Binds EZDeviceInfo camera entries to item_camera rows, with paging through LoadMoreModule. Each
 * row gets an online or offline state, a snapshot taken from SecurityActivity's cameraCaptureMap
 * by device serial, and a name. The name starts as the camera's deviceName and is replaced by the
 * name of any managed device whose address equals the camera's serial.
 */
package com.rentatro.smarthome.safe

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.videogo.openapi.bean.EZDeviceInfo

class SecurityAdapter :
    BaseQuickAdapter<EZDeviceInfo, BaseViewHolder>(layoutResId = R.layout.item_camera),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: EZDeviceInfo) {
        // A status of 1 shows the open-camera icon; any other value shows the offline label
        // instead.
        if (item.status == 1) {
            holder.setVisible(R.id.iv_open_camera, true)
            holder.setVisible(R.id.tv_offline, false)
        } else {
            holder.setVisible(R.id.iv_open_camera, false)
            holder.setVisible(R.id.tv_offline, true)
        }
        // When a snapshot exists for the serial, Glide loads it; otherwise the image is cleared so
        // a recycled row does not keep a previous camera's picture.
        if (context is SecurityActivity) {
            (context as SecurityActivity).cameraCaptureMap.get(item.deviceSerial)
                ?.let {
                    Glide.with((context as SecurityActivity))
                        .load(it)
                        .into(holder.getView(R.id.iv_camera))
                }
                ?: Glide.with((context as SecurityActivity))
                    .clear(holder.getView<ImageView>(R.id.iv_camera))
        }
        // Each ID in cameraDevices is checked, so if several devices match, the last one's name
        // wins.
        var serial = item.deviceName
        if (item.deviceSerial != null) {
            (context as SecurityActivity).cameraDevices?.forEach {
                val address = MyApplication.deviceManager.deviceMap
                    .get(it)?.deviceParams?.address
                if (address == item.deviceSerial) {
                    serial = MyApplication.deviceManager.deviceMap
                        .get(it)?.name
                }
            }
        }
        holder.setText(
            R.id.tv_name,
            serial
        )
    }
}
