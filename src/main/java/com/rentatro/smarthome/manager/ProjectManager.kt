/*
 * Turns a loaded Project into an expandable tree of phase nodes, each holding job nodes with image
 * data. initData clears the old state, stores the project, then builds one PhaseNode per phase
 * from its resource groups through getProjectJobNode. projectInfo and phaseList are set together
 * here and emptied together by clear.
 */
package com.rentatro.smarthome.manager

import com.chad.library.adapter.base.entity.node.BaseNode
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.home.Project
import com.rentatro.smarthome.beans.home.ProjectJob
import com.rentatro.smarthome.beans.project.JobImg
import com.rentatro.smarthome.beans.project.JobNode
import com.rentatro.smarthome.beans.project.PhaseNode

class ProjectManager {
    var projectInfo: Project? = null//项目信息
    var phaseList: MutableList<BaseNode> = mutableListOf()//阶段列表

    companion object {
        const val PROJECT_INFO_UPDATE = "project_info_update"//项目信息更新通知
    }


    fun initData(data: Project?) {
        clear()
        this.projectInfo = data
        projectInfo?.projectPhaseList?.forEachIndexed { index, it ->
            val list: MutableList<BaseNode> = mutableListOf()
            it.resourceGroupList?.forEach { job ->
                getProjectJobNode(it.phaseCode, job)?.let {
                    list.add(it)
                }
            }
            // The third argument is true for every phase except the last; with 3 phases, indices 0
            // and 1 pass true and index 2 passes false.
            val node = PhaseNode(list, it, index != (projectInfo?.projectPhaseList?.size ?: 0) - 1)
            // Only the phase whose code matches the home data's current phase code starts
            // expanded.
            node.isExpanded = it.phaseCode==MyApplication.homeManager.homeData?.project?.curPhaseCode

            phaseList.add(
                node
            )

        }
    }

    fun getProjectJobNode(phaseCode: String?, job: ProjectJob?): JobNode? {
        if (job != null) {
            // Every url becomes a LocalMedia here, while jobImgs gets at most six entries.
            val list: MutableList<LocalMedia> = mutableListOf()//用于预览
            val jobImgs: MutableList<JobImg> = mutableListOf()//用于填充
            job.urlList?.forEachIndexed { index, it ->
                val url = MyApplication.homeManager.getProjectImageUrl(
                    MyApplication.homeManager.homeData?.ssjIconUrl ?: "",
                    "/image?fileUploadPath=", it
                )
                val media: LocalMedia = LocalMedia()
                media.position = index
                media.path = url
                list.add(media)
                if (index < 6) {
                    var more = false
                    var moreCount: String? = null
                    // With 9 urls, index 5 gets more = true and "+3"; with exactly 6 urls, it gets
                    // no badge.
                    if (index == 5) {
                        if ((job.urlList?.size ?: 0) - 6 > 0) {
                            more = true
                            moreCount = "+" + ((job.urlList?.size ?: 0) - 6)
                        }

                    }
                    jobImgs.add(JobImg(url,  more, moreCount))
                }

            }
            return JobNode(phaseCode, job, list, jobImgs)
        }
        // A null job yields no node, so initData adds nothing for it.
        return null
    }

    fun clear() {
        this.projectInfo = null
        phaseList.clear()
    }
}
