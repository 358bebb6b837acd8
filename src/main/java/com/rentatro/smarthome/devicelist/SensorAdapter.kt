/*
 * Renders floor headers and one row per room. Each row holds a nested vertical list that shows the
 * status of that room's sensors through SensorStatusAdapter.
 */
package com.rentatro.smarthome.devicelist

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.devicelist.SensorFloorDevice

class SensorAdapter(val type: String, val layoutResId: Int, val sectionHeadResId: Int, val content: MutableList<SensorFloorDevice>) :
    BaseSectionQuickAdapter<SensorFloorDevice, BaseViewHolder>(sectionHeadResId, layoutResId, content) {
    override fun convertHeader(helper: BaseViewHolder, item: SensorFloorDevice) {
        helper?.setText(R.id.tv_floor_name, item?.header);
    }

    override fun convert(helper: BaseViewHolder, item: SensorFloorDevice) {
        val t = item?.t
        // A row without content or without a room name gets no binding at all.
        if(t!=null){
            val room = t.room
            if(room!=null){
                val recyclerView=helper.getView<RecyclerView>(R.id.rl_sensor_list)
                // A fresh inner adapter and layout manager are attached on every bind, so the
                // nested list always starts from this room's device ids.
                val adapter= SensorStatusAdapter(context)
                recyclerView.layoutManager=LinearLayoutManager(context)
                recyclerView.adapter=adapter
                helper.setText(R.id.tv_room_name,room)
                adapter.setData(t.deviceIds)
            }
        }
    }
}
