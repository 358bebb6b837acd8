/*
 * Wraps a read-only list of ModeIcon entries under a single res field.
 */
package com.rentatro.smarthome.beans.mode

data class SceneIconRes(
    val res:List<ModeIcon>
)
