/*
 * Shows a project's phases and jobs in a scrolling list. The list is filled from project info
 * cached in MyApplication.projectManager and refreshed through the host activity's view model. The
 * fragment must be hosted by ProjectDetailActivity, which is also cast to BaseActivity for the
 * loading dialog. Once the view exists, the adapter is attached, data is loaded and then scroll
 * handling is wired. While scrolling, a header above the list shows the phase of the first visible
 * job, and EventBus messages tagged "project_info_update" redraw a single row.
 */
package com.rentatro.smarthome.project

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.entity.node.BaseNode
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.beans.project.PhaseNode

import kotlinx.android.synthetic.main.fragment_project_detail.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProjectDetailFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = ProjectDetailFragment()
    }

    private lateinit var mView: View
    private lateinit var adapter: ProjectDetailAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_project_detail, container, false)
        return mView

    }

    /**
     * initAdapter must run before getData, because getData calls setList on the lateinit adapter.
     * requireView succeeds here since onCreateView has already returned the inflated view.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initAdapter()
        getData()
        initRecycler()
    }

    /**
     * Paired with the unregister in onDestroy, so events reach this fragment from attach until
     * destroy, across any view recreation in between.
     */
    override fun onAttach(context: Context) {
        EventBus.getDefault().register(this)
        super.onAttach(context)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun initRecycler() {
        requireView().projectList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // This cast relies on the LinearLayoutManager installed in initAdapter.
                val layoutManager = requireView().projectList.layoutManager as LinearLayoutManager
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                val itemTypeFirst = adapter.getItemViewType(firstVisibleItem)
                val itemTypeLast = adapter.getItemViewType(lastVisibleItem)

                val firstNode = adapter.data[firstVisibleItem] as BaseNode
                // View type 0 is read as a PhaseNode row and any other type as a JobNode.
                var phaseCode = if (itemTypeLast == 0) {
                    val phaseNode = adapter.data[lastVisibleItem] as PhaseNode
                    phaseNode.projectPhase.phaseCode
                } else {
                    val jobNode = adapter.data[lastVisibleItem] as JobNode
                    jobNode.phaseCode
                }

                // The back-to-top button is hidden only while position 0 is the first visible row.
                if (firstVisibleItem == 0) {
                    requireView().go_top.visibility = View.GONE
                } else {
                    requireView().go_top.visibility = View.VISIBLE
                }

                // At the top with no vertical movement the header is hidden. If a job row (type 1)
                // is first, the header shows that job's phase, with a null code passed as an empty
                // string. Any other first row hides the header.
                if (dy == 0 && firstVisibleItem == 0) {
                    requireView().llCurrentPhase.visibility = View.GONE
                } else if (itemTypeFirst == 1) {
                    val jobNode = firstNode as JobNode
                    setCurrentPhaseView(jobNode.phaseCode ?: "")
                } else {
                    requireView().llCurrentPhase.visibility = View.GONE
                }

            }
        })

        requireView().go_top.setOnClickListener {
            requireView().projectList.scrollToPosition(0)
        }
    }

    /**
     * Finds the phase by code in the cached project info. If no phase matches, the header is left
     * as it was.
     */
    private fun setCurrentPhaseView(code: String) {
        val phase = MyApplication.projectManager.projectInfo?.projectPhaseList?.firstOrNull { it.phaseCode == code }
        phase?.let {
            requireView().llCurrentPhase.visibility = View.VISIBLE
            // Converting through toInt drops leading zeros, so "03" is shown as "3".
            requireView().tvCurrentProjectPhaseCode.text = phase.phaseCode?.toInt().toString()
            requireView().tvCurrentProjectPhaseName.text =
                getString(R.string.phase_name_status, phase.phaseName, phase.projectPhaseStatusTextValue)
            requireView().tvCurrentProjectPhaseDate.visibility = View.GONE
            // Status "2" shows only the start date. Status "3" shows start and end dates when both
            // are present. Every other status hides the whole header.
            if (phase.projectPhaseStatus == "2") {
                phase.startTimeDate?.let {
                    requireView().tvCurrentProjectPhaseDate.text =
                        getString(R.string.phase_start_date, it)
                    requireView().tvCurrentProjectPhaseDate.visibility = View.VISIBLE
                }
            } else if (phase.projectPhaseStatus == "3") {
                val startDate = phase.startTimeDate
                val endDate = phase.endTimeDate
                if (startDate != null && endDate != null) {
                    requireView().tvCurrentProjectPhaseDate.text =
                        getString(R.string.phase_start_end_date, startDate, endDate)
                    requireView().tvCurrentProjectPhaseDate.visibility = View.VISIBLE
                } else {
                    requireView().tvCurrentProjectPhaseDate.visibility = View.GONE
                }
            } else {
                requireView().llCurrentPhase.visibility = View.GONE
            }
        }
    }

    /**
     * Uses a cached-then-refresh flow. Cached info fills the list at once; otherwise a loading
     * dialog is shown while the info is fetched. A second, silent request then always runs, so two
     * requests are made when nothing was cached.
     */
    private fun getData() {
        val ssjUrl = MyApplication.homeManager.homeData?.ssjUrl
        val url = "$ssjUrl/project/info"
        val contractNo = MyApplication.homeManager.homeData?.project?.contractNo ?: ""
        val projectId = MyApplication.homeManager.homeData?.project?.id ?: ""

        // 已有项目信息，直接显示
        if (MyApplication.projectManager.projectInfo != null) {
            adapter.setList(MyApplication.projectManager.phaseList)
        } else {
            // 没有项目信息，显示加载框并请求
            (requireActivity() as BaseActivity).showLoading()

            (requireActivity() as ProjectDetailActivity).projectDetailViewModel.getProjectInfo(
                url,
                contractNo,
                projectId,
                {
                    // Responses can arrive after the fragment is detached. Checking isAdded keeps
                    // requireActivity and requireContext from being called when there is no host.
                    if (isAdded) {
                        (requireActivity() as BaseActivity).dismissLoading()
                        adapter.setList(MyApplication.projectManager.phaseList)
                    }
                },
                {
                    if (isAdded) {
                        (requireActivity() as BaseActivity).dismissLoading()
                        Toast.makeText(requireContext(), it.errmsg, Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }

        // 再次请求项目信息，不显示加载框，失败时不提示
        (requireActivity() as ProjectDetailActivity).projectDetailViewModel.getProjectInfo(
            url,
            contractNo,
            projectId,
            {
                // The silent refresh updates the list on success and ignores failures, leaving
                // whatever is already shown.
                if (isAdded) {
                    adapter.setList(MyApplication.projectManager.phaseList)
                }
            },{
            }
        )
    }

    private fun initAdapter() {
        requireView().projectList.layoutManager = LinearLayoutManager(requireContext())
        adapter = ProjectDetailAdapter()
        requireView().projectList.adapter = adapter
    }

    /**
     * Runs on the main thread because it touches the adapter. The message value is taken as a row
     * index, and -1 means no row to redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        when (messageWrap.message) {
            "project_info_update" -> {
                val index = messageWrap.value as Int
                if (index != -1) {
                    adapter.notifyItemChanged(index)
                }
            }
        }
    }
}
