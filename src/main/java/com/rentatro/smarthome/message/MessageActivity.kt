/*
 * Shows a message center with rows for device alarms, infrared security alarms and door-lock
 * alarms, plus a three-column grid of reminder types. Each alarm row opens its own list screen.
 * onCreate builds the alarm rows and their badges, then requests reminders, and only then
 * registers for EventBus events. The infrared and lock rows and badges exist only when the device
 * type map holds at least one id for "security" or "lock". Reminder data always passes through
 * setRemindData, which runs after the first load, after RemindActivity returns OK, and on each
 * "alarm_unread" message.
 */
package com.rentatro.smarthome.message

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.GridSpacingItemDecoration
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.remind.ReminderUI
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.message.deviceAlarm.AlarmListActivity
import com.rentatro.smarthome.message.infrared.InfraredAlarmActivity
import com.rentatro.smarthome.message.lock.LockAlarmActivity
import com.rentatro.smarthome.message.remind.RemindActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import q.rorbin.badgeview.QBadgeView

class MessageActivity : BaseActivity() {

    private lateinit var badgeInfraredDefence: QBadgeView
    private lateinit var badgeDeviceAlarm: QBadgeView
    private lateinit var badgeLockAlarm: QBadgeView


    private var remindTypeAdapter: RemindTypeAdapter? = null

    lateinit var rlDeviceRemind:RecyclerView
    /**
     * The four lists below are index-aligned: entry i here pairs with the description, image and
     * info resources at index i, so adding or reordering a type means changing all four the same
     * way.
     */
    val remindShowTypeList = mutableListOf(RemindManage.DEVICE_REMIND.FLOOR_HEAT.value,
            RemindManage.DEVICE_REMIND.AIR_COND.value,RemindManage.DEVICE_REMIND.FRESH_AIR.value
            ,RemindManage.DEVICE_REMIND.WATER.value,RemindManage.DEVICE_REMIND.LOW_POWER.value)

    val remindDesArray = mutableListOf(R.string.floor_heat_low_temp_protec_open_remind,
            R.string.air_cond_filter_clean_remind,R.string.fresh_air_filter_clean_remind,
            R.string.water_process_repair_remind,R.string.device_low_power_remind)
    val remindImgArray = mutableListOf(R.drawable.msg_heat_protec,
            R.drawable.icon_device_air_cond,R.drawable.icon_device_fresh_air,
            R.drawable.msg_water_proce_clean,R.drawable.msg_low_power)
    val remindInfoArray = mutableListOf(R.string.floor_heat_low_temp_protec_info,
          R.string.air_cond_filter_clean_remind_info,R.string.fresh_air_filter_clean_remind_info,
            R.string.water_process_repair_remind_info,R.string.device_low_power_remind_info)

    /**
     * Rebuilt by setRemindData and handed to the adapter, so adapter positions index straight into
     * this list in the click listener.
     */
    val remindTypeList = mutableListOf<RemindType>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.msg_center), true)
        initAlarm()
        initRemind()
        // Registering after initAlarm means badgeDeviceAlarm, which has no initialization check,
        // already exists when the first event arrives.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops main-thread events from reaching an activity
        // that is being torn down.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Each holds the first id of the "security" or "lock" list and is sent as the "deviceId"
     * extra; each stays null when no such device exists.
     */
    private var mInfraredDeviceId:String? = null
    private var mDoorDeviceId:String? = null
    private fun initAlarm() {
        val rlDeviceAlarm = findViewById<RelativeLayout>(R.id.rl_device_alarm)
        rlDeviceAlarm.setOnClickListener {
            startActivity(Intent(this,AlarmListActivity::class.java))
        }
        badgeDeviceAlarm =  QBadgeView(this)
        badgeDeviceAlarm.bindTarget(rlDeviceAlarm)
        badgeDeviceAlarm.setBadgeTextSize(10f, true)
        badgeDeviceAlarm.badgeGravity = Gravity.CENTER_VERTICAL or  Gravity.END
        // The last argument marks the offsets as dp, so the badge sits 24dp in from the row's end
        // edge and is vertically centered.
        badgeDeviceAlarm.setGravityOffset(24f, 0f, true)
        setBadgeDeviceAlarm()
        val rlInfraredDefence = findViewById<RelativeLayout>(R.id.rl_infrared_defence)
        // The map value is cast to a nullable List<String>; a missing key or an empty list gives
        // size 0, which hides the row. Only the first id is ever used.
        if ((MyApplication.deviceManager.deviceTypeMap["security"] as List<String>?)?.size?:0>0){
            rlInfraredDefence.visibility = View.VISIBLE
            mInfraredDeviceId =(MyApplication.deviceManager.deviceTypeMap["security"] as List<String>?)?.get(0)
            rlInfraredDefence.setOnClickListener {
                val intent = Intent(this, InfraredAlarmActivity::class.java)
                intent.putExtra("deviceId",mInfraredDeviceId)
                startActivity(intent)

            }
            badgeInfraredDefence =  QBadgeView(this)
            badgeInfraredDefence.bindTarget(rlInfraredDefence)
            badgeInfraredDefence.badgeGravity = Gravity.CENTER_VERTICAL or  Gravity.END
            badgeInfraredDefence.setGravityOffset(24f, 0f, true)
            setBadgeInfraredDefence()
        }else{
            rlInfraredDefence.visibility = View.GONE
        }

        val rlDoorLock = findViewById<RelativeLayout>(R.id.rl_door_lock)
        if ((MyApplication.deviceManager.deviceTypeMap["lock"] as List<String>?)?.size?:0>0){
            rlDoorLock.visibility = View.VISIBLE
            mDoorDeviceId =(MyApplication.deviceManager.deviceTypeMap["lock"] as List<String>?)?.get(0)
            rlDoorLock.setOnClickListener {
                val intent = Intent(this, LockAlarmActivity::class.java)
                intent.putExtra("deviceId",mDoorDeviceId)
                startActivity(intent)
            }
            badgeLockAlarm =  QBadgeView(this)
            badgeLockAlarm.bindTarget(rlDoorLock)
            badgeLockAlarm.badgeGravity = Gravity.CENTER_VERTICAL or  Gravity.END
            badgeLockAlarm.setGravityOffset(24f, 0f, true)
            setBadgeLockAlarm()
        }else{
            rlDoorLock.visibility = View.GONE
        }
    }


    private fun setBadgeLockAlarm(){
        // The badge only exists when a lock device is present
        if (!::badgeLockAlarm.isInitialized) return
        val num = MyApplication.alarmManager.unReadData?.lockUnreadNum ?:0
        if (num > 0){
            // A negative badge number makes QBadgeView draw a plain dot instead of a count, and 0
            // hides the badge, so lock alarms show only presence, never a number.
            badgeLockAlarm.badgeNumber = -1
        }else{
            badgeLockAlarm.badgeNumber = 0
        }
    }

    private fun setBadgeInfraredDefence(){
        // The badge only exists when a security device is present
        if (!::badgeInfraredDefence.isInitialized) return
        val num = MyApplication.alarmManager.unReadData?.infraUnreadNum ?:0
        if (num > 0){
            badgeInfraredDefence.badgeNumber = -1
        }else{
            badgeInfraredDefence.badgeNumber = 0
        }
    }

    private fun setBadgeDeviceAlarm(){
        // Unlike the infrared and lock badges, this one shows the real count, so 3 unread alarms
        // show "3". A null unReadData counts as 0 and hides it.
        val num = MyApplication.alarmManager.unReadData?.alarmUnreadNum ?:0
        if (num > 0){
            badgeDeviceAlarm.badgeNumber = num
        }else{
            badgeDeviceAlarm.badgeNumber = 0
        }
    }

    private fun initRemind(){
        rlDeviceRemind = findViewById(R.id.rl_device_remind)
        remindTypeAdapter =  RemindTypeAdapter(this)
        // Three columns, matching the span count passed to GridSpacingItemDecoration below.
        rlDeviceRemind.layoutManager = GridLayoutManager(this,3)
        val spacing = resources.getDimensionPixelSize(R.dimen.spacing)
        rlDeviceRemind.addItemDecoration(GridSpacingItemDecoration(3,spacing,spacing,false,0))
        rlDeviceRemind.adapter = remindTypeAdapter

        showLoading()
        // The success callback switches to the UI thread before it dismisses the loader and fills
        // the grid.
        MyApplication.remindManager.getRemind(mUserId,
                mToken,
                responseListener = {
                    runOnUiThread {
                        dismissLoading()
                        setRemindData(it)
                    }
                },
                disposeErrorListener ={
                    dismissLoading()
                }
        )

        remindTypeAdapter?.setOnItemClickListener(object : RemindTypeAdapter.OnItemClickListener{
            override fun OnItemClick(view: View, position: Int) {
                // The bounds check drops clicks whose position is outside the current
                // remindTypeList. Entries with a null or empty type open nothing.
                if (position > -1 &&position < remindTypeList.size){
                    if (remindTypeList[position].type?.isNotEmpty() == true){

                        val intent = Intent(this@MessageActivity,RemindActivity::class.java)
                        intent.putExtra("remind",remindTypeList[position])
                        // The result comes back to onActivityResult, which reloads the grid only
                        // for this request code and RESULT_OK.
                        startActivityForResult(intent,REQUEST_CODE_REMIND)
                    }

                }
            }

        })

    }

    /**
     * Only keys listed in remindShowTypeList become items, in that list's fixed order, and any
     * other keys are ignored. For example, data holding WATER and FLOOR_HEAT gives two items,
     * floor heat first and water second, whatever the map's order.
     */
    fun setRemindData(data:Map<String,ReminderUI>){
        val tvDeviceRemindLabel = findViewById<TextView>(R.id.tv_device_remind_label)
        if (data.isEmpty()){
            tvDeviceRemindLabel.visibility = View.GONE
        }else{
            tvDeviceRemindLabel.visibility = View.VISIBLE
        }
        remindTypeList.clear()
        remindShowTypeList.forEachIndexed { index, s ->
            if (data[s] != null){
                // The unread count always starts at 0 here, and the matching ReminderUI rides
                // along to RemindActivity.
                remindTypeList.add(RemindType(s,remindImgArray[index],remindDesArray[index],remindInfoArray[index],0,data[s]))
            }
        }

        remindTypeAdapter?.setData( remindTypeList)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REMIND){
            // Reads the remind manager's typesMap instead of calling getRemind again, so no
            // loading indicator is shown.
            setRemindData(MyApplication.remindManager.typesMap)
        }
    }

    companion object {
        const val REQUEST_CODE_REMIND = 700
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttMsgReceive(messageWrap: MessageWrap) {
        // Other messages are ignored. This one refreshes all three badges and the reminder grid
        // from data the managers already hold.
        if (messageWrap.message == "alarm_unread"){
            setBadgeDeviceAlarm()
            setBadgeInfraredDefence()
            setBadgeLockAlarm()
            setRemindData(MyApplication.remindManager.typesMap)
        }
    }
}
