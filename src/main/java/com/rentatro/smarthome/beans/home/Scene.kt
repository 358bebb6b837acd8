/*
 * Holds a scene's fields and copies them into and out of a Parcel. writeToParcel and
 * CREATOR.createFromParcel share one order: _id, name, flagged shared, homeId, icon.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Scene(
    val _id: String,
    val name: String,
    val shared: Boolean? = true,
    val homeId: String,
    val icon: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(name)
        // Presence flag (1 = present, 0 = null) followed by the value
        parcel.writeInt(if (shared != null) 1 else 0)
        shared?.let { parcel.writeInt(if (it) 1 else 0) }
        parcel.writeString(homeId)
        parcel.writeString(icon)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Scene> {
        override fun createFromParcel(parcel: Parcel): Scene {
            // Each non-null string is asserted with !!, so a parcel missing one throws instead of
            // giving a partial Scene.
            return Scene(
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString()!!,
                parcel.readString()!!,
            )
        }

        override fun newArray(size: Int): Array<Scene?> {
            return arrayOfNulls(size)
        }
    }
}
