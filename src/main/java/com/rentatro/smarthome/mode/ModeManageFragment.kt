/*
 * Lists one run type's modes, either "manual" or everything else, for reordering, deleting and
 * sharing. initView copies the matching modes from MyApplication.modeManager into modeList and
 * takes the matching id list into modeIdList. The two lists are used index by index as if they
 * line up. Dragging a row or tapping top changes modeIdList, and sort() then sends the whole id
 * order through the activity's modeManageViewModel. Delete and share first ask for confirmation in
 * a dialog. A successful sort or share sets RESULT_OK on the host activity.
 */
package com.rentatro.smarthome.mode

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.beans.mode.server.SceneSortInfo
import com.rentatro.smarthome.beans.mode.server.ShareEditInfo
import com.rentatro.smarthome.mode.dialog.AskDialog
import com.rentatro.smarthome.mode.dialog.DeleteDialog

private const val RUN_TYPE = "runType"

class ModeManageFragment : Fragment() {
    private lateinit var mAdapter: ModeManageAdapter
    /**
     * Comes from the "runType" argument; a value other than "manual" or "auto" leaves both lists
     * empty.
     */
    private var runType: String? = null
    /**
     * A filtered copy of the manager's modes, handed to the adapter as its data.
     */
    private var modeList = mutableListOf<Mode>()
    /**
     * Taken from the manager's manual or auto id list; its positions are read with the same
     * indexes as modeList.
     */
    private var modeIdList = mutableListOf<String>()
    /**
     * Set when a drag starts and read when it ends; the dialogs also store their position here.
     */
    var selectIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            runType = it.getString("runType")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mode_manage, container, false)
        return view
    }

    /**
     * initView calls requireView(), so it has to run after onCreateView has returned the inflated
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
    }

    fun initView() {
        if (runType == "manual") {
            modeList = MyApplication.modeManager.modeList.filter { it.runType == "manual" }.toMutableList()
            modeIdList = MyApplication.modeManager.manualModeIdList
            val view = requireView().findViewById<TextView>(R.id.labelShare)
            // The share label is shown only for manual modes; for auto it is made invisible and
            // keeps its space in the layout.
            view.isVisible = true
        } else if (runType == "auto") {
            modeList = MyApplication.modeManager.modeList.filter { it.runType != "manual" }.toMutableList()
            modeIdList = MyApplication.modeManager.autoModeIdList
            val view = requireView().findViewById<TextView>(R.id.labelShare)
            view.isInvisible = true
        }
        val view0 = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
        view0.layoutManager = LinearLayoutManager(requireContext())
        val decoration = DividerItemDecoration(
            requireContext(),
            DividerItemDecoration.VERTICAL
        )
        val divider_bg = ContextCompat.getDrawable(requireContext(), R.drawable.list_divider_bg)
        // Throws NullPointerException if the divider drawable cannot be resolved.
        decoration.setDrawable(divider_bg!!)
        val view1 = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
        view1.addItemDecoration(decoration)
        val listener = object : OnItemDragListener {
            override fun onItemDragStart(
                viewHolder: RecyclerView.ViewHolder?,
                pos: Int
            ) {
                // The casts assume the adapter's BaseViewHolder, which ModeManageAdapter creates.
                val holder = viewHolder as BaseViewHolder
                val fromColor: Int = Color.WHITE
                val toColor: Int = Color.rgb(245, 245, 245)
                // ValueAnimator.ofArgb needs API 21, so older devices skip the 300 ms white to
                // light-grey highlight.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val animator = ValueAnimator.ofArgb(fromColor, toColor)
                    animator.addUpdateListener { animation ->
                        holder.itemView.setBackgroundColor(
                            animation.animatedValue as Int
                        )
                    }
                    animator.duration = 300
                    animator.start()
                }
                // Keeps the start position so that onItemDragEnd knows which id to move.
                selectIndex = holder.adapterPosition
            }

            override fun onItemDragMoving(
                source: RecyclerView.ViewHolder?,
                from: Int,
                target: RecyclerView.ViewHolder?,
                to: Int
            ) {

            }

            // Reverses the highlight, then brings modeIdList in line with the row's final
            // position.
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                val holder = viewHolder as BaseViewHolder
                val fromColor: Int = Color.rgb(245, 245, 245)
                val toColor: Int = Color.WHITE
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val animator = ValueAnimator.ofArgb(fromColor, toColor)
                    animator.addUpdateListener { animation ->
                        holder.itemView.setBackgroundColor(
                            animation.animatedValue as Int
                        )
                    }
                    animator.duration = 300
                    animator.start()
                }
                // Move the dragged id to its new position and push the new order
                val id = modeIdList[selectIndex]
                // For example, ids [a,b,c] dragged from 0 to 2 become [b,c] after removal and then
                // [b,c,a] after insertion.
                modeIdList.removeAt(selectIndex)
                modeIdList.add(holder.adapterPosition, id)
                sort()
            }
        }
        // The owner id from BaseActivity decides which rows get share and delete in the adapter.
        mAdapter = ModeManageAdapter(runType, (requireActivity() as BaseActivity).mUserId, modeList)
        mAdapter.draggableModule.isDragEnabled = true
        mAdapter.draggableModule.setOnItemDragListener(listener)
        val view2 = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
        view2.adapter = mAdapter
        // With no modes, the list is hidden and the empty-state text is shown in its place.
        if (modeList.size > 0) {
            val view3 = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
            view3.isVisible = true
            val view4 = requireView().findViewById<TextView>(R.id.tvEmptyModeManage)
            view4.isVisible = false
            mAdapter.setList(modeList)
        } else {
            val view3 = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
            view3.isVisible = false
            val view4 = requireView().findViewById<TextView>(R.id.tvEmptyModeManage)
            view4.isVisible = true
        }
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ib_delete -> {
                    showDeleteDialog(position)
                }
                R.id.ib_share -> {
                    showShareTipDialog(position)
                }
                // Moves the mode and its id to the front of both lists; for example, position 2 in
                // [a,b,c] gives [c,a,b]. The whole list is redrawn, then the new order is sent.
                R.id.ib_top -> {
                    val mode = modeList[position]
                    val id = modeIdList[position]
                    modeList.removeAt(position)
                    modeIdList.removeAt(position)
                    modeList.add(0, mode)
                    modeIdList.add(0, id)
                    mAdapter.notifyDataSetChanged()
                    sort()
                }
            }
        }
    }

    /**
     * Reloads both lists from the manager and refreshes the adapter; mAdapter is lateinit, so
     * initView must have run first.
     */
    fun setView() {
        if (runType == "manual") {
            modeList = MyApplication.modeManager.modeList.filter { it.runType == "manual" }.toMutableList()
            modeIdList = MyApplication.modeManager.manualModeIdList
        } else if (runType == "auto") {
            modeList = MyApplication.modeManager.modeList.filter { it.runType != "manual" }.toMutableList()
            modeIdList = MyApplication.modeManager.autoModeIdList
        }

        if (modeList.size > 0) {
            val view = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
            view.isVisible = true
            val view0 = requireView().findViewById<TextView>(R.id.tvEmptyModeManage)
            view0.isVisible = false
            mAdapter.setList(modeList)
        } else {
            val view = requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
            view.isVisible = false
            val view0 = requireView().findViewById<TextView>(R.id.tvEmptyModeManage)
            view0.isVisible = true
        }
    }



    /**
     * Shows a loading indicator and sends the home id with the current modeIdList order; the
     * outcome is handled in the two callbacks.
     */
    fun sort() {
        (requireActivity() as BaseActivity).showLoading()
        (requireActivity() as ModeManageActivity).modeManageViewModel.sort(
            SceneSortInfo(
                (requireActivity() as BaseActivity).mHomeId,
                modeIdList
            ),
            (requireActivity() as BaseActivity).mUserId,
            (requireActivity() as BaseActivity).mToken,
            {
                // The callback can arrive after the fragment has been detached, and
                // requireActivity() would throw then, so the work runs only while it is added.
                if (isAdded) {
                    (requireActivity() as BaseActivity).dismissLoading()
                    // After the server accepts the order, the manager's home mode is set and
                    // RESULT_OK is placed on the activity.
                    MyApplication.modeManager.setHomeMode()
                    (requireActivity() as BaseActivity).setResult(Activity.RESULT_OK, Intent())
                }
            },
            {
                // On failure the error is passed to the activity, which shows it.
                if(isAdded){
                    (requireActivity() as BaseActivity).dismissLoading()
                    (requireActivity() as BaseActivity).showNetworkActionError(it)
                }
            }
        )

    }

    /**
     * Asks before deleting the mode at position; on confirm, a loading indicator with a 20 timeout
     * wraps deleteSceneMode, and its callback only dismisses that indicator.
     */
    private fun showDeleteDialog(position: Int) {
        val mode = modeList[position]
        (requireActivity() as BaseActivity).removeFragmentByTag("deleteDialog")
        val bundle = Bundle()
        bundle.putString("tip", "\"${mode.name}\"吗?")
        val dialog = DeleteDialog()
        dialog.setConfirmListener(object : DeleteDialog.OnConfirmListener {
            override fun onConfirm() {
                (requireActivity() as BaseActivity).showLoadingWithTimeOut("删除" + mode.name, 20)
                selectIndex = position
                (requireActivity() as ModeManageActivity).modeManageViewModel.deleteSceneMode(
                    (requireActivity() as BaseActivity).mUserId,
                    (requireActivity() as BaseActivity).mToken,
                    mode._id
                ) {
                    if (isAdded) {
                        (requireActivity() as BaseActivity).dismissLoading()
                    }
                }
            }

        })

        dialog.arguments = bundle
        dialog.show((requireActivity() as BaseActivity).supportFragmentManager, "deleteDialog")
    }

    private fun showShareTipDialog(position: Int) {
        val mode = modeList[position]
        // The prompt names the state the mode will switch to: a shared mode is offered as private,
        // otherwise as public.
        val tip = if (mode.shared == true) "私有" else "公开"
        (requireActivity() as BaseActivity).removeFragmentByTag("Dialog")
        val bundle = Bundle()
        bundle.putString("tip1", "是否设置\"${mode.name}\"$tip?")
        bundle.putString("confirm", "确认")
        bundle.putString("cancel", "取消")

        val dialog = AskDialog()
        dialog.setConfirmListener(object : AskDialog.OnConfirmListener {
            override fun onConfirm() {
                selectIndex = position
                // Sends 0 to unshare a shared mode and 1 otherwise, so a null shared value counts
                // as private and becomes 1.
                val share = if (mode.shared == true) 0 else 1
                (requireActivity() as BaseActivity).showLoading()
                (requireActivity() as ModeManageActivity).modeManageViewModel.setShare(
                    ShareEditInfo(mode._id, share),
                    (requireActivity() as BaseActivity).mUserId,
                    (requireActivity() as BaseActivity).mToken,
                    {
                        if (isAdded) {
                            (requireActivity() as BaseActivity).setResult(Activity.RESULT_OK, Intent())
                            // The local item is changed only after the server succeeds;
                            // notifyItemChanged then rebinds the row's share image.
                            modeList[position].shared = share == 1
                            mAdapter.notifyItemChanged(position)
                            (requireActivity() as BaseActivity).dismissLoading()
                        }
                    },
                    {
                        if (isAdded) {
                            (requireActivity() as BaseActivity).showNetworkActionError(it)
                            (requireActivity() as BaseActivity).dismissLoading()
                        }
                    }
                )
            }
        })
        dialog.arguments = bundle
        dialog.show((requireActivity() as BaseActivity).supportFragmentManager, "Dialog")
    }

    companion object {
        /**
         * Puts runType under the "runType" key that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(runType: String) =
            ModeManageFragment().apply {
                arguments = Bundle().apply {
                    putString("runType", runType)
                }
            }
    }
}
