/*
 * Holds a room's data and turns it into an Android Parcel and back. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order, so adding or moving a field means changing both. Nullable fields carry a
 * presence int before the value, and nested Region, ConstantSysProperty and SensorProperty objects
 * write themselves into the same parcel.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Room(
    val _id: String,
    val name: String,
    val devices: List<String>? = ArrayList(),
    val visible: Boolean? = false,
    val region: Region? = null,
    val constantSysSensor: Map<String, ConstantSysProperty>? = null,
    val sensorPriority: Map<String, List<SensorProperty>>? = null,
    var auto: Int = 0,
    var isDeviceRoom: Boolean? = false
) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes; _id and name are asserted non-null, so a
     * parcel holding null there throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.createStringArrayList(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
        if (parcel.readInt() != 0) Region.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) {
            // A present map arrives as an entry count and then key/value pairs; an empty map still
            // reads back as present, with size 0.
            val size = parcel.readInt()
            val map = mutableMapOf<String, ConstantSysProperty>()
            for (i in 0 until size) {
                map[parcel.readString()!!] = ConstantSysProperty.CREATOR.createFromParcel(parcel)
            }
            map
        } else null,
        if (parcel.readInt() != 0) {
            // Each entry is a key, a list length, then that many SensorProperty records; e.g.
            // {"a": [p1, p2]} is read as 1, 1, "a", 2, p1, p2 after the presence flag.
            val size = parcel.readInt()
            val map = mutableMapOf<String, List<SensorProperty>>()
            for (i in 0 until size) {
                val key = parcel.readString()!!
                val listSize = parcel.readInt()
                val list = mutableListOf<SensorProperty>()
                for (j in 0 until listSize) {
                    list.add(SensorProperty.CREATOR.createFromParcel(parcel))
                }
                map[key] = list
            }
            map
        } else null,
        parcel.readInt(),
        if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        // devices has no presence flag, because writeStringList records a null list itself and
        // createStringArrayList then returns null.
        parcel.writeStringList(devices)
        // Nullable values are preceded by a presence flag (1 = present, 0 = null)
        parcel.writeInt(if (visible != null) 1 else 0)
        // The boolean is a second int written only when present, so null visible takes one int and
        // true takes two (1, 1).
        visible?.let { parcel.writeInt(if (it) 1 else 0) }
        parcel.writeInt(if (region != null) 1 else 0)
        region?.writeToParcel(parcel, 0)
        parcel.writeInt(if (constantSysSensor != null) 1 else 0)
        constantSysSensor?.let {
            parcel.writeInt(it.size)
            it.forEach { (key, value) ->
                parcel.writeString(key)
                value.writeToParcel(parcel, 0)
            }
        }
        parcel.writeInt(if (sensorPriority != null) 1 else 0)
        sensorPriority?.let {
            parcel.writeInt(it.size)
            it.forEach { (key, value) ->
                parcel.writeString(key)
                parcel.writeInt(value.size)
                value.forEach { item ->
                    item.writeToParcel(parcel, 0)
                }
            }
        }
        // auto is non-nullable, so it is written bare, with no presence flag.
        parcel.writeInt(auto)
        parcel.writeInt(if (isDeviceRoom != null) 1 else 0)
        isDeviceRoom?.let { parcel.writeInt(if (it) 1 else 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Lets Android rebuild a Room, or an array of Room slots, from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<Room> {
        override fun createFromParcel(parcel: Parcel): Room {
            return Room(parcel)
        }

        override fun newArray(size: Int): Array<Room?> {
            return arrayOfNulls(size)
        }
    }
}
