/*
 * Holds a user's account fields and derives a display name from profile names, falling back to
 * username then email.
 */
package com.rentatro.smarthome.beans.me

data class UserData(
    val _id: String,
    var profile: ProfileData? = null,
    val email: String? = null,
    val username: String? = null,
    var phone: String? = null,
    val isWechat: Boolean? = true
) {

    fun getDisplayName(): String? {
        var tmpDisplayName: String? = null
        // The nickname wins; otherwise both name parts are needed, e.g. Ann and Lee give "Ann
        // Lee".
        profile?.takeIf { it.nickname != null || (it.firstname != null && it.lastname != null) }?.let {
            tmpDisplayName = when {
                it.nickname != null -> it.nickname
                else -> "${it.firstname} ${it.lastname}"
            }
        }

        if (tmpDisplayName == null) {
            tmpDisplayName = username ?: email
        }
        return tmpDisplayName
    }
}
