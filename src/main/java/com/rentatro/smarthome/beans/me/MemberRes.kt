/*
 * Lists the home's member users and its owner; both may be null.
 */
package com.rentatro.smarthome.beans.me

import com.rentatro.smarthome.beans.home.User

data class MemberRes(
    val members: MutableList<User>? = mutableListOf(),
    val owner: User? = null
)
