package com.rentatro.smarthome.beans.devicelist

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * Same section layout as FloorDevice, but items hold SensorRoomDevice.
 */
class SensorFloorDevice : SectionEntity<SensorRoomDevice> {
    var mId: String? = null
    constructor(isHeader:Boolean,header:String):super(isHeader,header)
    constructor(id:String,t: SensorRoomDevice) : super(t){
        mId = id
    }
}
