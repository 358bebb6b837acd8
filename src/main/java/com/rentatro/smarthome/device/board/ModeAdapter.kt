/*
 * Feeds a RecyclerView with a device's mode buttons, each an icon and title, and reports taps by
 * position to one listener. setData replaces the list, the device type and the available and
 * disabled flags, recomputes one shared item width from the screen width, and rebinds everything.
 * Binding picks icon, text color and enabled state from those flags and each item's focused state.
 */
package com.rentatro.smarthome.device.board

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.config.DeviceConfig
import q.rorbin.badgeview.DisplayUtil

class ModeAdapter(private val context: Context) : RecyclerView.Adapter<ModeAdapter.ViewHolder>() {

    /**
     * Item width in pixels, used until setData recomputes it.
     */
    private var width = 77
    /**
     * Read in onBindViewHolder; no bind happens before setData because the list starts empty.
     */
    private lateinit var deviceType: String
    private var modeItemList: List<ModeView.ModeItem> = ArrayList()
    private var mAvailable = false
    /**
     * When set, it wins over mAvailable and greys out every item.
     */
    private var mDisable = false

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivMode: ImageView = itemView.findViewById(R.id.iv_mode)
        val tvTitle: TextView = itemView.findViewById(R.id.tv_title)

        init {
            itemView.setOnClickListener {
                // Clicks reach the listener only if one is set, with the holder's current adapter
                // position.
                mOnItemClickListener?.let { listener ->
                    listener.onItemClick(it, adapterPosition)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated without a parent, so the item's XML layout params are dropped; onBindViewHolder
        // sets them each time.
        val itemView = inflater.inflate(R.layout.item_device_board_mode, null)
        val holder = ViewHolder(itemView)
        return holder
    }

    override fun getItemCount(): Int {
        return modeItemList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every item gets the same computed width and wraps its content vertically.
        val params = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        holder.itemView.setLayoutParams(params)
        val modeItem = modeItemList[position]
        holder.apply {
            tvTitle.text = modeItem.title
            if (mDisable) {
                itemView.setEnabled(false);
                tvTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_CACACA))
                ivMode.setImageResource(modeItem.normalIcon)
            } else {
                if (mAvailable) {
                    itemView.setEnabled(true);
                    // A focused item uses its focused icon, and its title is blue for
                    // air-conditioner devices and green for all others.
                    if (modeItem.isFocused) {
                        ivMode.setImageResource(modeItem.focusedIcon)
                        if (deviceType == DeviceConfig.Device_Type.AIR_COND.value) {
                            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.blue_3678F7))
                        } else {
                            tvTitle.setTextColor(ContextCompat.getColor(context, R.color.green_73C373))
                        }
                        ivMode.setImageTintList(null)
                    } else {
                        ivMode.setImageResource(modeItem.normalIcon)
                        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
                        ivMode.setImageTintList(null)
                    }
                } else {
                    // Unavailable items look like unfocused ones but cannot be clicked.
                    itemView.setEnabled(false);
                    ivMode.setImageResource(modeItem.normalIcon)
                    ivMode.setImageTintList(null)
                    tvTitle.setTextColor(ContextCompat.getColor(context, R.color.gray_666666))
                }
            }
        }
    }

    fun setData(
        modeItems: List<ModeView.ModeItem>,
        deviceType: String,
        available: Boolean,
        disable: Boolean,
        screenWidth: Int
    ) {
        // Keeps the caller's list reference rather than a copy.
        this.modeItemList = modeItems
        this.deviceType = deviceType
        mAvailable = available
        mDisable = disable
        // Must follow the deviceType assignment, since the per-page count depends on it.
        calculateWidth(modeItems.size, screenWidth)
        notifyDataSetChanged()
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    /**
     * Fits 5 items per page for one device-type string and 4 for the rest.
     */
    private fun calculateWidth(size: Int, screenWidth: Int) {
        //broan类型一页5个，其余的都是4个
        val onePageSize: Int = if(deviceType == "broan") 5 else 4;
        // With more items than a page, about n + 0.5 items fit across: at 1080px wide and 15px per
        // 5dp, (1080 − 75) / 9 = 111, times 2 = 222px, so 4.5 items show.
        if (size > onePageSize) {
            width = (screenWidth - 5 * DisplayUtil.dp2px(context, 5f)) / (onePageSize * 2 + 1) * 2
        } else if (size == onePageSize) {
            // With exactly one page, n items share the width after n + 1 gaps: (1080 − 75) / 4 =
            // 251px.
            width = (screenWidth - (onePageSize + 1) * DisplayUtil.dp2px(context, 5f)) / onePageSize
        } else {
            // Fewer items than a page use a fixed 85dp each.
            width = DisplayUtil.dp2px(context, 85f)
        }
    }
}
