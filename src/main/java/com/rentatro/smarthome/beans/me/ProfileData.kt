/*
 * Holds a user's profile and a per-user nickname map; getDisplayName reads that map and
 * match2Server writes it.
 */
package com.rentatro.smarthome.beans.me

data class ProfileData(
    val firstname: String? = null,
    val lastname: String? = null,
    var nickname: String? = null,
    var nicknames: MutableMap<String, String>? = mutableMapOf<String, String>(),//昵称映射,key用户ID,value昵称
    var avatarUrl: String,
    var gender: String? = null,
    var language: String? = null
) {
    /**
     * Returns nickname when the two IDs match, else nicknames[id] or null; e.g. id "b", userId
     * "a", map {b=Bob} gives "Bob".
     */
    fun getDisplayName(id: String, userId: String): String? {
        return run {
            if (userId.equals(id)) {
                nickname
            } else {
                if (nicknames != null && nicknames!!.containsKey(id)) {
                    nicknames!![id]
                } else {
                    null
                }
            }
        }
    }

    /**
     * Creates an empty ordered map if nicknames is null, then maps id to name, overwriting any
     * earlier entry.
     */
    fun match2Server(id: String, name: String) {
        nicknames?.let {

        } ?: run {
            nicknames = linkedMapOf<String, String>()
        }
        nicknames!!.let {
            if (it.containsKey(id)) {
                it[id] = name
            } else {
                it.put(id, name)
            }
        }
    }
}
