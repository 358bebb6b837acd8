/*
 * Shows a list of Mode items in a RecyclerView in one of two layouts picked by runType. "manual"
 * shows a run icon plus running and success overlays, and "auto" shows open/close buttons selected
 * from mode.enable. At most one row is highlighted, tracked by currentItemIndex with a display
 * type in currentItemType; updateItemShow moves the highlight and rebinds both the old row and the
 * new one. Each row also shows an error icon when its last run ack has failure details the user
 * has not yet dismissed. Every click is forwarded with the mode id read from mModeList at click
 * time, and clicks are dropped while no listener is set.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.mode.Mode
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils

import de.hdodenhof.circleimageview.CircleImageView

/**
 * 模式列表适配器
 */
class ModeListAdapter(
    private val mContext: Context
    , private val runType: String?//列表展示的类型 auto：自动

    // manual：手动
) : RecyclerView.Adapter<ModeListAdapter.ViewHolder>() {
    /**
     * setData replaces this list and rebinds every row; assigning it directly skips that notify.
     */
    var mModeList: List<Mode> = ArrayList()
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnChildClickListener: OnChildClickListener? = null
    /**
     * Applies only to the row at currentItemIndex, and onBindViewHolder reads it only when runType
     * is "manual".
     */
    private var currentItemType = 1//判断条目的显示样式（1：正常显示，2：显示执行中的效果，3：显示执行成功）
    /**
     * -1 means no row is highlighted; updateItemShow then skips notifying a previous row.
     */
    private var currentItemIndex = -1//当前点击的条目index


    /**
     * 创建ViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_mode_list, null)
        //添加条目的视图
        return ViewHolder(view)
    }

    override fun getItemCount() = mModeList.size

    /**
     * 绑定ViewHolder
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mode = mModeList[position]
        // When runType is neither "manual" nor "auto" (including null), both branches are skipped,
        // so the run and switch views keep whatever state the view already had.
        if (runType == "manual") {
            // After updateItemShow(4, 3), row 4 shows the success text and every other row takes
            // the else branch, which also clears overlays left on a recycled holder.
            if (currentItemIndex == position && currentItemType == 3) {//当前条目执行成功,显示成功提示
                showFinished(holder)
                holder.tvSuccess.text = "${mode.name}执行成功！"
            } else {
                showNormal(holder)
                // showNormal resets both overlays first, so only the spinner is turned back on
                // here.
                if (currentItemIndex == position && currentItemType == 2) {//当前条目正在执行,显示执行动画
                    showLoading(holder)
                }
            }
            //显示运行按钮的样式
            holder.ivRun.setImageResource(R.drawable.icon_mode_run)
            holder.ivRun.visibility = View.VISIBLE
            holder.llOpen.visibility = View.GONE
            holder.llClose.visibility = View.GONE
        } else if (runType == "auto") {
            showNormal(holder)
            //显示开关样式
            if (mode.enable == true) {//是否开启
                holder.btOpen.isSelected = true
                holder.btClose.isSelected = false
            } else {
                holder.btOpen.isSelected = false
                holder.btClose.isSelected = true
            }
            holder.ivRun.visibility = View.GONE
            holder.llOpen.visibility = View.VISIBLE
            holder.llClose.visibility = View.VISIBLE
        }
        // The context must be a BaseActivity or this cast throws; the mode counts as the user's
        // own when its userId matches mUserId.
        if (mode.userId == (mContext as BaseActivity).mUserId) {
            //自己创建的
            if (mode.shared == true) {
                //公共模式
                holder.flModeLabel.visibility = View.VISIBLE
                holder.tvPublic.visibility = View.VISIBLE
                holder.ivUserIcon.visibility = View.GONE
                holder.tvPublic.text = mContext.getString(R.string.label_public)
            } else if (mode.shared == false) {
                //私有模式
                holder.flModeLabel.visibility = View.VISIBLE
                holder.tvPublic.visibility = View.VISIBLE
                holder.ivUserIcon.visibility = View.GONE
                holder.tvPublic.text = mContext.getString(R.string.label_private)
            }
        } else {//别人共享的
            holder.flModeLabel.visibility = View.VISIBLE
            holder.tvPublic.visibility = View.GONE
            holder.ivUserIcon.visibility = View.VISIBLE
            // A null userId is passed as an empty string to getUserIcon; default_user covers both
            // loading and failure.
            Glide.with((mContext as FragmentActivity))
                .load((MyApplication.homeManager.getUserIcon(mode.userId ?: "")))
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(holder.ivUserIcon)
        }

        holder.tvName.text = mode.name
        // "scene_default" selects the bundled icon with no network load.
        if (mode.iconUrl == "scene_default") {
            holder.ivIcon.setImageResource(R.drawable.icon_mode_default)
        } else {
            // For iconUrl "abc" this gives baseUrl + "/assets/app/scene/abc.png".
            val iconUrl =
                "${RetrofitFactory.baseUrl}/assets/app/scene/${mode.iconUrl}.png"
            Glide.with(mContext as FragmentActivity)
                .load(iconUrl)
                .signature(ObjectKey("$iconUrl${MyApplication.modeManager.findModeIconUpdateAt(mode.iconUrl)}"))
                .placeholder(R.drawable.icon_mode_default)
                .error(R.drawable.icon_mode_default)
                .into(holder.ivIcon)
        }
        //获取模式执行结果的ack的时间戳
        val ackId = mode.lastRunAck?.createdAt ?: ""
        //从本地获取该模式已在ui上显示的过的解析ack()内容的时间戳
        val sendAckId = SPUtils.get(mContext, mode._id, "") as String
        //判断ack返回是否失败且没有显示过相关提示信息
        if (ackId != sendAckId && mode.lastRunAck?.failedDetails != null) {
            holder.ivError.visibility = View.VISIBLE
        } else {
            holder.ivError.visibility = View.GONE
        }
    }

    /**
     * 内部类 继承自ViewHolder
     */
    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val flModeLabel: FrameLayout =
            itemView.findViewById(R.id.fl_mode_label)
        val tvPublic: TextView =
            itemView.findViewById(R.id.tv_public)
        val ivUserIcon: CircleImageView =
            itemView.findViewById(R.id.iv_user_icon)
        val ivIcon: ImageView = itemView.findViewById(R.id.iv_mode)
        val tvName: TextView =
            itemView.findViewById(R.id.tv_mode_name)
        val ivError: ImageView = itemView.findViewById(R.id.iv_error)
        val ivRun: ImageView = itemView.findViewById(R.id.iv_run)
        val llOpen: LinearLayout =
            itemView.findViewById(R.id.ll_open)
        val btOpen: Button = itemView.findViewById(R.id.bt_open)
        val llClose: LinearLayout =
            itemView.findViewById(R.id.ll_close)
        val btClose: Button = itemView.findViewById(R.id.bt_close)
        val tvSuccess: TextView =
            itemView.findViewById(R.id.tv_success)
        val loading: RelativeLayout =
            itemView.findViewById(R.id.rl_running)

        /**
         * Listeners are attached once per holder and read adapterPosition when clicked, so a
         * recycled or moved holder reports its current row; NO_POSITION means the holder is no
         * longer bound to a row.
         */
        init {
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnItemClickListener?.onItemClick(
                    it, mModeList[adapterPosition]._id
                )
            }
            // All child views share one callback, and the receiver tells them apart by view id.
            ivError.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
            ivRun.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
            llOpen.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
            btOpen.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
            llClose.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
            btClose.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                mOnChildClickListener?.onChildClick(
                    it, mModeList[adapterPosition]._id, adapterPosition
                )
            }
        }
    }

    /**
     * 定义itemView点击的接口
     */
    interface OnItemClickListener {
        fun onItemClick(view: View, modeId: String)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnChildClickListener(onChildClickListener: OnChildClickListener) {
        mOnChildClickListener = onChildClickListener
    }

    /**
     * There is no diffing, and currentItemIndex is not reset, so the highlight now refers to
     * whichever mode sits at that index.
     */
    fun setData(modeList: List<Mode>) {
        mModeList = modeList
        notifyDataSetChanged()
    }

    /**
     * Example: with row 2 highlighted, updateItemShow(5, 2) rebinds row 2 as normal and row 5 as
     * running; the itemCount check avoids notifying a row that no longer exists after the list
     * shrank.
     */
    fun updateItemShow(position: Int, showType: Int) {
        val previousIndex = currentItemIndex
        currentItemIndex = position
        currentItemType = showType
        if (previousIndex != -1 && previousIndex != position && previousIndex < itemCount) {
            this.notifyItemChanged(previousIndex)
        }
        this.notifyItemChanged(position)
    }

    /**
     * The loading and success overlays are kept mutually exclusive; INVISIBLE keeps their layout
     * space reserved so the row does not resize.
     */
    private fun showLoading(holder: ViewHolder) {
        holder.tvSuccess.visibility = View.INVISIBLE
        holder.loading.visibility = View.VISIBLE

    }

    private fun showNormal(holder: ViewHolder) {
        holder.tvSuccess.visibility = View.INVISIBLE
        holder.loading.visibility = View.INVISIBLE
    }

    private fun showFinished(holder: ViewHolder) {
        holder.tvSuccess.visibility = View.VISIBLE
        holder.loading.visibility = View.INVISIBLE
    }

    /**
     * 定义子View点击的接口
     */
    interface OnChildClickListener {
        fun onChildClick(view: View, modeId: String, position: Int)
    }

}
