/*
 * Groups a user's profile, email list and username, and the profile and emails stay reassignable.
 */
package com.rentatro.smarthome.beans.operate

import com.rentatro.smarthome.beans.home.MemberEmail

data class OperationUser(
    var profile: OperationProfile? = null,
    var emails: List<MemberEmail>? = null,
    val username: String? = null
) {
}
