/*
 * Carries one home-list entry: an acceptance flag, a URL string, and an optional Home and Project.
 * It flattens itself into an Android Parcel and rebuilds itself from one, so writeToParcel and
 * createFromParcel must keep the same field order.
 */
package com.rentatro.smarthome.beans.homes

import android.os.Parcel
import android.os.Parcelable
import com.rentatro.smarthome.beans.home.Home
import com.rentatro.smarthome.beans.home.Project

data class Homes(
    val accepted: Boolean,
    val ssjUrl: String,
    val home: Home? = null,
    val project: Project? = null
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Homes> {
        override fun createFromParcel(parcel: Parcel): Homes {
            // Reads fields in the order writeToParcel wrote them, and any nonzero int counts as
            // true. An entry with only a Project reads as 1, url, 0, 1, then the project fields.
            return Homes(
                parcel.readInt() != 0,
                parcel.readString()!!,
                if (parcel.readInt() != 0) Home.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) Project.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Homes?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (accepted) 1 else 0)
        parcel.writeString(ssjUrl)
        // Optional values are prefixed with a presence flag
        if (home != null) {
            parcel.writeInt(1)
            home.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (project != null) {
            parcel.writeInt(1)
            project.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }
}
