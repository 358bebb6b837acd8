/*
 * Expandable tree node for a project phase; its children are the jobNode list itself, so editing
 * that list changes the tree.
 */
package com.rentatro.smarthome.beans.project

import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.rentatro.smarthome.beans.home.ProjectPhase

class PhaseNode(
    val jobNode: MutableList<BaseNode>,
    val projectPhase: ProjectPhase,
    var isShowLine: Boolean = true
) : BaseExpandNode() {
    override val childNode: MutableList<BaseNode>
        get() = jobNode
}
