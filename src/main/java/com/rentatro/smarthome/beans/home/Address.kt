/*
 * Holds a home address as four non-null strings and makes it Parcelable by writing them in a fixed
 * order. The creator rebuilds an Address by reading the strings back in that same order.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Address(
    val name : String,
    val state : String,
    val city : String,
    val country : String
) : Parcelable {

    override fun describeContents(): Int { return 0 }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(state)
        parcel.writeString(city)
        parcel.writeString(country)
    }

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            // The reads must follow the write order name, state, city, country; each non-null
            // assertion throws if the string read back is null.
            return Address(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }
    }
}
