/*
 * Pairs an id with a property and parcels them as two strings, id first; Room writes lists of
 * these inline within its own parcel.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class SensorProperty(
    val id: String,
    val property: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(property)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SensorProperty> {
        override fun createFromParcel(parcel: Parcel): SensorProperty {
            // Both strings are asserted non-null, so a null in the parcel throws.
            return SensorProperty(
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<SensorProperty?> {
            return arrayOfNulls(size)
        }
    }
}
