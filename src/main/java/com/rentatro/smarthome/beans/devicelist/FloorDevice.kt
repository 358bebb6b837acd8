/*
 * Row for a sectioned list: either a header built with its title, or an item holding a RoomDevice
 * and an id.
 */
package com.rentatro.smarthome.beans.devicelist

import com.chad.library.adapter.base.entity.SectionEntity

class FloorDevice : SectionEntity {
    override var isHeader = false
    var header: String? = null
    var t: RoomDevice? = null
    var mId: String? = null
    constructor(isHeader:Boolean,header:String){ this.isHeader = isHeader; this.header = header }
    constructor(id:String,t: RoomDevice){
        this.t = t
        mId = id
    }

}
