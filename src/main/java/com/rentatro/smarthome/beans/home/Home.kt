/*
 * Represents a home by id, hub serial, background icon and a nested Address, and parcels them as
 * three strings followed by the address fields. The creator reads those strings, then hands the
 * rest of the parcel to Address's creator.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Home(
    val homeId: String,
    val hubSN: String,
    val bgIcon: String,
    val address: Address
) : Parcelable {

    override fun describeContents(): Int { return 0}

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(homeId)
        parcel.writeString(hubSN)
        parcel.writeString(bgIcon)
        // The address is written inline with no presence flag, so the reader always expects its
        // four strings after bgIcon.
        address.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<Home> {
        override fun createFromParcel(parcel: Parcel): Home {
            return Home(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                Address.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Home?> {
            return arrayOfNulls(size)
        }
    }
}
