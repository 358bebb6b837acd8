/*
 * Holds a rectangle as a left and top position plus a width and height, and moves it through a
 * Parcel as four floats with no flags or nulls.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Region(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The order left, top, width, height must match the four positional reads in
        // createFromParcel.
        parcel.writeFloat(left)
        parcel.writeFloat(top)
        parcel.writeFloat(width)
        parcel.writeFloat(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Region> {
        override fun createFromParcel(parcel: Parcel): Region {
            // Kotlin evaluates the arguments left to right, so the four reads fill left, top,
            // width and height in write order.
            return Region(
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat(),
                parcel.readFloat()
            )
        }

        override fun newArray(size: Int): Array<Region?> {
            return arrayOfNulls(size)
        }
    }
}
