/*
 * Keeps one Android Dialog, themed R.style.BaseDialog and kept open on outside touches; show and
 * dismiss just forward to it.
 */
package com.rentatro.smarthome.base

import android.app.Dialog
import android.content.Context
import android.view.View

import com.rentatro.smarthome.R

open class BaseDialog constructor(val context: Context){
    open val TYPE_ASK = 0
    open val TYPE_CONFIRM = 1
    open val TYPE_LOADING = 3
    open lateinit var dialog: Dialog
    /**
     * Not set here; reading it before assignment throws.
     */
    open lateinit var layout: View

    init{
        dialog = Dialog(context, R.style.BaseDialog)
        dialog.setCanceledOnTouchOutside(false)
    }


    open fun show(){
        dialog.show()
    }

    open fun dismiss(){
        dialog.dismiss()
    }

}
