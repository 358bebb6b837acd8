/*
 * Display-ready operation detail, where state defaults to true and the other fields default to
 * null.
 */
package com.rentatro.smarthome.beans.operate

data class OperateUIDetail(
    val title: String? = null,
    val cmdTime: String? = null,
    val roomName: String? = null,
    val cmdDesc: String? = null,
    val state: Boolean? = true,
)
