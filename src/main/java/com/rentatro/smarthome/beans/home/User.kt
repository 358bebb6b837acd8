/*
 * Holds a user's account data and builds a display name from whichever name source is set.
 */
package com.rentatro.smarthome.beans.home

data class User(
    val _id: String,
    val createAt: String,
    val username: String? = null,
    val emails: List<MemberEmail>? = ArrayList(),
    val profile: Profile? = null,
    val phone: String? = null,
    var isWechat: Boolean? = null
) {

    /**
     * It is declared outside the constructor, so it is left out of the data class's equals,
     * hashCode, copy and toString, and it must be set after creation.
     */
    var profileName: String? = null

    // Falls back from profile name to nickname, full name, first e-mail and finally an id prefix
    val displayName: String
        get() {
            var name: String? = profileName
            if (name == null) {
                profile?.let {
                    // nickname comes first, and a full name needs both parts: "Ann" and "Lee" give
                    // "Ann Lee", while a missing lastname gives null and moves on to the e-mail.
                    name = when {
                        it.nickname != null -> it.nickname
                        it.firstname != null && it.lastname != null -> "${it.firstname} ${it.lastname}"
                        else -> null
                    }
                }
                if (name == null && emails != null && emails.size > 0) {
                    emails[0]?.let {
                        name = it.address
                    }
                }
            }
            if (name == null) {
                // The last resort is the first six characters of _id; an _id shorter than six
                // characters throws here.
                name = _id.substring(0, 6)
            }
            return name!!
        }

}
