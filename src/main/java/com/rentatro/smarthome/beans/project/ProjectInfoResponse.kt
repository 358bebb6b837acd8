/*
 * Server reply with a success flag, an optional Project and an optional error message.
 */
package com.rentatro.smarthome.beans.project

import com.rentatro.smarthome.beans.home.Project

data class ProjectInfoResponse(val success: Boolean, val data: Project? = null, val errorMessage: String? = null)
