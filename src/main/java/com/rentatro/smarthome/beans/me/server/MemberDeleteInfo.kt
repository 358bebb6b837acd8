/*
 * Identifies a member by user id or wechat id; either may stay null.
 */
package com.rentatro.smarthome.beans.me.server

data class MemberDeleteInfo(
    var userId: String? = null, var wechatId: String? = null
)
