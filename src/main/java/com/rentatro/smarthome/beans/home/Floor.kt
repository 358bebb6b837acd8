/*
 * Describes one floor by index, name, floorplan, icon and an optional list of rooms, and makes it
 * Parcelable. Scalars are written first, then a presence flag and, when the list exists, its size
 * and each room's own parcel data. The creator mirrors that layout to rebuild the list, or null
 * when the flag is 0.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Floor(
    val floorIndex: Int,
    val name: String,
    val floorplan: String,
    val icon: String,
    val rooms: MutableList<Room>? = mutableListOf()
) : Parcelable {

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(floorIndex)
        parcel.writeString(name)
        parcel.writeString(floorplan)
        parcel.writeString(icon)
        // Layout is flag, size, rooms: two rooms write 1, 2, room, room; an empty list writes 1,
        // 0; null writes only 0, so an empty list comes back empty rather than null.
        if (rooms != null) {
            parcel.writeInt(1)
            rooms.let {
                parcel.writeInt(it.size)
                it.forEach { room ->
                    room.writeToParcel(parcel, 0)
                }
            }
        } else{
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Floor> {
        override fun createFromParcel(parcel: Parcel): Floor {
            val floorIndex = parcel.readInt()
            val name = parcel.readString()!!
            val floorplan = parcel.readString()!!
            val icon = parcel.readString()!!
            // A leading flag tells whether the room list is present
            val rooms: MutableList<Room>? = if (parcel.readInt() != 0) {
                // The count read here was written just after the presence flag and sets how many
                // rooms to read next.
                var size = parcel.readInt()
                val list = ArrayList<Room>(size)
                // Counts down from the written size, reading one room per pass; a size of 0 skips
                // the loop and yields an empty list.
                while (size != 0) {
                    list.add(Room.CREATOR.createFromParcel(parcel) as Room)
                    size--
                }
                list
            } else {
                null
            }
            return Floor(floorIndex, name, floorplan, icon, rooms)
        }

        override fun newArray(size: Int): Array<Floor?> {
            return arrayOfNulls(size)
        }
    }
}
