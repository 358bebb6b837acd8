package com.rentatro.smarthome.message.remind

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.remind.Remind
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.util.TimeUtil
import java.util.concurrent.TimeUnit

/**
 * How each row is drawn depends on mType, which setData sets together with the list.
 */
class RemindAdapter(val mContext: Context) : RecyclerView.Adapter<RemindAdapter.ViewHolder>() {

    var mRemindList: List<Remind> = mutableListOf<Remind>()
    private var mOnChildClickListener: OnChildClickListener?= null
    var mType: String ?= null

    interface OnChildClickListener {
        fun onChildClick(view: View, position: Int)
    }

    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val tvDevice = itemView.findViewById<TextView>(R.id.tv_device)
        val tvTime = itemView.findViewById<TextView>(R.id.tv_time)
        val tvContent = itemView.findViewById<TextView>(R.id.tv_content)
        val btAction = itemView.findViewById<Button>(R.id.bt_action)

        init {
            btAction.setOnClickListener {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) if the holder is no longer
                // bound.
                mOnChildClickListener?.onChildClick(it, adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val convertView = LayoutInflater.from(parent.context).inflate(R.layout.item_remind, null)
        val holder = ViewHolder(convertView)
        return holder
    }

    override fun getItemCount(): Int {
        return mRemindList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val remind = mRemindList[position]
        // A reminder whose deviceId is missing from deviceMap is shown blank with no action button.
        val device = MyApplication.deviceManager.deviceMap[remind.deviceId]
        holder.btAction.visibility = View.VISIBLE
        if (device == null) {
            holder.tvDevice.text = ""
            holder.tvTime.text = ""
            holder.tvContent.text = ""
            holder.btAction.visibility = View.GONE
        }

        device?.let { iem ->
            val deviceName = "" + iem.floorName + iem.roomName + iem.name
            holder.tvDevice.text = deviceName
            val time = TimeUtil.getUITimeFromStamp(remind.reportedTimestamp)
            holder.tvTime.text = time

            if (mType == RemindManage.DEVICE_REMIND.FLOOR_HEAT.value) {
                // A missing or non-numeric roomTemp shows -100. "21.7" parses and truncates to 21.
                val roomTemp = iem.properties?.get("roomTemp")?.value?.toFloatOrNull()?.toInt()?:-100
                holder.tvContent.text = mContext.getString(R.string.room_temp_floor, roomTemp)
                val setProt = iem.properties?.get("setProt")?.value
                // Only "1" counts as already on and gets the outlined "opened" button. Any other
                // or missing value gets the filled switch-on button.
                if (setProt == "1") {
                    holder.btAction.text = mContext.getString(R.string.opened)
                    holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.black_333333))
                    holder.btAction.setBackgroundResource(R.drawable.bg_stroke_corner_4)
                } else {
                    holder.btAction.text = mContext.getString(R.string.switch_on)
                    holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.btAction.setBackgroundResource(R.drawable.bg_corner_4_4f)
                }
            } else if (mType == RemindManage.DEVICE_REMIND.AIR_COND.value || mType == RemindManage.DEVICE_REMIND.FRESH_AIR.value) {
                val value = remind.propertyValue
                // hours elapsed since the timestamp stored in the property value
                val time = System.currentTimeMillis() - (value.toLongOrNull()?:0L)
                // A value 10,800,000 ms before now gives 3 hours. toHours truncates, so 2h59m
                // shows 2. A non-numeric value is taken as 0.
                val hours = TimeUnit.MILLISECONDS.toHours(time)
                holder.tvContent.text = mContext.getString(R.string.remind_content, hours)

                // Status 0 gets the filled style and any other status the outlined one. The label
                // is the same either way.
                if (remind.status == 0) {
                    holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                    holder.btAction.setBackgroundResource(R.drawable.bg_corner_4_4f)
                } else {
                    holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.black_333333))
                    holder.btAction.setBackgroundResource(R.drawable.bg_stroke_corner_4)
                }

                holder.btAction.text = mContext.getString(R.string.changed)
            } else if (mType == RemindManage.DEVICE_REMIND.WATER.value) {
                // The key is the device type followed by the property name, matched against the
                // three filter constants.
                val key = "" + iem.type + remind.propertyName
                if (key == RemindManage.DEVICE_REMIND.WATER_CB_FILTER.value
                    || key == RemindManage.DEVICE_REMIND.WATER_CF_FILTER.value
                    || key == RemindManage.DEVICE_REMIND.WATER_RO_FILTER.value
                ) {
                    // A property name missing from the map prints as "null". Filter rows hide the
                    // action button.
                    val content = "" + MyApplication.deviceManager.waterProcessPropertyNameMap[remind.propertyName] + "滤芯当前寿命为0%，请立即更换滤芯"
                    holder.tvContent.text = content
                    holder.btAction.visibility = View.GONE
                } else {
                    val value = remind.propertyValue
                    val time = System.currentTimeMillis() - (value.toLongOrNull()?:0L)
                    val hours = TimeUnit.MILLISECONDS.toHours(time)
                    holder.tvContent.text = mContext.getString(R.string.remind_content, hours)

                    if (remind.status == 0) {
                        holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.white))
                        holder.btAction.setBackgroundResource(R.drawable.bg_corner_4_4f)
                    } else {
                        holder.btAction.setTextColor(ContextCompat.getColor(mContext, R.color.black_333333))
                        holder.btAction.setBackgroundResource(R.drawable.bg_stroke_corner_4)
                    }

                    holder.btAction.text = mContext.getString(R.string.changed)
                }
            }
        }
    }

    fun setOnChildClickListener(listener: OnChildClickListener) {
        mOnChildClickListener = listener
    }

    fun setData(remindList: List<Remind>, type: String) {
        mType = type
        // The list reference is kept as passed, then every row is redrawn.
        mRemindList = remindList
        notifyDataSetChanged()
    }
}
