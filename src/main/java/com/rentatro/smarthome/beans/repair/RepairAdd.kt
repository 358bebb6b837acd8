/*
 * Holds one repair order as submitted: phone, optional description, pictures, home and user IDs,
 * and submission time.
 */
package com.rentatro.smarthome.beans.repair

data class RepairAdd(
    val _id: String,
    val phone: String,
    val desc: String? = null,
    val pics: String, // 工单图片
    val homeId: String, // 住宅ID
    val userId: String, // 用户ID
    val createdAt: String // 提交时间
)
