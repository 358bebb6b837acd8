package com.rentatro.smarthome.beans.project

// 定义用于提交任务点赞信息的类
data class JobLikeInfo(
    val projectJobId: String,
    val operTime: String,
    val isLike: Boolean
)
