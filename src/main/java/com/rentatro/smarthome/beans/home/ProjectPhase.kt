/*
 * Holds one project phase (codes, names, status, start and end times each in three string forms,
 * and an optional list of ProjectJob entries) and moves it through an Android Parcel.
 * writeToParcel writes the thirteen strings in declaration order, then the job list.
 * CREATOR.createFromParcel reads them back in exactly that order, so adding, removing or
 * reordering a field means changing both methods together. Each nested job is written by
 * ProjectJob.writeToParcel and read by ProjectJob.CREATOR, so that format must stay in step as
 * well.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable

data class ProjectPhase(
    val id: String,
    val phaseCode: String? = null,
    val phaseName: String? = null,
    val finishStaffName: String? = null,
    val finishPostName: String? = null,
    val projectPhaseStatus: String? = null,
    val projectPhaseStatusTextValue: String? = null,
    val startTime: String? = null,
    val startTimeDate: String? = null,
    val startTimeDateTime: String? = null,
    val endTime: String? = null,
    val endTimeDate: String? = null,
    val endTimeDateTime: String? = null,
    val resourceGroupList: List<ProjectJob>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // id is never null here, but the reader asserts it with !!, so a parcel with null in this
        // first slot fails on read.
        parcel.writeString(id)
        parcel.writeString(phaseCode)
        parcel.writeString(phaseName)
        parcel.writeString(finishStaffName)
        parcel.writeString(finishPostName)
        parcel.writeString(projectPhaseStatus)
        parcel.writeString(projectPhaseStatusTextValue)
        parcel.writeString(startTime)
        parcel.writeString(startTimeDate)
        parcel.writeString(startTimeDateTime)
        parcel.writeString(endTime)
        parcel.writeString(endTimeDate)
        parcel.writeString(endTimeDateTime)
        // Presence flag, then the size and each job written in place
        if (resourceGroupList != null) {
            parcel.writeInt(1)
            parcel.writeInt(resourceGroupList.size)
            for (job in resourceGroupList) {
                // Jobs are written back to back with no separator, so ProjectJob's reader must
                // consume exactly what its writer produces or every later job misreads.
                job.writeToParcel(parcel, 0)
            }
        } else {
            // Writing only a 0 keeps null apart from an empty list, which writes 1 and then 0.
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ProjectPhase> {
        override fun createFromParcel(parcel: Parcel): ProjectPhase {
            // The !! throws NullPointerException if the first string was null, because the field
            // is declared non-null.
            val id = parcel.readString()!!
            val phaseCode = parcel.readString()
            val phaseName = parcel.readString()
            val finishStaffName = parcel.readString()
            val finishPostName = parcel.readString()
            val projectPhaseStatus = parcel.readString()
            val projectPhaseStatusTextValue = parcel.readString()
            val startTime = parcel.readString()
            val startTimeDate = parcel.readString()
            val startTimeDateTime = parcel.readString()
            val endTime = parcel.readString()
            val endTimeDate = parcel.readString()
            val endTimeDateTime = parcel.readString()
            val resourceGroupList: ArrayList<ProjectJob>?
            if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                resourceGroupList = ArrayList(size)
                // Counts down from the stored size, so size 2 reads two jobs and stops. A negative
                // size would already have made ArrayList(size) throw IllegalArgumentException.
                while (size != 0) {
                    resourceGroupList.add(ProjectJob.CREATOR.createFromParcel(parcel) as ProjectJob)
                    size--
                }
            } else {
                resourceGroupList = null
            }
            return ProjectPhase(
                id,
                phaseCode,
                phaseName,
                finishStaffName,
                finishPostName,
                projectPhaseStatus,
                projectPhaseStatusTextValue,
                startTime,
                startTimeDate,
                startTimeDateTime,
                endTime,
                endTimeDate,
                endTimeDateTime,
                resourceGroupList
            )
        }

        /**
         * The framework calls this to size typed arrays when parcelling collections, and every
         * slot starts null.
         */
        override fun newArray(size: Int): Array<ProjectPhase?> {
            return arrayOfNulls(size)
        }
    }
}
