/*
 * Keeps the current home's owner, member list and the signed-in user's profile. Call loadData
 * first to store the owner and members, then initMemberProfile to fill each member's display name.
 */
package com.rentatro.smarthome.manager

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.me.UserData
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.util.SPUtils

class MeManager {
    var userData: UserData? = null
    var owner: User? = null
    var members: MutableList<User>? = mutableListOf()
    var mProfile: ProfileData? = null
    companion object{
        const val UPDATE_HOME_USER_NICKNAME = "update_home_user_nickname"
    }

    /**
     * Stores the caller's list itself, not a copy, and inserts the owner at index 0 unless a
     * member has the same _id. With null members the owner is not added.
     */
    fun loadData(owner: User? = null, members: MutableList<User>? = null) {
        this.owner = owner
        this.members = members
        owner?.let {
            if (members?.firstOrNull { it._id == owner._id } == null) {
                members?.add(0, owner)
            }
        }
    }

    fun initMemberProfile(profile: ProfileData? = null) {
        // Falls back to an empty user id when none is saved.
        val userId = SPUtils.get(MyApplication.application, "userId", "") as String
        mProfile = profile

        members?.forEach {
            // Only the signed-in user's entry takes the profile avatar, but every member gets a
            // profileName.
            if (it._id == userId) it.profile?.avatarUrl = mProfile?.avatarUrl
            it.profileName = mProfile?.getDisplayName(it._id,  userId)
        }
    }

    fun checkOwner(userId: String) = owner?._id == userId



    fun clear() {
        userData = null
        // Because loadData keeps the caller's list, this also empties that list for its other
        // holders.
        members?.clear()
        owner = null
        mProfile = null
    }
}
