/*
 * One row of a sectioned alarm list: either a titled header or an Alarm item.
 */
package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.entity.SectionEntity
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import java.io.Serializable

class DeviceAlarm : SectionEntity, Serializable {
    var mId: String? = null
    override var isHeader: Boolean = false
    var header: String? = null
    /**
     * Left unset by the header constructor, so reading it on a header row throws.
     */
    lateinit var t: Alarm

    constructor(isHeader: Boolean, header: String) { this.isHeader = isHeader; this.header = header }
    constructor(id: String, t: Alarm) {
        mId = id
        this.t = t
    }

}
