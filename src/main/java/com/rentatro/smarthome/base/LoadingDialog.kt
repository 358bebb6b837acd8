/*
 * Wraps a non-cancelable Dialog with one text line, and can close it on its own after a number of
 * seconds. A background thread sleeps and then dismisses. mShowId is a counter that each dismiss
 * raises, so a timer from an earlier show cannot close a later one. For example, show(3), then
 * dismiss and show again within 3 s: the first timer finds the id changed and does nothing.
 */
package com.rentatro.smarthome.base

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView

import com.rentatro.smarthome.R

class LoadingDialog(val context: Context) {

    private var mDialog: Dialog
    private var mContent: TextView
    @Volatile
    private var mShowId = 0

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null)
        mContent = view.findViewById(R.id.tv_content) as TextView
        mDialog = Dialog(context, R.style.BaseDialog)
        mDialog.setContentView(view)
        mDialog.setCanceledOnTouchOutside(false)
    }

    fun isShow(): Boolean {
        return mDialog.isShowing
    }

    fun show(duration: Int = 5) {
        if (isShow()) return
        mDialog.show()
        // The current id is captured so the timer can check that no dismiss happened during its
        // sleep.
        val id = mShowId

        Thread {
            Thread.sleep(duration * 1000L)
            if (isShow() && id == mShowId) {
                dismiss()
            }
        }.start()
    }

    fun show(text: String, duration: Int) {
        if (isShow()) return
        mContent.text = text
        mDialog.show()
        val id = mShowId
        Thread {
            Thread.sleep(duration * 1000L)
            if (isShow() && id == mShowId) {
                dismiss()
            }
        }.start()
    }

    /**
     * Empty text shows the default loading string through the no-argument show(), which starts no
     * timer.
     */
    fun show(text: String? = "") {
        if (text!!.isNotEmpty()) {
            mContent.text = text
            mDialog.show()
        } else {
            mContent.text = context.getString(R.string.loading)
            show()
        }

    }

    fun show() {
        mDialog.show()
    }

    fun dismiss() {
        mShowId++
        if (mDialog.isShowing)
            mDialog.dismiss()
    }

}
