/*
 * Names a home by id and display name so it can be passed through a Parcel, written and read in
 * the same order.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class HomeIndex(val _id: String, val name: String): Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HomeIndex> {
            override fun createFromParcel(parcel:Parcel):HomeIndex = HomeIndex(parcel)

            override fun newArray(size:Int):Array<HomeIndex?> = arrayOfNulls(size)
        }
    }

    /**
     * Both strings are read with !!, so a parcel holding null in either slot throws instead of
     * building a HomeIndex.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

}
