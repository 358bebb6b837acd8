/*
 * A serializable reminder entry, sent as the "remind" extra, that pairs a type key with image and
 * text resources and reminder data.
 */
package com.rentatro.smarthome.message

import com.rentatro.smarthome.beans.remind.ReminderUI

import java.io.Serializable

class RemindType( var type:String? = "", var img:Int = 0, var des:Int = 0, var info:Int? = 0, var unReadNum:Long = 0, var reminderUI: ReminderUI? = null) :Serializable {
    override fun toString(): String {
        return "RemindType(type='$type', img=$img, des=$des, unReadNum=$unReadNum, reminderUI=$reminderUI)"
    }
}
