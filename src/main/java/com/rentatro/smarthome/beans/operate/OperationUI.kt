/*
 * Describes one recorded operation, with every field nullable.
 */
package com.rentatro.smarthome.beans.operate

data class OperationUI(
    val _id: String?=null,
    val title: String?=null,
    val operateUser: String?=null,
    val userId: String?=null,
    val createTime: String?=null,
    val operateSate: Boolean?=true,
    val operationDetails: List<OperateUIDetail>?= mutableListOf()
) {
}
