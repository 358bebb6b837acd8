/*
 * Data for creating a scene: steps as ModeOptionInfo plus an optional ModeTimerInfo; iconUrl
 * defaults to scene_default.
 */
package com.rentatro.smarthome.beans.scene.server

data class SceneCreateInfo(
    var name: String? = null,
    var iconUrl: String? = "scene_default",
    var homeId: String? = "",
    var serial: String? = null,
    var shared: Boolean? = false,
    var ops: List<ModeOptionInfo>? = null,
    var timer: ModeTimerInfo? = null
)
