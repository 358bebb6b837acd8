/*
 * Binds a list of `Mode` scenes into rows that show a shared/private label, an icon, a name, a
 * timer icon and an error icon. One row at a time can be put into a loading or finished look
 * through `updateItemShow`, which stores an index and a type that `onBindViewHolder` checks on
 * every bind. Row taps and taps on the error or timer icons go to listeners set by the caller.
 * Every bind also compares the last run's time with a value stored through `SPUtils`.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.scene.Mode
import com.rentatro.smarthome.util.SPUtils

class SceneListAdapter(private val context: Context) : RecyclerView.Adapter<SceneListAdapter.ViewHolder>() {

    /**
     * Assigning this directly does not notify the adapter; `setData` does both.
     */
    var mModeList: List<Mode> = mutableListOf()
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnChildClickListener: OnChildClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    interface OnChildClickListener {
        fun onChildClick(view: View, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val rlNormal = itemView.findViewById<LinearLayout>(R.id.ll_normal)
        val ivLabel = itemView.findViewById<ImageView>(R.id.iv_scene_label)
        val ivIcon = itemView.findViewById<ImageView>(R.id.scene_list_item_icon)
        val tvName = itemView.findViewById<TextView>(R.id.scene_list_item_name)
        val ivTimer = itemView.findViewById<ImageView>(R.id.scene_list_item_timer)
        val ivError = itemView.findViewById<ImageView>(R.id.scene_list_item_error)
        val tvSuccess = itemView.findViewById<TextView>(R.id.tv_success)
        val loading = itemView.findViewById<ProgressBar>(R.id.scene_list_item_layout_loading)

        /**
         * The error and timer icons share one child listener, so the receiver must tell them apart
         * by the view it gets.
         */
        init {
            itemView.setOnClickListener {
                mOnItemClickListener?.onItemClick(it, adapterPosition)
            }

            ivError.setOnClickListener {
                mOnChildClickListener?.onChildClick(it, adapterPosition)
            }

            ivTimer.setOnClickListener {
                mOnChildClickListener?.onChildClick(it, adapterPosition)
            }

        }
    }

    // Show types: 1 = normal, 2 = loading, 3 = finished
    private var currentItemType = 1
    /**
     * -1 marks no row, so every row binds as normal until `updateItemShow` is called.
     */
    private var currentItemIndex = -1

    // 显示加载
    private fun showLoading(holder: ViewHolder) {
        holder.tvSuccess.visibility = View.INVISIBLE
        holder.rlNormal.visibility = View.VISIBLE
        holder.rlNormal.alpha = 0.5f
        holder.loading.visibility = View.VISIBLE
    }

    //显示正常列表项，不显示成功和加载
    private fun showNormal(holder: ViewHolder) {
        // Alpha is reset here because `showLoading` lowers it and recycled holders keep it.
        holder.tvSuccess.visibility = View.INVISIBLE
        holder.rlNormal.visibility = View.VISIBLE
        holder.rlNormal.alpha = 1.0f
        holder.loading.visibility = View.INVISIBLE
    }

    //只显示完成
    private fun showFinished(holder: ViewHolder) {
        holder.tvSuccess.visibility = View.VISIBLE
        holder.rlNormal.visibility = View.INVISIBLE
        holder.loading.visibility = View.INVISIBLE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_scene_list, null)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int = mModeList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = mModeList[position]

        // With index 2 and type 3, row 2 shows only the success text and all other rows bind as
        // normal.
        if (currentItemIndex == position && currentItemType == 3) {
            showFinished(holder)
            holder.tvSuccess.text = model.name + "执行成功！"
        } else {
            showNormal(holder)
            // Loading builds on the normal look, so it only needs to dim the row and show the
            // spinner.
            if (currentItemIndex == position && currentItemType == 2) {
                showLoading(holder)
            }
        }

        if (model.shared == true) {
            holder.ivLabel.setImageResource(R.drawable.scene_list_public)
        } else {
            holder.ivLabel.setImageResource(R.drawable.scene_list_private)
        }
        holder.tvName.text = model.name
        holder.ivIcon.setImageResource(MyApplication.sceneManager.getIcon(model.iconUrl))

        if (model.timer?.enabled == true) {
            holder.ivTimer.visibility = View.VISIBLE
        } else {
            holder.ivTimer.visibility = View.INVISIBLE
        }

        // The error icon shows only when the last run has failure details and its `createdAt`
        // differs from the string stored under the scene's `_id`. With no `lastRunAck`,
        // `failedDetails` is null and the icon stays hidden. A missing `createdAt` counts as "",
        // the same default used for a missing stored value.
        if ((model.lastRunAck?.createdAt ?: "") != (SPUtils.get(context, model._id, "")
                    as String) && model.lastRunAck?.failedDetails != null
        ) {
            holder.ivError.visibility = View.VISIBLE

        } else {
            holder.ivError.visibility = View.INVISIBLE

        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {

        mOnItemClickListener = onItemClickListener
    }

    fun setOnChildClickListener(onChildClickListener: OnChildClickListener) {
        this.mOnChildClickListener = onChildClickListener
    }

    /**
     * Rebinds every row, but the marked index and type stay as they are, so they then apply to the
     * new list.
     */
    fun setData(modeList: List<Mode>) {
        this.mModeList = modeList
        notifyDataSetChanged()
    }

    // 用于记录每个Item 作何种展示
    fun updateItemShow(position: Int, showType: Int) {
        // The given position is rebound, and so is a row marked by an earlier call, so that it
        // drops its drawn state.
        val previousIndex = currentItemIndex
        currentItemIndex = position
        currentItemType = showType
        // This skips -1 and any index past the end of a list that `setData` has since shortened.
        if (previousIndex != position && previousIndex in 0 until itemCount) {
            notifyItemChanged(previousIndex)
        }
        notifyItemChanged(position)
    }

}
