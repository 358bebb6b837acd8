/*
 * Carries a comment with its time in three string forms. All fields are nullable, and the object
 * is passed through a Parcel field by field.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class JobComment(
    val comment: String? = null,
    val operTime: String? = null,
    val operTimeDate: String? = null,
    val operTimeDateTime: String? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * The four strings are written in declaration order, and the private constructor reads them
     * back in that order, so reordering either side swaps fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(comment)
        parcel.writeString(operTime)
        parcel.writeString(operTimeDate)
        parcel.writeString(operTimeDateTime)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JobComment> {
            override fun createFromParcel(parcel: Parcel): JobComment = JobComment(parcel)

            override fun newArray(size: Int): Array<JobComment?> = arrayOfNulls(size)
        }
    }

    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

}
