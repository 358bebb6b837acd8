/*
 * Wraps a read-only list of OperateRecord entries, named ops, as one value.
 */
package com.rentatro.smarthome.beans.home

data class OperateRecordInfo(
    val ops: List<OperateRecord>
)
