/*
 * Holds nullable profile fields for a user, and only the nicknames map can be reassigned.
 */
package com.rentatro.smarthome.beans.operate

data class OperationProfile(
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val gender: String? = null,
    val language: String? = null,
    var nicknames: Map<String, String>? = null
) {
}
