package com.rentatro.smarthome.beans.project

// 定义用于提交评论的类
data class JobCommentInfo(
    val projectJobId: String,
    val operTime: String,
    val comment: String
)
