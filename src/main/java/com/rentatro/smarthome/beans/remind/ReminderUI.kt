/*
 * Groups Remind records under a type with a separately mutable Int number; Serializable.
 */
package com.rentatro.smarthome.beans.remind

import java.io.Serializable

data class ReminderUI(val type: String, var number: Int, val datas: List<Remind>) : Serializable
