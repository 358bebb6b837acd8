/*
 * Holds the tvIndex TextView of a header row, used by DataAdapter and IndexAdapter.
 */
package com.rentatro.smarthome

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class IndexViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvIndex : TextView = itemView.findViewById(R.id.tvIndex)
}
