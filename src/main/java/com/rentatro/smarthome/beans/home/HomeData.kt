/*
 * Describes one home's payload: the home, its project, owner, members, floors, scenes and device
 * types, plus a list of homes.
 */
package com.rentatro.smarthome.beans.home

/**
 * Every parameter has a default, so it can be built with no arguments; only accepted, project and
 * members can be reassigned.
 */
data class HomeData(
    var accepted: Boolean = true,
    val ssjIconUrl: String? = null,
    val ssjUrl: String? = null,
    val home: Home? = null,
    var project: Project? = null,
    val homes: MutableList<HomeIndex> = ArrayList(),
    var members: MutableList<User>? = ArrayList(),
    val owner: User? = null,
    val floors: MutableList<Floor>? = ArrayList(),
    val sceneList: MutableList<Scene>? = ArrayList(),
    val deviceTypes: MutableList<DeviceType>? = ArrayList()
)
