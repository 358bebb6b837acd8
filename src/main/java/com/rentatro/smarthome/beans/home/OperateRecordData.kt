/*
 * Holds an optional OperateRecordRes under res, which defaults to null when omitted.
 */
package com.rentatro.smarthome.beans.home

data class OperateRecordData(val res: OperateRecordRes? = null)
