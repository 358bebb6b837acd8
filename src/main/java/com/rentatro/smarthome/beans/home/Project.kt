/*
 * Project is a parcelable project with its rating and phases. writeToParcel and
 * CREATOR.createFromParcel must move together: a field added, removed or reordered on one side and
 * not the other makes every later read take the wrong bytes.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class Project(
    val id: String,
    val name: String,
    val contractNo: String? = null,
    val curPhaseCode: String? = null,
    val curProjectPhaseStatus: String? = null,
    val isRate: Boolean? = null,
    var rating: Int? = null,
    val title: String? = null,
    val comment: String? = null,
    val projectPhaseList: List<ProjectPhase>? = null
) : Parcelable {

    /**
     * createFromParcel reads in this order. Nullable Boolean, Int and the phase list are preceded
     * by a presence flag; phases are written inline and read back through ProjectPhase.CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(contractNo)
        parcel.writeString(curPhaseCode)
        parcel.writeString(curProjectPhaseStatus)
        // Example: isRate = true writes 1, 1; isRate = null writes only 0. rating = 4 writes 1, 4.
        // Skipping the value on null is what lets null survive the round trip.
        parcel.writeInt(if (isRate != null) 1 else 0)
        isRate?.let { parcel.writeInt(if (it) 1 else 0) }
        parcel.writeInt(if (rating != null) 1 else 0)
        rating?.let { parcel.writeInt(it) }
        parcel.writeString(title)
        parcel.writeString(comment)
        // For two phases this writes 1, 2, then both phases inline. An empty list writes 1, 0 and
        // reads back as an empty list, not null.
        if (projectPhaseList != null) {
            parcel.writeInt(1)
            parcel.writeInt(projectPhaseList.size)
            projectPhaseList.forEach { it.writeToParcel(parcel, 0) }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Project> {
        override fun createFromParcel(parcel: Parcel): Project {
            // The arguments are evaluated left to right, so each flag is read just before its
            // value, matching the write order. id and name are asserted non-null.
            return Project(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    val list = ArrayList<ProjectPhase>(size)
                    repeat(size) { list.add(ProjectPhase.CREATOR.createFromParcel(parcel)) }
                    list
                } else null
            )
        }

        override fun newArray(size: Int): Array<Project?> {
            return arrayOfNulls(size)
        }
    }
}
