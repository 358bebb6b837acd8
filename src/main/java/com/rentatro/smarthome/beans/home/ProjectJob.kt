/*
 * Holds one progress job of a project order, with its executor, times, image URLs, like state and
 * comments, and passes it between Android components as a Parcelable. writeToParcel writes the
 * fields in a fixed order, and the secondary constructor reads them back in exactly that order.
 * CREATOR calls that constructor, and each comment goes through JobComment's own parcel code.
 */
package com.rentatro.smarthome.beans.home

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

/**
 * 工作列表
 */
data class ProjectJob(
    /** PROJECT_JOB_ID 工程订单进度作业ID */
    val projectJobId: String,

    /** 工程订单进度作业类型（如：开工、阶段验收、竣工，具体参照列表） */
    val jobType: String? = null,

    /** 工程订单进度作业类型（文本值） */
    val jobTypeTextValue: String? = null,

    /** 工程订单进度作业名称 */
    val jobName: String? = null,

    /** 备注说明 */
    val remark: String? = null,

    /** 作业序号 */
    val jobSeqno: Int? = null,

    /** 执行人员工名称 (如：张三) */
    val exeStaffName: String? = null,

    /** 执行人职务名称 (如：项目经理) */
    val exeStaffPostName: String? = null,

    /** 头像 */
    val avatar: String? = null,

    /** 操作时间 */
    val operTime: String = "",

    /** 操作时间(年-月-日) */
    val operTimeDate: String? = null,

    /** 操作时间(月-日 时:分) */
    val operTimeDateTime: String? = null,

    /** 作业文件列表（图片地址） */
    val urlList: List<String>? = null,

    /** 是否被当前用户(员工)点赞 */
    var isLike: Boolean = false,

    /** 是否被当前用户(员工)点赞（文本值） */
    val isLikeTextValue: String? = null,

    /** 作业评论列表 */
    val commentList: List<JobComment>? = null,
) : Parcelable {
    /**
     * Every read must match the write order in writeToParcel, since a parcel has no field names;
     * any mismatch shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        // a leading int flag marks whether the sequence number is present
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.readInt() != 0,
        parcel.readString(),
        // a leading int flag marks whether the comment list is present, followed by its size
        if (parcel.readInt() != 0) {
            val size = parcel.readInt()
            val list = ArrayList<JobComment>(size)
            for (index in 0 until size) {
                // Each comment consumes the bytes its writeToParcel call produced, one after
                // another.
                list.add(JobComment.CREATOR.createFromParcel(parcel) as JobComment)
            }
            list
        } else {
            null
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectJobId)
        parcel.writeString(jobType)
        parcel.writeString(jobTypeTextValue)
        parcel.writeString(jobName)
        parcel.writeString(remark)
        // A sequence number of 5 writes 1 then 5, while null writes only 0, so the reader reads
        // the second int only after a nonzero flag.
        if (jobSeqno != null) {
            parcel.writeInt(1)
            parcel.writeInt(jobSeqno)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(exeStaffName)
        parcel.writeString(exeStaffPostName)
        parcel.writeString(avatar)
        parcel.writeString(operTime)
        parcel.writeString(operTimeDate)
        parcel.writeString(operTimeDateTime)
        parcel.writeStringList(urlList)
        parcel.writeInt(if (isLike) 1 else 0)
        parcel.writeString(isLikeTextValue)
        // An empty list writes 1 then 0 and comes back as an empty list, which stays distinct from
        // null.
        if (commentList != null) {
            parcel.writeInt(1)
            parcel.writeInt(commentList.size)
            for (comment in commentList) {
                comment.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android locates this companion through the CREATOR name when rebuilding a ProjectJob from a
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<ProjectJob> {
        override fun createFromParcel(parcel: Parcel): ProjectJob {
            return ProjectJob(parcel)
        }

        override fun newArray(size: Int): Array<ProjectJob?> {
            return arrayOfNulls(size)
        }
    }
}
