/*
 * Shows a project rating panel whose state comes from MyApplication.homeManager.homeData and from
 * a ProjectViewModel shared with the hosting screen. initViews picks one of three layouts: a
 * comment view when the project is accepted, an unrated view when its rating is 0, and a read-only
 * complete view otherwise. Star taps are stored in the view model. Submit then sends either a
 * rating alone or a rating with a comment, depending on whether a title and content are pending
 * there. Afterwards the panel redraws and relabels the host RateView button. The edit/put-away
 * button replaces this panel inside the host.
 */
package com.rentatro.smarthome.project

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

// The rating screens sit in ProjectFragment on the project page and in ProjectDetailActivity on the detail screen
internal val Fragment.projectViewModel get() = ViewModelProvider(parentFragment ?: requireActivity()).get(ProjectViewModel::class.java)
/**
 * The `?:` tries rateView first and looks for rateViewDetail only when that lookup returns null,
 * so the same fragment works on either host screen.
 */
internal val Fragment.hostRateView: RateView get() = requireActivity().findViewById(R.id.rateView) ?: requireActivity().findViewById(R.id.rateViewDetail)
/**
 * Falls back to casting the activity when the safe call yields null, as it does when the parent is
 * not a ProjectFragment; any other activity type makes the cast throw ClassCastException.
 */
internal fun Fragment.displayInHost(fragment: Fragment) = (parentFragment as? ProjectFragment)?.displayFragment(fragment) ?: (requireActivity() as ProjectDetailActivity).displayFragment(fragment)

class RateFragment : Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = RateFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rate, container, false)
    }

    // Views are looked up here, after onCreateView has produced them. initViews runs before the
    // listener is attached, so the first restore of the stars does not reach the listener.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        // The listener does not check fromUser, so ratings that later initViews calls set from
        // code also update tvRate, currentRate and the buttons.
        requireView().findViewById<RatingBar>(R.id.ratingBar)
            .setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
                requireView().findViewById<TextView>(R.id.tvRate).text = rating.toInt().toString()
                // Keeps the pick in the shared view model so submit and setUnRateView can read it
                // back; tvRate shows it truncated, e.g. 3.5 displays as "3".
                projectViewModel.currentRate.value = rating
                setEnableButton(true)
            }
        requireView().findViewById<Button>(R.id.btSubmit).setOnClickListener {
            submit()
        }
        requireView().findViewById<Button>(R.id.btEditOrPutWayComment).setOnClickListener {
            editOrPutAwayComment()
        }
    }

    val ratingStrs = mutableListOf("非常差", "差", "一般", "好", "非常好")

    // A title or content that is null or empty means a rating-only call, e.g. title "A" with
    // content "" still goes to submitRating. With no text and no rate, nothing is sent and no
    // loading is shown.
    private fun submit() {
        val commentTitle = projectViewModel.currentCommentTitle.value
        val commentContent = projectViewModel.currentCommentContent.value
        val rate = projectViewModel.currentRate.value
        if (commentTitle.isNullOrEmpty() || commentContent.isNullOrEmpty()) {
            if (rate != null) {
                //评分
                submitRating()
            }
        } else {
            //打分并评论
            submitComment()
        }
    }

    // Grade is the pending rate truncated to an Int, e.g. 4.0 becomes 4, or 0 when none is set.
    // The url is built from ssjUrl with a string template, so a null ssjUrl is written out as
    // "null".
    private fun submitRating() {
        (requireActivity() as BaseActivity).showLoading()
        val url = "${MyApplication.homeManager.homeData?.ssjUrl}/project/comment"
        val projectId = MyApplication.homeManager.homeData?.project?.id ?: ""
        val grade = projectViewModel.currentRate.value?.toInt() ?: 0
        val commentTitle = projectViewModel.currentCommentTitle.value ?: ""
        val commentContent = projectViewModel.currentCommentContent.value ?: ""
        projectViewModel.rating(url, projectId, grade, {
            // Callbacks may arrive after the fragment is detached; isAdded stops requireActivity
            // from throwing then. initViews redraws from homeData, so the layout changes only if
            // that data now holds the new rating.
            if (isAdded) {
                (requireActivity() as BaseActivity).dismissLoading()
                initViews()
                hostRateView.setRateButtonText(R.string.mark_later)
            }
        }, {
            if (isAdded) {
                (requireActivity() as BaseActivity).dismissLoading()
                (requireActivity() as BaseActivity).showNetworkActionError(it)
            }
        })
    }

    // Sends the pending title and content along with the grade, using the same endpoint and
    // truncation as submitRating.
    private fun submitComment() {
        (requireActivity() as BaseActivity).showLoading()
        val url = "${MyApplication.homeManager.homeData?.ssjUrl}/project/comment"
        val projectId = MyApplication.homeManager.homeData?.project?.id ?: ""
        val grade = projectViewModel.currentRate.value?.toInt() ?: 0
        val commentTitle = projectViewModel.currentCommentTitle.value ?: ""
        val commentContent = projectViewModel.currentCommentContent.value ?: ""
        projectViewModel.comment(url, projectId, grade, commentTitle, commentContent, {
            if (isAdded) {
                (requireActivity() as BaseActivity).dismissLoading()
                initViews()
                // After a comment the host button offers view_mark, whereas a rating alone leaves
                // it at mark_later.
                hostRateView.setRateButtonText(R.string.view_mark)
            }
        }, {
            if (isAdded) {
                (requireActivity() as BaseActivity).dismissLoading()
                (requireActivity() as BaseActivity).showNetworkActionError(it)
            }
        })
    }

    // Either branch replaces this panel in the host. An accepted project collapses back to
    // ProjectingFragment and clears isShowMark. Otherwise CommentFragment opens for editing.
    private fun editOrPutAwayComment() {
        val isAccept = MyApplication.homeManager.homeData?.accepted ?: false
        if (isAccept) {
            //收起评论
            displayInHost(ProjectingFragment.newInstance())
            hostRateView.setRateButtonText(R.string.view_mark)
            hostRateView.isShowMark = false
        } else {
            //编辑评论
            displayInHost(CommentFragment.newInstance())
            hostRateView.setRateButtonText(R.string.comment_later)
        }
    }

    // Chooses the layout: accepted always gives the comment view, whatever the rating. Otherwise a
    // rating of 0 means unrated, e.g. accepted false with rating 4 gives the complete view with
    // four fixed stars.
    private fun initViews() {
        val taskTitle = MyApplication.homeManager.homeData?.project?.name ?: ""
        val titleStr = getString(R.string.rate_title, taskTitle)
        requireView().findViewById<TextView>(R.id.tvRatetitle).text = titleStr
        val isAccept = MyApplication.homeManager.homeData?.accepted ?: false
        val rating = MyApplication.homeManager.homeData?.project?.rating ?: 0
        if (isAccept) {
            setCommentView(rating.toFloat())
        } else {
            if (rating == 0) {
                setUnRateView()
            } else {
                setCompleteView(rating.toFloat())
            }
        }
    }

    // Restores a rate picked earlier and still held in the view model, e.g. 3 stars chosen before
    // moving to CommentFragment and back. The !! rereads the value just checked to be above 0.
    private fun setUnRateView() {
        requireView().findViewById<TextView>(R.id.tvRateTip).visibility = View.VISIBLE
        val rating = projectViewModel.currentRate.value
        if ((rating ?: 0f) > 0) {
            requireView().findViewById<RatingBar>(R.id.ratingBar).rating =
                projectViewModel.currentRate.value!!
            setEnableButton(true)
        } else {
            setEnableButton(false)
        }
        // Makes the bar touchable again, undoing the indicator mode that the complete and comment
        // views set.
        requireView().findViewById<RatingBar>(R.id.ratingBar).setIsIndicator(false)
        //下面可见的
        requireView().findViewById<TextView>(R.id.tvPrivate).visibility = View.VISIBLE
        //下面不可见
        requireView().findViewById<TextView>(R.id.tvRateCompleteTip).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llComment).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tvPrivate).visibility = View.VISIBLE
        val textHead = getString(R.string.rate_private_tip)
        val textSuffix = getString(R.string.rate_private)
        val spanString = SpannableString(textHead + textSuffix)
        val foregroundColorSpan =
            ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.blue_572BF9))
        // The colour and underline cover only the suffix, from textHead.length to the end; e.g. a
        // 10-char head and 4-char suffix span 10..14.
        spanString.setSpan(
            foregroundColorSpan,
            textHead.length,
            textHead.length + textSuffix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spanString.setSpan(
            UnderlineSpan(),
            textHead.length,
            textHead.length + textSuffix.length,
            0
        )
        requireView().findViewById<TextView>(R.id.tvPrivate).text = spanString
    }

    // Enabling changes only backgrounds and enabled flags. Only the disabled branch resets the
    // edit button text to edit_comment and makes submit visible, so enabling relies on those
    // having been set by that branch or by the layout.
    private fun setEnableButton(enable: Boolean) {
        if (enable) {
            requireView().findViewById<Button>(R.id.btEditOrPutWayComment).setBackgroundResource(R.drawable.bg_corner_4_4a)
            requireView().findViewById<Button>(R.id.btSubmit).setBackgroundResource(R.drawable.bg_corner_4_4f)
            requireView().findViewById<Button>(R.id.btEditOrPutWayComment).isEnabled = true
            requireView().findViewById<Button>(R.id.btSubmit).isEnabled = true
        } else {
            requireView().findViewById<Button>(R.id.btEditOrPutWayComment).text = getString(R.string.edit_comment)
            requireView().findViewById<Button>(R.id.btEditOrPutWayComment).setBackgroundResource(R.drawable.bg_corner_4_e3)
            requireView().findViewById<Button>(R.id.btEditOrPutWayComment).isEnabled = false
            requireView().findViewById<Button>(R.id.btSubmit).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btSubmit).setBackgroundResource(R.drawable.bg_corner_4_e3)
            requireView().findViewById<Button>(R.id.btSubmit).isEnabled = false
        }
    }

    //完成状态
    private fun setCompleteView(rating: Float) {
        // INVISIBLE keeps the tip's space in the layout, whereas the comment view uses GONE.
        requireView().findViewById<TextView>(R.id.tvRateTip).visibility = View.INVISIBLE
        requireView().findViewById<RatingBar>(R.id.ratingBar).rating = rating
        requireView().findViewById<RatingBar>(R.id.ratingBar).setIsIndicator(true)
        // Copies the saved rating into the view model so a later submit sends that grade.
        projectViewModel.currentRate.value = rating
        //下面可见的
        requireView().findViewById<TextView>(R.id.tvPrivate).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRateCompleteTip).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llComment).visibility = View.GONE
        //按钮变样式，追加评论
        requireView().findViewById<Button>(R.id.btEditOrPutWayComment).text =
            getString(R.string.append_comment)
        requireView().findViewById<Button>(R.id.btEditOrPutWayComment)
            .setBackgroundResource(R.drawable.bg_corner_4_4a)
        //提交按钮不可见
        requireView().findViewById<Button>(R.id.btSubmit).visibility = View.GONE
    }

    // Shows the saved title and comment from homeData read-only, with the stars locked and the
    // submit button hidden.
    private fun setCommentView(rating: Float) {
        requireView().findViewById<TextView>(R.id.tvRateTip).visibility = View.GONE
        requireView().findViewById<RatingBar>(R.id.ratingBar).rating = rating
        requireView().findViewById<RatingBar>(R.id.ratingBar).setIsIndicator(true)
        projectViewModel.currentRate.value = rating
        //下面不可见
        requireView().findViewById<TextView>(R.id.tvPrivate).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvRateCompleteTip).visibility = View.GONE
        //评论框可见
        requireView().findViewById<LinearLayout>(R.id.llComment).visibility = View.VISIBLE
        val commentTitle = MyApplication.homeManager.homeData?.project?.title ?: ""
        val commentContent = MyApplication.homeManager.homeData?.project?.comment ?: ""
        requireView().findViewById<TextView>(R.id.tvCommentTitle).text = commentTitle
        requireView().findViewById<TextView>(R.id.tvCommentContent).text = commentContent
        requireView().findViewById<Button>(R.id.btEditOrPutWayComment).text = getString(R.string.put_away_comment)
        requireView().findViewById<Button>(R.id.btEditOrPutWayComment)
            .setBackgroundResource(R.drawable.bg_corner_4_4a)
        //提交按钮不可见
        requireView().findViewById<Button>(R.id.btSubmit).visibility = View.GONE
    }

}
