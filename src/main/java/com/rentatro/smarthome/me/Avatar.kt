/*
 * Holds a response status string plus avatar data that may be null.
 */
package com.rentatro.smarthome.me

data class Avatar(val status : String, val data: AvatarData?)
