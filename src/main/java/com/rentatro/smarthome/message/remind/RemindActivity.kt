package com.rentatro.smarthome.message.remind

import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.message.RemindType

class RemindActivity: BaseActivity() {
    private var mRemindType: RemindType?= null
    var remindFragment: RemindFragment?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remind)
        var color = ContextCompat.getColor(this, R.color.white)
        window.statusBarColor = color
        setLightStatusBar()
        setLightToolBar(getString(R.string.message_detail), true)

        // The "remind" extra must be a RemindType. Without it mRemindType stays null, no fragment
        // is added and the unread lookup gets a null type.
        if (intent.hasExtra("remind")) {
            mRemindType = intent.getSerializableExtra("remind") as RemindType
        }

        val tvContent = findViewById<TextView>(R.id.tv_content)
        mRemindType?.let {
            tvContent.text = getString(it.des).replace("\n", "")
        }

        val tvDesc = findViewById<TextView>(R.id.tv_desc)
        mRemindType?.info?.let {
            tvDesc.text = getString(it)
        }

        // Floor heat, air conditioner, fresh air and water share RemindFragment. Low power has its
        // own fragment, and any other type leaves fl_device_list empty.
        if (mRemindType?.type == RemindManage.DEVICE_REMIND.FLOOR_HEAT.value ||
            mRemindType?.type == RemindManage.DEVICE_REMIND.AIR_COND.value ||
            mRemindType?.type == RemindManage.DEVICE_REMIND.FRESH_AIR.value ||
            mRemindType?.type == RemindManage.DEVICE_REMIND.WATER.value) {
            mRemindType?.let { reminder ->
                remindFragment = RemindFragment.newInstance(reminder)
                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved.
                supportFragmentManager.beginTransaction().replace(R.id.fl_device_list, remindFragment!!).commitAllowingStateLoss()
            }
        } else if (mRemindType?.type == RemindManage.DEVICE_REMIND.LOW_POWER.value) {
            mRemindType?.let { reminder ->
                supportFragmentManager.beginTransaction().replace(R.id.fl_device_list, RemindLowPowerFragment.newInstance(reminder)).commitAllowingStateLoss()
            }
        }

        updateUnread()
    }

    private fun updateUnread() {
        val num = MyApplication.remindManager.getUnReadNum(mRemindType?.type)
        // A null datas list counts as size 0.
        val size = if (mRemindType?.reminderUI?.datas == null) {
            0
        } else {
            mRemindType?.reminderUI?.datas!!.size
        }

        // Unread marking is sent only when both the unread count and the reminder list are above
        // zero. The completion callback is ignored.
        if (num != null && num > 0 && size > 0) {
            val infos = MyApplication.remindManager.getUnReadInfos(mRemindType?.reminderUI)
            infos?.let {
                MyApplication.alarmManager.updateUnread(it, mUserId, mToken) {

                }
            }
        }
    }

    override fun onBackPressed() {
        // -1 is Activity.RESULT_OK, so the caller gets an OK result on back.
        setResult(RESULT_OK)
        super.onBackPressed()
    }
}
