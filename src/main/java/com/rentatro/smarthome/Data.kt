/*
 * Row model for DataAdapter; a non-null index marks a header row.
 */
package com.rentatro.smarthome

data class Data(var index: String? = null, var name: String?=null, val age: String? =null)
