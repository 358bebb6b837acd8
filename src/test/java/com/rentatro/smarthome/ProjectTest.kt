/*
 * Checks the project screens: the project card on Main3Activity, the phase tree on
 * ProjectDetailActivity and the job comment list. Each test clicks through these screens and then
 * reads the project held in cloud.state. openProject stores the project id proj-001 before start.
 * openDetail waits for the detail screen's second load to end before any test touches the tree.
 * Tests that rate or comment set curProjectPhaseStatus to "3" before opening a screen. rowWith and
 * textOf walk view trees to find list rows and read their text.
 */
package com.rentatro.smarthome

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.o
import cloud.objs
import cloud.str
import com.rentatro.smarthome.project.JobCommentActivity
import com.rentatro.smarthome.project.ProjectDetailActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ProjectTest : AppTest() {

    /**
     * The project object of the first place that has one. Tests read and change it directly, while
     * job takes the lock.
     */
    private val project get() = cloud.state.places.mapNotNull { it.o("project") }.first()
    private fun job(id: String) = synchronized(cloud.state) {
        // Searches every phase's resourceGroupList for the projectJobId; first throws if there is
        // no such job.
        project.arr("projectPhaseList").objs().flatMap { it.arr("resourceGroupList").objs() }.first { it.str("projectJobId") == id }
    }

    private fun openProject(): Main3Activity {
        signedIn()
        // The project id is stored before start, so it is already in place when the app launches.
        SPUtils.put(app, "projectId", "proj-001")
        start()
        val main = next(Main3Activity::class.java)
        // 吊顶龙骨 appears once the project page has loaded its data.
        idleUntil(what = "the project page") { "吊顶龙骨" in texts(main) }
        return main
    }

    private fun openDetail(main: Activity): ProjectDetailActivity {
        main.findViewById<View>(R.id.btProjectDetail).performClick()
        val detail = next(ProjectDetailActivity::class.java)
        // the screen shows the phases, then refreshes them quietly with a second request, which resets the tree
        idleUntil(what = "the phases and their refresh") {
            // The refresh counts as finished when no child of the view model's scope Job is still
            // active, so the tree will not be reset while the test uses it.
            texts(detail).any { it.contains("设计交底") } && detail.projectDetailViewModel.viewModelScope.coroutineContext[Job]!!.children.none { it.isActive }
        }
        return detail
    }

    /** The row of a list that shows [text]. */
    private fun Activity.rowWith(text: String): View {
        // Only visible views are searched, and a TextView must match the text exactly.
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val hit = find(window.decorView) ?: throw AssertionError("no \"$text\" in ${texts(this)}")
        // Climbs from the match to the ancestor that is a direct child of a RecyclerView, which is
        // the row; first throws if the match is not inside a list.
        return generateSequence(hit) { it.parent as? View }.first { it.parent is RecyclerView }
    }

    /**
     * Joins the text of every TextView under v with spaces, depth first; any other view adds an
     * empty string.
     */
    private fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * btMark opens the rating form, and the RatingBar exists only after that, so the bar is
     * awaited before its stars are set.
     */
    private fun rate(screen: Activity, stars: Float) {
        screen.findViewById<View>(R.id.btMark).performClick()
        idleUntil(what = "the rating form") { screen.findViewById<RatingBar>(R.id.ratingBar) != null }
        screen.findViewById<RatingBar>(R.id.ratingBar).rating = stars
    }

    /**
     * btEditOrPutWayComment shows the comment form, and the form's title field is awaited.
     */
    private fun openCommentForm(screen: Activity) {
        screen.findViewById<View>(R.id.btEditOrPutWayComment).performClick()
        idleUntil(what = "the comment form") { screen.findViewById<View>(R.id.etCommentTitle) != null }
    }

    @Test
    fun projectPageShowsTheCurrentPhaseAndItsFirstJob() {
        val shown = texts(openProject())
        // containsAll needs exact matches, while the second check only needs substrings; the shown
        // list is printed if either fails.
        assertTrue(shown.toString(), shown.containsAll(listOf("阳光家园二期 5-1201 装修", "3", "客厅、餐厅吊顶龙骨安装", "2024-04-25 15:20", "1")))
        assertTrue(shown.toString(), shown.any { it.contains("木工") } && shown.any { it.contains("孙师傅") } && shown.any { it.contains("HT-2024-0518") })
    }

    @Test
    fun likeAJob() {
        openProject().findViewById<View>(R.id.job_like).performClick()
        // The like is done once job-4 has isLike true in cloud.state.
        idleUntil(what = "the like") { job("job-4").get("isLike").asBoolean }
    }

    @Test
    fun likeAJobOnTheDetailScreenAfterCommentingTheProject() {
        // The status is set before the screens open, which lets this test rate and comment.
        project.addProperty("curProjectPhaseStatus", "3")
        val detail = openDetail(openProject())
        rate(detail, 5f)
        openCommentForm(detail)
        detail.findViewById<TextView>(R.id.etCommentTitle).text = "满意"
        detail.findViewById<TextView>(R.id.etCommentContent).text = "木工做得很细致"
        detail.findViewById<View>(R.id.btSubmit).performClick()
        // The title field disappearing means the form has been submitted and the comment is shown.
        idleUntil(what = "the comment shown") { detail.findViewById<View>(R.id.etCommentTitle) == null }
        // the shown comment folds back to the current job
        detail.findViewById<View>(R.id.btEditOrPutWayComment).performClick()
        // Pressing the same button again shows the current job, and its like button then appears.
        idleUntil(what = "the job") { detail.findViewById<View>(R.id.job_like) != null }
        detail.findViewById<View>(R.id.job_like).performClick()
        idleUntil(what = "the like") { job("job-4").get("isLike").asBoolean }
    }

    @Test
    fun commentOnAJobAndSeeItListed() {
        openProject().findViewById<View>(R.id.job_comment).performClick()
        val comments = next(JobCommentActivity::class.java)
        idleUntil(what = "the comment list") { "吊顶高度请再确认一下" in texts(comments) }
        comments.findViewById<TextView>(R.id.etMsg).text = "好的，辛苦了"
        comments.findViewById<View>(R.id.btSend).performClick()
        val list = comments.findViewById<RecyclerView>(R.id.rvCommentList)
        // textOf is used because a row's text sits in nested views.
        idleUntil(what = "the new comment listed") { (0 until list.childCount).any { "好的，辛苦了" in textOf(list.getChildAt(it)) } }
        // job-4 ends with two comments: the one listed at the start and the new one.
        assertEquals(2, job("job-4").arr("commentList").size())
    }

    @Test
    fun detailShowsThePhaseTreeWithLikesCommentsAndTheCurrentPhase() {
        val detail = openDetail(openProject())
        // the current phase starts expanded, the others collapsed
        assertTrue(texts(detail).toString(), "吊顶龙骨" in texts(detail) && "强弱电布线" !in texts(detail))
        // A phase header's text holds more than the phase name, so the full text is looked up
        // first and then passed to rowWith.
        detail.rowWith(texts(detail).first { it.contains("水电改造") }).performClick()
        idleUntil(what = "the expanded phase") { "强弱电布线" in texts(detail) }
        detail.rowWith("强弱电布线").findViewById<View>(R.id.like_btn).performClick()
        idleUntil(what = "the like") { job("job-2").get("isLike").asBoolean }
        // scrolled into the job of a phase: its header is shown, and the button back to the top
        val list = detail.findViewById<RecyclerView>(R.id.projectList)
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(2, -10)
        // Both the pinned current-phase header and the go_top button must be shown.
        idleUntil(what = "the current-phase header") { detail.findViewById<View>(R.id.llCurrentPhase).isShown && detail.findViewById<View>(R.id.go_top).isShown }
        assertTrue(detail.findViewById<TextView>(R.id.tvCurrentProjectPhaseName).text.contains("水电改造"))
        detail.findViewById<View>(R.id.go_top).performClick()
        // go_top scrolls back to the top, and both views must hide again.
        idleUntil(what = "back at the top") { !detail.findViewById<View>(R.id.go_top).isShown && !detail.findViewById<View>(R.id.llCurrentPhase).isShown }
        detail.rowWith(texts(detail).first { it.contains("水电改造") }).performClick()
        // Clicking the header again collapses the phase, so its job leaves the screen.
        idleUntil(what = "the collapsed phase") { "强弱电布线" !in texts(detail) }
        detail.rowWith("吊顶龙骨").findViewById<View>(R.id.comment_btn).performClick()
        val comments = next(JobCommentActivity::class.java)
        idleUntil(what = "the comments") { "吊顶高度请再确认一下" in texts(comments) }
    }

    @Test
    fun rateTheProject() {
        project.addProperty("curProjectPhaseStatus", "3")
        val main = openProject()
        rate(main, 4f)
        main.findViewById<View>(R.id.btSubmit).performClick()
        // The rating is read under the lock on cloud.state.
        idleUntil(what = "the rating") { synchronized(cloud.state) { project.get("rating").asInt == 4 } }
    }

    @Test
    fun rateWithATitledCommentCutToItsLimit() {
        project.addProperty("curProjectPhaseStatus", "3")
        val main = openProject()
        rate(main, 5f)
        openCommentForm(main)
        // 40 characters or 20 Chinese ones at most
        main.findViewById<TextView>(R.id.etCommentTitle).text = "工期准时质量很好师傅们认真负责非常满意推荐给朋友们"
        // The title has 25 Chinese characters and the limit is 20, so a toast must name the limit.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("最多输入20个汉字或40个字符"))
        main.findViewById<TextView>(R.id.etCommentContent).text = "木工做得很细致"
        main.findViewById<View>(R.id.btSubmit).performClick()
        idleUntil(what = "the comment") { synchronized(cloud.state) { project.str("comment") == "木工做得很细致" } }
        // Only the first 20 of the 25 characters are saved, so the text ends at 推.
        assertEquals("工期准时质量很好师傅们认真负责非常满意推", project.str("title"))
        assertEquals(5, project.get("rating").asInt)
    }

    @Test
    fun rateFromTheDetailScreen() {
        project.addProperty("curProjectPhaseStatus", "3")
        val detail = openDetail(openProject())
        rate(detail, 3f)
        detail.findViewById<View>(R.id.btSubmit).performClick()
        // A 3-star rating given from the detail screen must reach cloud.state in the same way as
        // one given from the main screen.
        idleUntil(what = "the rating") { synchronized(cloud.state) { project.get("rating").asInt == 3 } }
    }
}
