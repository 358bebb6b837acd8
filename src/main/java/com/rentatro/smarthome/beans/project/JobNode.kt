/*
 * Leaf node for one job inside an expandable phase tree, made Parcelable so it can be passed
 * between Android components. writeToParcel writes the phase code, then the job, then each list as
 * a size count followed by its items. createFromParcel reads them back in exactly that order.
 */
package com.rentatro.smarthome.beans.project

import android.os.Parcel
import android.os.Parcelable
import com.chad.library.adapter.base.entity.node.BaseNode
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.beans.home.ProjectJob

class JobNode(
    val phaseCode: String?, val job: ProjectJob,
    val imgs: MutableList<LocalMedia>, val imgsForUI: MutableList<JobImg>
) : BaseNode(), Parcelable {

    /**
     * Returning null makes the tree adapter treat a job as a leaf with no children.
     */
    override val childNode: MutableList<BaseNode>?
        get() = null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(phaseCode)
        job.writeToParcel(parcel, 0)
        // The size prefix tells the reader how many LocalMedia entries follow; for example, 3
        // images write 3 and then three parcelables.
        parcel.writeInt(imgs.size)
        imgs.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeInt(imgsForUI.size)
        // JobImg entries are written without class info, so the reader must call JobImg.CREATOR
        // directly instead of readParcelable.
        imgsForUI.forEach { it.writeToParcel(parcel, 0) }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<JobNode> {
        override fun createFromParcel(parcel: Parcel): JobNode {
            return JobNode(
                parcel.readString(),
                ProjectJob.CREATOR.createFromParcel(parcel),
                mutableListOf<LocalMedia>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        // Resolves LocalMedia through this class's loader; a null entry fails the
                        // !! assertion.
                        add(
                            parcel.readParcelable(
                                JobNode::class.java
                                    .classLoader
                            )!!
                        )
                    }
                },
                mutableListOf<JobImg>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        add(JobImg.CREATOR.createFromParcel(parcel))
                    }
                })
        }

        override fun newArray(size: Int): Array<JobNode?> {
            return arrayOfNulls(size)
        }
    }
}
