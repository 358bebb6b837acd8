/*
 * Builds a compound view for a smart door lock card by inflating the door_lock layout into itself
 * when it is constructed. Once setOnClicks is called, tapping a label opens either the lock-record
 * screen or the user-management screen, passing the given position as an extra.
 */
package com.rentatro.smarthome.safe

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.rentatro.smarthome.R

/**
 * 智能门锁
 */

class SmartDoorLock @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var mTvOpenLockRecord: TextView
    private lateinit var mView: View
    private lateinit var oTvUserMan: TextView

    init {
        initView()
    }

    private fun initView() {
        // Passing this as root attaches the layout to this FrameLayout and returns this view, so
        // the lookups below find children of the inflated layout.
        mView = inflate(context, R.layout.door_lock, this)
        mTvOpenLockRecord = mView.findViewById(R.id.tv_open_lock_record)
        oTvUserMan = mView.findViewById(R.id.tv_user_man)
    }

    /**
     * Until this is called the two labels have no click handlers; calling it again replaces both
     * handlers with ones carrying the new position.
     */
    fun setOnClicks(position:Int) {
         // 开锁记录跳转
        mTvOpenLockRecord.setOnClickListener {
           var intent = Intent(context,OpenLockHistoryActivity::class.java)
            intent.putExtra("position",position)
            context.startActivity(intent)
        }
        // 用户管理跳转
        oTvUserMan.setOnClickListener {
            var intent = Intent(context,UserManageActivity::class.java)
            intent.putExtra("position",position)
            context.startActivity(intent)
        }
    }

}
