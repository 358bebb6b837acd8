package com.rentatro.smarthome.base

import android.content.Context
import android.view.View
import android.widget.PopupWindow

/**
 * PopupWindow of a fixed size that runs a callback each time it is shown and each time it is
 * dismissed.
 */
class BasePopupWindow(context: Context, width: Int, height: Int) : PopupWindow(context) {

    private var showCallback: (() -> Unit)? = null

    init {
        this.width = width
        this.height = height
    }

    fun onShow(callback: () -> Unit) {
        showCallback = callback
    }

    fun onDismiss(callback: () -> Unit) {
        setOnDismissListener { callback() }
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        showCallback?.invoke()
    }
}
