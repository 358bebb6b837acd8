/*
 * A floor with its rooms, made Parcelable by hand: writeToParcel writes id, name, room count, then
 * each Room, and Creator reads them back in that order.
 */
package com.rentatro.smarthome.beans.devicelist

import android.os.Parcel
import android.os.Parcelable

data class Floor(
    val floorId: Int,
    val floorName: String,
    val rooms : List<Room> = ArrayList()) : Parcelable

{
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val floor = this
        dest.run {
            writeInt(floor.floorId)
            writeString(floor.floorName)
            // The count tells createFromParcel how many Room records follow.
            writeInt(floor.rooms.size)
            for( i in 0 .. floor.rooms.size-1 ){
                floor.rooms.get(i).writeToParcel(this,0)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Floor> {
        override fun createFromParcel(`in`: Parcel): Floor {
            val floor_id = `in`.readInt()
            val floor_name = `in`.readString()
            val room_size = `in`.readInt()
            val rooms = ArrayList<Room>(room_size)
            var i = room_size
            // Reads exactly room_size rooms; with 2 it loops twice, with 0 never.
            while (i != 0) {
                rooms.add(Room.CREATOR.createFromParcel(`in`))
                i--
            }
            // A null name from the parcel makes !! throw.
            return Floor(floor_id,floor_name!!,rooms)
        }

        override fun newArray(size: Int): Array<Floor?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR the static field Parcelable requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Floor> = Creator()
    }
}
