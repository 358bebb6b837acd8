/*
 * Combines a status string with a SceneIconRes payload holding the icon list.
 */
package com.rentatro.smarthome.beans.mode

data class SceneIconResponse(
    val status:String,
    val data:SceneIconRes
)
