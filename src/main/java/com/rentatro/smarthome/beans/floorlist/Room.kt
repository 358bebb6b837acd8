/*
 * Room is a parcelable room nested inline in a Floor parcel. Floor reads rooms back to back with
 * no length for each room, so any mismatch between this write and read shifts every later field.
 */
package com.rentatro.smarthome.beans.floorlist

import android.os.Parcel
import android.os.Parcelable
import com.rentatro.smarthome.beans.home.Region

data class Room(
    val _id: String,
    val name: String? = null,
    val devices: List<String> = ArrayList(),
    val region: Region,
    val isDeviceRoom: Boolean? = false
) : Parcelable {

    /**
     * Layout: _id, name, devices, region inline (read back through Region.CREATOR), then a
     * presence flag for isDeviceRoom.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        parcel.writeStringList(devices)
        region.writeToParcel(parcel, 0)
        // Example: isDeviceRoom = true writes 1 then 1, and null writes only 0. The reader takes
        // the first int as the flag and reads a value only after a nonzero flag.
        parcel.writeInt(if (isDeviceRoom != null) 1 else 0)
        isDeviceRoom?.let { parcel.writeInt(if (it) 1 else 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Room> {
        override fun createFromParcel(parcel: Parcel): Room {
            // _id and the device list are asserted non-null, so a parcel missing them throws here.
            return Room(
                parcel.readString()!!,
                parcel.readString(),
                parcel.createStringArrayList()!!,
                Region.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<Room?> {
            return arrayOfNulls(size)
        }
    }
}
