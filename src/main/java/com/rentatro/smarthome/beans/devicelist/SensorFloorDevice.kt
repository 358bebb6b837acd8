/*
 * Row for a sectioned sensor list: a header built with its title, or an item holding a
 * SensorRoomDevice and an id.
 */
package com.rentatro.smarthome.beans.devicelist

import com.chad.library.adapter.base.entity.SectionEntity

class SensorFloorDevice : SectionEntity {
    override var isHeader = false
    var header: String? = null
    var t: SensorRoomDevice? = null
    var mId: String? = null
    constructor(isHeader:Boolean,header:String){ this.isHeader = isHeader; this.header = header }
    constructor(id:String,t: SensorRoomDevice){
        this.t = t
        mId = id
    }
}
