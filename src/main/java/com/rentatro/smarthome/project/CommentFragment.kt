/*
 * Shows a review form for the current home's project: a heading built from the project name, plus
 * a title field and a content field whose text is copied into projectViewModel on every change.
 * initViews runs once the activity is created. It first puts any saved view-model text back into
 * the fields, then attaches the watchers. The rate button resets the project's rating to 0 and
 * shows RateFragment in the host. Submit checks that both fields are non-blank, then sends the
 * rating, title and content held in the view model, keeping a loading indicator up until one of
 * the two callbacks runs.
 */
package com.rentatro.smarthome.project

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

/**
 * 评价fragment
 */
class CommentFragment : Fragment() {

	companion object {

		const val TITLE_MAX_NUM = 40 //标题最大输入字数
		const val COMMENT_MAX_NUM = 2000 //内容最大输入字数

		@JvmStatic
		fun newInstance() = CommentFragment()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_comment, container, false)
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// initViews calls requireView, which only works after onCreateView has returned a view.
		initViews()
	}

	private fun initViews() {
		val project = MyApplication.homeManager.homeData?.project
		// A missing project or name puts an empty name into the heading.
		val projectName = project?.name ?: ""
		val commentTitle = getString(R.string.rate_title, projectName)
		requireView().findViewById<TextView>(R.id.tvCommentTitle).text = commentTitle

		val commentTitleInput =
			projectViewModel.currentCommentTitle.value
		// Saved text is restored before the watcher is added, so this setText does not write back
		// into the view model.
		if (!commentTitleInput.isNullOrEmpty()) {
			requireView().findViewById<AppCompatEditText>(R.id.etCommentTitle).setText(
				commentTitleInput
			)
		}
		// Assigning filters replaces any existing ones on the field. When the limit is exceeded,
		// the toast formats max_edit_num with 20 and 40 for the title.
		requireView().findViewById<AppCompatEditText>(R.id.etCommentTitle).filters =
			arrayOf(
				TextLengthFilter(
					TITLE_MAX_NUM, //最大输入字符数
					object : TextLengthListener {
						override fun onTextLengthOutOfLimit() {
							Toast.makeText(
								requireContext(),
								"标题${
									getString(
										R.string.max_edit_num,
										TITLE_MAX_NUM / 2,
										TITLE_MAX_NUM
									)
								}", Toast.LENGTH_SHORT
							)
								.show()
						}
					})
			)
		requireView().findViewById<AppCompatEditText>(R.id.etCommentTitle).addTextChangedListener(
			object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					// A null s stores null, and submit then sends "" instead.
					projectViewModel.currentCommentTitle.value=s?.toString()
				}

				override fun afterTextChanged(s: Editable?) {

				}
			}
		)

		val commentInput =
			projectViewModel.currentCommentContent.value
		if (!commentInput.isNullOrEmpty()) {
			requireView().findViewById<AppCompatEditText>(R.id.etCommentContent).setText(commentInput)
		}
		// The content field gets the same filter setup as the title, so its toast passes 1000 and
		// 2000.
		requireView().findViewById<AppCompatEditText>(R.id.etCommentContent).filters =
			arrayOf(
				TextLengthFilter(
					COMMENT_MAX_NUM, //最大输入字符数
					object : TextLengthListener {
						override fun onTextLengthOutOfLimit() {
							Toast.makeText(
								requireContext(),
								"内容${
									getString(
										R.string.max_edit_num,
										COMMENT_MAX_NUM / 2,
										COMMENT_MAX_NUM
									)
								}", Toast.LENGTH_SHORT
							)
								.show()
						}
					})
			)
		requireView().findViewById<AppCompatEditText>(R.id.etCommentContent).addTextChangedListener(
			object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

				}

				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
					projectViewModel.currentCommentContent.value=s?.toString()
				}

				override fun afterTextChanged(s: Editable?) {

				}
			}
		)

		requireView().findViewById<Button>(R.id.btRate).setOnClickListener {
			//标为未评价
			val project = MyApplication.homeManager.homeData?.project
			// This changes the rating on the shared project object held by homeManager.
			project?.rating = 0

			displayInHost(RateFragment.newInstance())
			hostRateView.setRateButtonText(R.string.mark_later)
		}

		requireView().findViewById<Button>(R.id.btSubmit).setOnClickListener {

			val commentTitleInput =
				requireView().findViewById<AppCompatEditText>(R.id.etCommentTitle)
			// Trimming makes a whitespace-only title count as empty.
			val commentTitle = commentTitleInput.text.toString().trim()
			if(commentTitle.isEmpty()){
				Toast.makeText(requireContext(),getString(R.string.comment_title_empty),Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}

			val commentInput =
				requireView().findViewById<AppCompatEditText>(R.id.etCommentContent)
			val comment = commentInput.text.toString().trim()
			if(comment.isEmpty()){
				Toast.makeText(requireContext(),getString(R.string.comment_content_empty),Toast.LENGTH_SHORT).show()
				return@setOnClickListener
			}

			// submit reads title and content from the view model, not from these trimmed strings,
			// so any surrounding spaces are sent as typed.
			submit()
		}
	}

	private fun submit(){

		//显示loading
		(requireActivity() as BaseActivity).showLoading()


		val url = MyApplication.homeManager.homeData?.ssjUrl + "/project/comment"

		val projectId = MyApplication.homeManager.homeData?.project?.id ?: ""

		val rating=
			projectViewModel.currentRate.value?.toInt() ?: 0

		val title=projectViewModel.currentCommentTitle.value ?: ""

		val content=projectViewModel.currentCommentContent.value ?: ""

		projectViewModel.comment(
			url,
			projectId,
			rating,
			title,
			content,
			{
				// Callbacks can arrive after the fragment is detached, when requireActivity would
				// throw, so the loading and UI updates only run while it is added.
				if (isAdded) {
					(requireActivity() as BaseActivity).dismissLoading()

					displayInHost(RateFragment.newInstance())
					// On success the rate button reads view_mark. The btRate path sets mark_later
					// instead.
					hostRateView.setRateButtonText(R.string.view_mark)
				}
			},
			{
				if (isAdded) {
					(requireActivity() as BaseActivity).dismissLoading()
					(requireActivity() as BaseActivity).showNetworkActionError(it)
				}
			}
		)
	}

}
