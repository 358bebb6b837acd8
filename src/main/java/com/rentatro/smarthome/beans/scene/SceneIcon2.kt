/*
 * Three required read-only strings for one icon entry, with no defaults.
 */
package com.rentatro.smarthome.beans.scene

data class SceneIcon2(
    val icon_type: String,
    val icon_id: String,
    val updateAt: String
)
