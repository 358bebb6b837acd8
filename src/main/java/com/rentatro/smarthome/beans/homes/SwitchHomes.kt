/*
 * Describes a choice of home or project by name, optional home and project ids, and a key, and can
 * be written to an Android Parcel. The Parcel constructor reads the four strings in the order
 * writeToParcel writes them.
 */
package com.rentatro.smarthome.beans.homes

import android.os.Parcel
import android.os.Parcelable

data class SwitchHomes(
    val name: String,
    val homeId: String? = null,
    val projectId: String? = null,
    val key: String
) : Parcelable {
    /**
     * Name and key must be non-null in the parcel, or the !! throws a NullPointerException; the
     * two ids may read back as null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(homeId)
        parcel.writeString(projectId)
        parcel.writeString(key)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SwitchHomes> {
        override fun createFromParcel(parcel: Parcel): SwitchHomes {
            return SwitchHomes(parcel)
        }

        override fun newArray(size: Int): Array<SwitchHomes?> {
            return arrayOfNulls(size)
        }
    }
}
