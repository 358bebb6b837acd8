/*
 * Floor is a parcelable floor of a home holding its rooms. writeToParcel and
 * CREATOR.createFromParcel are two halves of one layout, so a field added or moved on one side
 * must change on the other the same way.
 */
package com.rentatro.smarthome.beans.floorlist

import android.os.Parcel
import android.os.Parcelable

data class Floor(
    val floorIndex: Int,
    val name: String,
    val icon: String,
    val floorplan: String? = null,
    val rooms: List<Room> = ArrayList()
) : Parcelable {

    /**
     * Layout: index, name, icon, floorplan, room count, then each room inline (read back through
     * Room.CREATOR).
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(floorIndex)
        parcel.writeString(name)
        parcel.writeString(icon)
        parcel.writeString(floorplan)
        // The count tells createFromParcel how many Room records follow. An empty list writes 0
        // and reads back as an empty list.
        parcel.writeInt(rooms.size)
        rooms.forEach { it.writeToParcel(parcel, 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Floor> {
        override fun createFromParcel(parcel: Parcel): Floor {
            // Reads follow the write order. name and icon are asserted non-null, so a null there
            // throws; floorplan may come back null.
            return Floor(
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                ArrayList<Room>().apply {
                    repeat(parcel.readInt()) { add(Room.CREATOR.createFromParcel(parcel)) }
                }
            )
        }

        override fun newArray(size: Int): Array<Floor?> {
            return arrayOfNulls(size)
        }
    }
}
