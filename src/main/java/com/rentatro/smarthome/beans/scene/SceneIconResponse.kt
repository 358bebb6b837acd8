/*
 * Top of a nested response, SceneIconResponse → SceneIconRes → list of SceneIcon2, with a status
 * string beside it.
 */
package com.rentatro.smarthome.beans.scene

data class SceneIconResponse(val status: String, val data: SceneIconRes)
