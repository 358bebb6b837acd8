/*
 * Holds a task submitter's name, an Int icon and a date string.
 */
package com.rentatro.smarthome.beans.project

data class TaskSubmitter(val name: String, val icon: Int, val date: String)
