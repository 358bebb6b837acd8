/*
 * Holds one listed repair order; unlike RepairAdd, pictures may be null and the description
 * defaults to empty.
 */
package com.rentatro.smarthome.beans.repair

data class RepairRecord(
    val _id: String, // 工单id
    val phone: String,
    val pics: String?, // 维修图片
    val homeId: String,
    val userId: String,
    val desc: String? = "", // 故障描述
    val createdAt: String // 提交时间
)
