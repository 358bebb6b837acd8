/*
 * Shows a list of Property items in a three-column grid inside a FrameLayout built from the
 * head_room layout. The adapter is created once in init and is never replaced. Callers fill it
 * through setData or work with it directly through getAdapter.
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.beans.constantsys.Property

class PropertyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val mView: View
    private val propertyAdapter: RoomPropertyAdapter

    init {
        // Passing this as the root attaches the inflated layout as a child, which is why
        // findViewById on this view can find rvListProperty below.
        mView = View.inflate(context, R.layout.head_room, this)

        propertyAdapter = RoomPropertyAdapter()

        findViewById<RecyclerView>(R.id.rvListProperty).layoutManager = GridLayoutManager(context, 3)
        val imgMargin = resources.getDimensionPixelSize(R.dimen.room_property_space)
        // The first argument matches the three-column span count above, and the spacing comes from
        // the room_property_space dimension, in pixels.
        findViewById<RecyclerView>(R.id.rvListProperty).addItemDecoration(
            GridSpacingItemDecoration(
                3, imgMargin, 0, false, 0
            )
        )
        findViewById<RecyclerView>(R.id.rvListProperty).adapter = propertyAdapter
    }

    /**
     * The grid shows whatever the adapter holds, so each call replaces the displayed items with
     * this list.
     */
    fun setData(propertyList: List<Property>) {
        propertyAdapter.setList(propertyList)
    }

    fun getAdapter(): RoomPropertyAdapter {
        return propertyAdapter
    }
}
