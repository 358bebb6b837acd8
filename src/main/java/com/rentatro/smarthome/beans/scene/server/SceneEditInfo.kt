/*
 * Holds the same fields as SceneCreateInfo plus _id, but homeId defaults to null here instead of
 * an empty string.
 */
package com.rentatro.smarthome.beans.scene.server

data class SceneEditInfo(
    var _id: String? = null,
    var name: String? = null,
    var iconUrl: String? = "scene_default",
    var homeId: String? = null,
    var serial: String? = null,
    var shared: Boolean? = false,
    var ops: List<ModeOptionInfo>? = null,
    var timer: ModeTimerInfo? = null
)
