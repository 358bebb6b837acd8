/*
 * Lists plain strings as index_item rows and reports taps by passing the row's TextView to the
 * SelectListener given at construction; the receiver reads the chosen string from that view's
 * text.
 */
package com.rentatro.smarthome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class IndexAdapter(val dataList: List<String>, val selectLisner: SelectListener) : RecyclerView.Adapter<IndexViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.index_item, parent, false)
        return IndexViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataList.size
    }

    override fun onBindViewHolder(holder: IndexViewHolder, position: Int) {
        holder.tvIndex.text = dataList[position]
        // The listener is set again on every bind, so a recycled row reports the text it now
        // shows.
        holder.itemView.setOnClickListener {
            selectLisner.selectedIndex(holder.tvIndex)
        }
    }

    interface SelectListener {
        fun selectedIndex(view: View)
    }
}
