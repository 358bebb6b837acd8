/*
 * Binds one project-phase row in the node tree: a number badge, the name with its status text, an
 * optional date line and connector lines. Status "1" gets a grey, not-started look; every other
 * status gets the blue style, and statuses "2" and "3" add a start date or a start-to-end range
 * when those dates exist. Each bind first hides the date and both lines, because rows are
 * recycled, then shows only what this node needs. Clicking a row asks the owning adapter to expand
 * or collapse it.
 */
package com.rentatro.smarthome.project

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.project.PhaseNode

class PhaseNodeProvider : BaseNodeProvider() {
    /**
     * Must equal the value ProjectDetailAdapter.getItemType returns for PhaseNode, or phase rows
     * will not be routed here.
     */
    override val itemViewType: Int
        get() = ProjectDetailAdapter.TYPE_PHASE

    override val layoutId: Int
        get() = R.layout.item_project_phase

    override fun convert(helper: BaseViewHolder, item: BaseNode) {
        // Only PhaseNode items reach this provider, because getItemType maps just that class to
        // TYPE_PHASE.
        val node = item as PhaseNode

        val phaseCode = node.projectPhase.phaseCode
        // The code goes through toInt before display, so the badge shows a whole number, for
        // example 2 rather than a padded or decimal form.
        helper.setText(
            R.id.tv_project_phase_code,
            phaseCode?.toInt().toString()
        )
        helper.setText(
            R.id.tv_project_phase_name, context.getString(
                R.string.phase_name_status,
                node.projectPhase.phaseName,
                node.projectPhase.projectPhaseStatusTextValue
            )
        )
        // Reset every view that is shown conditionally, so a recycled holder does not keep the
        // date or a line from another phase.
        helper.setVisible(R.id.tv_project_phase_date, false)

        helper.getView<ImageView>(R.id.project_phase_line_unstart).visibility = View.GONE
        helper.getView<View>(R.id.project_phase_line_start).visibility = View.GONE

        if (node.projectPhase.projectPhaseStatus == "1") {
            helper.setBackgroundResource(R.id.tv_project_phase_code, R.drawable.circle_e0)
            helper.setTextColor(
                R.id.tv_project_phase_name,
                ContextCompat.getColor(context, R.color.gray_999999)
            )

            // Each line shows only when the node's isShowLine is set; otherwise both stay hidden
            // from the reset above.
            if (node.isShowLine) {
                helper.getView<ImageView>(R.id.project_phase_line_unstart).visibility =
                    View.VISIBLE
            }
        } else {
            helper.setBackgroundResource(R.id.tv_project_phase_code, R.drawable.circle_4aa5fb)
            helper.setTextColor(
                R.id.tv_project_phase_name, ContextCompat.getColor(context, R.color.black_444)
            )

            if (node.isShowLine) {
                helper.getView<View>(R.id.project_phase_line_start).visibility = View.VISIBLE
            }

            // An expanded phase with at least one job child hides the started line even when
            // isShowLine is true. A collapsed phase, or one with no jobs, keeps it.
            if (node.isExpanded) {
                if (node.jobNode.size > 0) {
                    helper.getView<View>(R.id.project_phase_line_start).visibility = View.GONE
                }
            }
            // Status "2" needs only a start date; if it is null, the date row stays hidden.
            if (node.projectPhase.projectPhaseStatus == "2") {//待确认
                val startTimeDate = node.projectPhase.startTimeDate
                if (startTimeDate != null) {
                    helper.setText(
                        R.id.tv_project_phase_date,
                        context.getString(R.string.phase_start_date, startTimeDate)
                    )
                    helper.setVisible(R.id.tv_project_phase_date, true)
                }
            } else if (node.projectPhase.projectPhaseStatus == "3") {//已完成
                val startTimeDate = node.projectPhase.startTimeDate
                val endTimeDate = node.projectPhase.endTimeDate
                // Status "3" shows the range only when both dates are present; if either is
                // missing, the row stays hidden.
                if (startTimeDate != null && endTimeDate != null) {
                    helper.setText(
                        R.id.tv_project_phase_date, context.getString(
                            R.string.phase_start_end_date,
                            startTimeDate,
                            endTimeDate
                        )
                    )
                    helper.setVisible(R.id.tv_project_phase_date, true)
                }
            }
        }
    }

    override fun onClick(
        helper: BaseViewHolder, view: View, data: BaseNode, position: Int
    ) {
        // The row's adapter position is passed, so its child job nodes are inserted or removed
        // beneath it.
        getAdapter()?.expandOrCollapse(position)
    }
}
