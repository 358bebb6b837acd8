/*
 * Rows come only from setData, which swaps the list and rebinds every cell. Each bind reads that
 * type's unread count from MyApplication.remindManager at that moment. Clicks are passed on with
 * the row's adapter position to the listener set by setOnItemClickListener.
 */
package com.rentatro.smarthome.message

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R

import q.rorbin.badgeview.QBadgeView

/**
 * The remind grid of the message center: one cell per RemindType with its icon, its description
 * and a badge with the unread count of that type.
 */
class RemindTypeAdapter(val mContext: Context) : RecyclerView.Adapter<RemindTypeAdapter.ViewHolder>() {

    var mRemindTypeList: List<RemindType> = mutableListOf<RemindType>()
    /**
     * Null until setOnItemClickListener is called; clicks before then do nothing.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun OnItemClick(view: View, position: Int)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivRemind: ImageView = itemView.findViewById(R.id.iv_remind)
        val tvRemind: TextView = itemView.findViewById(R.id.tv_remind)
        /**
         * Each holder builds one badge and binds it to the icon once; binding a row only changes
         * its number.
         */
        val badgeRemind = QBadgeView(mContext)

        init {
            badgeRemind.bindTarget(ivRemind)
            badgeRemind.setBadgeTextSize(10f, true)
            badgeRemind.badgeGravity = Gravity.TOP or Gravity.END
            itemView.setOnClickListener {
                // adapterPosition is -1 (NO_POSITION) while the row is being removed; the listener
                // gets it unchanged.
                mOnItemClickListener?.OnItemClick(it, adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_remind_type, parent, false))

    override fun getItemCount(): Int = mRemindTypeList.size

    /**
     * Badges change only when a row is rebound. A null count, given before the counts load or for
     * a type without one, shows no badge.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val remindType = mRemindTypeList[position]
        holder.ivRemind.setImageResource(remindType.img)
        holder.tvRemind.setText(remindType.des)
        // Zero hides the badge.
        holder.badgeRemind.badgeNumber = MyApplication.remindManager.getUnReadNum(remindType.type) ?: 0
    }

    fun setData(remindTypeList: List<RemindType>) {
        // The given list is kept as is, not copied.
        mRemindTypeList = remindTypeList
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }
}
