/*
 * A RecyclerView whose own touch handler always returns false, so it never consumes touch events
 * and cannot be scrolled by dragging.
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        return false
    }
}
