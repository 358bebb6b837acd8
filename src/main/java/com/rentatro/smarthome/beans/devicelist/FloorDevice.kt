package com.rentatro.smarthome.beans.devicelist

import com.chad.library.adapter.base.entity.SectionEntity

/**
 * Header rows carry only text; item rows carry a RoomDevice and its mId.
 */
class FloorDevice : SectionEntity<RoomDevice> {
    var mId: String? = null
    constructor(isHeader:Boolean,header:String):super(isHeader,header)
    constructor(id:String,t: RoomDevice) : super(t){
        mId = id
    }

}
