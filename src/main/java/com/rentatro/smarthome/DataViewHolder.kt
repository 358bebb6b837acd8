/*
 * Holds the name and age TextViews of a data row, found once when the holder is built so each bind
 * reuses them.
 */
package com.rentatro.smarthome

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvName: TextView = itemView.findViewById(R.id.tvName)
    val tvAge: TextView = itemView.findViewById(R.id.tvAge)
}
