package com.rentatro.smarthome.floorlist

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyle: Int = 0
) :
    RecyclerView(context, attributeSet, defStyle) {
    // Touch events are not consumed, so the list does not scroll by itself
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Returning false declines the gesture, so the touch falls back to the parent view.
        return false
    }
}
