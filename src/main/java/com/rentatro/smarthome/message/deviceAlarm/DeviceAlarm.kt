package com.rentatro.smarthome.message.deviceAlarm

import com.chad.library.adapter.base.entity.SectionEntity
import com.rentatro.smarthome.beans.deviceAlarm.Alarm
import java.io.Serializable

class DeviceAlarm : SectionEntity<Alarm>, Serializable {
    var mId: String? = null

    constructor(isHeader: Boolean, header: String) : super(isHeader, header)
    /**
     * In the history list this receives the floor name, not an alarm id.
     */
    constructor(id: String, t: Alarm) : super(t) {
        mId = id
    }

}
