/*
 * Profile names and avatar URL, all optional; only avatarUrl is mutable.
 */
package com.rentatro.smarthome.beans.home

data class Profile(
    val nickname: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    var avatarUrl: String? = null
)
