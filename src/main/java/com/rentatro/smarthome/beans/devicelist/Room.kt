/*
 * A room with its device strings, made Parcelable by hand; Creator reads id, name and list in the
 * exact order writeToParcel writes them.
 */
package com.rentatro.smarthome.beans.devicelist

import android.os.Parcel
import android.os.Parcelable

data class Room(val roomId: String, val roomName: String, val devices: List<String>  = ArrayList()):
    Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(roomId)
        parcel.writeString(roomName)
        parcel.writeStringList(devices)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Room> {
        override fun createFromParcel(parcel: Parcel): Room {
            // Any null read, including a missing list, makes !! throw NullPointerException.
            return Room(parcel.readString()!!,parcel.readString()!!,parcel.createStringArrayList()!!)
        }

        override fun newArray(size: Int): Array<Room?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Floor's Creator calls this to read each nested room.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Room> = Creator()
    }
}
