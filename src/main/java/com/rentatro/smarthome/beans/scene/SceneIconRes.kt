/*
 * Wraps a read-only list of SceneIcon2 entries as the payload for SceneIconResponse.
 */
package com.rentatro.smarthome.beans.scene

data class SceneIconRes(val res: List<SceneIcon2>)
