/*
 * Holds an email address and whether it is verified, so it can be sent through a Parcel.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class MemberEmail(val address: String, val verified: Boolean) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        // The Boolean is stored as an Int: 1 for true, 0 for false. Reading treats any nonzero
        // value as true.
        parcel.writeInt(if (verified) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<MemberEmail> {
            override fun createFromParcel(parcel: Parcel) = MemberEmail(parcel)

            override fun newArray(size: Int) = arrayOfNulls<MemberEmail>(size)
        }
    }

    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readInt() != 0)

}
