/*
 * Pairs a device type string with an icon string and parcels them as two strings in that order.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class DeviceType(val type : String, val icon : String) : Parcelable {

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(icon)
    }

    companion object CREATOR : Parcelable.Creator<DeviceType> {
        override fun createFromParcel(parcel: Parcel): DeviceType {
            // The first string read is the type and the second is the icon, matching
            // writeToParcel; a null string read back throws through the non-null assertion.
            return DeviceType(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DeviceType?> {
            return arrayOfNulls(size)
        }
    }
}
