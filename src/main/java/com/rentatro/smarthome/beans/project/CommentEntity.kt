/*
 * Pairs a JobComment with an itemType so a multi-item list adapter can pick its row layout.
 */
package com.rentatro.smarthome.beans.project

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.rentatro.smarthome.beans.home.JobComment

data class CommentEntity(override val itemType: Int, val comment: JobComment) : MultiItemEntity
