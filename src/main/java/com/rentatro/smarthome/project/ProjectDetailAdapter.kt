/*
 * Tree adapter that picks a provider by node class: phase nodes render full-span through
 * PhaseNodeProvider, and job nodes render through JobProvider.
 */
package com.rentatro.smarthome.project

import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.beans.project.PhaseNode

class ProjectDetailAdapter : BaseNodeAdapter() {
    companion object {
        const val TYPE_PHASE = 0
        const val TYPE_JOB = 1
    }

    init {
        addFullSpanNodeProvider(PhaseNodeProvider())
        addNodeProvider(JobProvider())
    }

    /**
     * Any node that is neither type gets -1, and no provider is registered for that value.
     */
    override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val node = data[position]
        return if (node is PhaseNode) {
            TYPE_PHASE
        } else if (node is JobNode) {
            TYPE_JOB
        } else -1
    }
}
