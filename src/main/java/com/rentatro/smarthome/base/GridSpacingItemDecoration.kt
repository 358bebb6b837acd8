/*
 * Gives each grid cell of a RecyclerView its spacing from its column, skipping a fixed number of
 * leading header items, which get zero offsets. With includeEdge, the outer edges get the full
 * spacing too. Without it, spacing only falls between columns and above rows after the first. For
 * example, spanCount 3 and spacing 30 give left/right of 30/10, 20/20 and 10/30 with edges, or
 * 0/20, 10/10 and 20/0 without.
 */
package com.rentatro.smarthome.base

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val topSpacing: Int,
    private val includeEdge: Boolean,
    private val headerNum: Int)  //RecyclerView需要指定的头部个数，即头部不受Item边距的影响
    : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Subtracting headerNum makes the first real item position 0, so headers come out
        // negative.
        val position = parent.getChildAdapterPosition(view) - headerNum      // item position
        if(position>=0){
            val column = position % spanCount    // item column
            if (includeEdge) {
                // Each column's right offset plus the next column's left offset adds up to
                // spacing, so every gap has the same width.
                outRect.left = spacing - column * spacing / spanCount
                outRect.right = (column + 1) * spacing / spanCount

                // Only the first row gets top spacing here; every later row is spaced by the
                // bottom offset of the row above.
                if (position < spanCount) {
                    outRect.top = spacing
                }
                outRect.bottom = spacing
            } else {
                // In this branch bottom is never set, and rows after the first use topSpacing
                // rather than spacing.
                outRect.left = column * spacing / spanCount
                outRect.right = spacing - (column + 1) * spacing / spanCount
                if (position >= spanCount) {
                    outRect.top =topSpacing
                }
            }
        }else {
            // Headers and items that have no adapter position (-1) land here and get no spacing.
            outRect.left =0
            outRect.right =0
            outRect.top =0
            outRect.bottom =0
        }
    }
}
