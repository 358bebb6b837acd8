/*
 * Parcelable image entry for the UI: a URL, plus an optional "show more" flag and count.
 */
package com.rentatro.smarthome.beans.project

import android.os.Parcel
import android.os.Parcelable

data class JobImg(val url: String, val isShowMore: Boolean = false, val moreNum: String? = null) :
    Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        // The Boolean is stored as an int (1 or 0) and read back as "nonzero means true", so the
        // write order must match createFromParcel.
        parcel.writeInt(if (isShowMore) 1 else 0)
        parcel.writeString(moreNum)
    }

    companion object CREATOR : Parcelable.Creator<JobImg> {
        /**
         * Reads fields in write order; a null url in the parcel fails the !! assertion.
         */
        override fun createFromParcel(parcel: Parcel): JobImg {
            return JobImg(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<JobImg?> {
            return arrayOfNulls(size)
        }
    }
}
