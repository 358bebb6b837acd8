/*
 * Shows a mixed list of Data rows in a RecyclerView, where each row with a non-null index becomes
 * a header from index_item and every other row a name-and-age entry from list_item.
 * getItemViewType picks type 0 or 1, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder recomputes that type to know which holder class to cast to.
 */
package com.rentatro.smarthome

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class DataAdapter(val dataList: List<Data>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Type 0 marks a header and 1 a data row; the row is read by position, so position must be
     * below dataList.size.
     */
    override fun getItemViewType(position: Int): Int {
        // 如果索引不为 null，则该项为索引项
        return if (dataList[position].index != null) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            // 创建索引视图持有者
            val view = LayoutInflater.from(parent.context).inflate(R.layout.index_item, parent, false)
            IndexViewHolder(view)
        } else {
            // 创建数据视图持有者
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)
            DataViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = dataList[position]
        when (getItemViewType(position)) {
            0 -> {
                // 绑定索引视图
                val viewHolder = holder as IndexViewHolder
                viewHolder.tvIndex.text = data.index
            }
            else -> {
                // 绑定数据视图
                val viewHolder = holder as DataViewHolder
                viewHolder.tvName.text = data.name
                // String concatenation renders age "30" as "(30years old)" and a null age as
                // "(nullyears old)".
                viewHolder.tvAge.text = "(" + data.age + "years old)"
            }
        }
    }
}
