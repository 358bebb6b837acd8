/*
 * Wraps linkedAdapter for a ListView through a flat rows list that maps each shown position to a
 * title or to a linked position. An observer rebuilds rows whenever linkedAdapter changes, and it
 * does so before this adapter notifies its own observers. Title rows get one extra view type after
 * the linked ones and are not enabled, so they cannot be clicked.
 */
package com.rentatro.smarthome.customview.sectionlist

import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListAdapter
import android.widget.TextView

import com.rentatro.smarthome.R

/**
 * 分组列表适配器：在 linkedAdapter 的各行之间插入分组标题。
 * Every item of linkedAdapter must be a SectionListItem. A title row ("<floor><room>") is put
 * before each run of items whose floor and room differ from the previous item's.
 */
class SectionListAdapter(
    private val inflater: LayoutInflater,
    private val linkedAdapter: ListAdapter
) : BaseAdapter() {

    // A String is a title row; an Int is a row of linkedAdapter at that position
    private val rows = mutableListOf<Any>()

    init {
        linkedAdapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                updateRows()
                notifyDataSetChanged()
            }

            override fun onInvalidated() {
                updateRows()
                notifyDataSetInvalidated()
            }
        })
        // Builds rows once now, because no change event has fired yet.
        updateRows()
    }

    private fun updateRows() {
        rows.clear()
        var lastSection: String? = null
        for (i in 0 until linkedAdapter.count) {
            val item = linkedAdapter.getItem(i) as SectionListItem
            // Example: items (1F, Kitchen), (1F, Kitchen) and (2F, Bed) give rows "1FKitchen", 0,
            // 1, "2FBed", 2. A null name counts as empty. The same section appearing again after a
            // different one gets a second title.
            val section = (item.floorName ?: "") + (item.roomName ?: "")
            if (section != lastSection) {
                rows.add(section)
                lastSection = section
            }
            rows.add(i)
        }
    }

    override fun getCount(): Int {
        return rows.size
    }

    override fun getItem(position: Int): Any {
        val row = rows[position]
        return if (row is Int) linkedAdapter.getItem(row) else row
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewTypeCount(): Int {
        return linkedAdapter.viewTypeCount + 1
    }

    override fun getItemViewType(position: Int): Int {
        val row = rows[position]
        // Titles use the value linkedAdapter.viewTypeCount, the one type past the linked range,
        // which matches getViewTypeCount.
        return if (row is Int) linkedAdapter.getItemViewType(row) else linkedAdapter.viewTypeCount
    }

    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return rows[position] is Int
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row = rows[position]
        if (row is Int) {
            return linkedAdapter.getView(row, convertView, parent)
        }
        // The ListView hands back a convertView only of the same view type, so a reused view here
        // is always a header.
        val view = convertView ?: inflater.inflate(R.layout.item_section_list_header, parent, false)
        view.findViewById<TextView>(R.id.tv_section).text = row as String
        return view
    }
}
