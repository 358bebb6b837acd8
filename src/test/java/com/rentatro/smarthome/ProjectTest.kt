package com.rentatro.smarthome

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.o
import cloud.objs
import cloud.str
import com.rentatro.smarthome.project.JobCommentActivity
import com.rentatro.smarthome.project.ProjectDetailActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProjectTest : AppTest() {

    private val project get() = cloud.state.places.mapNotNull { it.o("project") }.first()
    private fun job(id: String) = project.arr("projectPhaseList").objs().flatMap { it.arr("resourceGroupList").objs() }.first { it.str("projectJobId") == id }

    private fun openProject(): Main3Activity {
        signedIn()
        SPUtils.put(app, "projectId", "proj-001")
        start()
        val main = next(Main3Activity::class.java)
        idleUntil(what = "the project page") { "吊顶龙骨" in texts(main) }
        return main
    }

    private fun RecyclerView.laidOut(): RecyclerView {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 6000)
        return this
    }

    @Test
    fun projectPageShowsTheCurrentPhaseAndItsFirstJob() {
        val main = openProject()
        val shown = texts(main)
        assertTrue(shown.toString(), shown.containsAll(listOf("阳光家园二期 5-1201 装修", "3", "客厅、餐厅吊顶龙骨安装", "2024-04-25 15:20", "1")))
        assertTrue(shown.toString(), shown.any { it.contains("木工") } && shown.any { it.contains("孙师傅") } && shown.any { it.contains("HT-2024-0518") })
    }

    @Test
    fun likeAJob() {
        val main = openProject()
        main.findViewById<View>(R.id.job_like).performClick()
        idleUntil(what = "the like") { job("job-4").get("isLike").asBoolean }
    }

    @Test
    fun commentOnAJobAndSeeItListed() {
        val main = openProject()
        main.findViewById<View>(R.id.job_comment).performClick()
        val comments = next(JobCommentActivity::class.java)
        idleUntil(what = "the comment list") { "吊顶高度请再确认一下" in texts(comments) }
        comments.findViewById<TextView>(R.id.etMsg).text = "好的，辛苦了"
        comments.findViewById<View>(R.id.btSend).performClick()
        idleUntil(what = "the new comment listed") { "好的，辛苦了" in texts(comments) }
        assertEquals(2, job("job-4").arr("commentList").size())
    }

    @Test
    fun detailShowsThePhaseTree() {
        val main = openProject()
        main.findViewById<View>(R.id.btProjectDetail).performClick()
        val detail = next(ProjectDetailActivity::class.java)
        val list = detail.findViewById<RecyclerView>(R.id.projectList)
        idleUntil(what = "the phases") { (list.adapter?.itemCount ?: 0) > 0 }
        list.laidOut()
        val shown = texts(detail)
        assertTrue(shown.toString(), shown.any { it.contains("设计交底") } && shown.any { it.contains("油漆") } && "吊顶龙骨" in shown)
    }

    @Test
    fun rateTheProject() {
        project.addProperty("curProjectPhaseStatus", "3")
        val main = openProject()
        main.findViewById<View>(R.id.btMark).performClick()
        idleUntil { main.findViewById<RatingBar>(R.id.ratingBar) != null }
        main.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        main.findViewById<View>(R.id.btSubmit).performClick()
        idleUntil(what = "the rating") { project.get("rating").asInt == 4 }
    }

    @Test
    fun rateFromTheDetailScreen() {
        project.addProperty("curProjectPhaseStatus", "3")
        val main = openProject()
        main.findViewById<View>(R.id.btProjectDetail).performClick()
        val detail = next(ProjectDetailActivity::class.java)
        detail.findViewById<View>(R.id.btMark).performClick()
        idleUntil { detail.findViewById<RatingBar>(R.id.ratingBar) != null }
        detail.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        detail.findViewById<View>(R.id.btSubmit).performClick()
        idleUntil(what = "the rating") { project.get("rating").asInt == 5 }
    }
}
