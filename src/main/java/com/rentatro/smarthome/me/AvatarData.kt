/*
 * Pairs an avatar's _id with its url, as carried inside Avatar.
 */
package com.rentatro.smarthome.me

data class AvatarData(val _id : String, val url : String)
