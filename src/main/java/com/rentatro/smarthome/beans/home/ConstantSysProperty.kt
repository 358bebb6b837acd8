/*
 * Holds a prioritized property, an Int priority plus id and property strings, and parcels it as an
 * Int followed by two strings.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class ConstantSysProperty(
    val priority: Int,
    val id: String,
    val property: String
) : Parcelable {

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(priority)
        parcel.writeString(id)
        parcel.writeString(property)
    }

    companion object CREATOR : Parcelable.Creator<ConstantSysProperty> {
        override fun createFromParcel(parcel: Parcel): ConstantSysProperty {
            // Arguments are read in the exact write order (priority, id, property); swapping any
            // read would misassign fields.
            return ConstantSysProperty(parcel.readInt(), parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ConstantSysProperty?> {
            return arrayOfNulls(size)
        }
    }
}
