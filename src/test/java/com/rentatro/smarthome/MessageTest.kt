/*
 * Exercises the message centre, its alarm and reminder screens, and push handling under
 * Robolectric, checking screens against the place "home-sunny-01" in cloud.state. home signs in
 * and reaches Main3Activity, and messageCentre opens MessageActivity from there. Badge numbers are
 * read from private QBadgeView fields by reflection, and cloudHome reads or edits the place while
 * holding the cloud.state monitor. back takes a child through back press and destruction before
 * its result reaches the parent, and push sends a JPush custom-message broadcast to the app.
 */
package com.rentatro.smarthome

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.objs
import cloud.str
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.service.JPushMessageReceiver
import com.google.gson.JsonObject
import com.rentatro.smarthome.login.EmailLoginActivity
import com.rentatro.smarthome.login.JoinHomeActivity
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.manager.HomeManager
import com.rentatro.smarthome.message.MessageActivity
import com.rentatro.smarthome.message.deviceAlarm.AlarmDetailActivity
import com.rentatro.smarthome.message.deviceAlarm.AlarmHistoryListActivity
import com.rentatro.smarthome.message.deviceAlarm.AlarmListActivity
import com.rentatro.smarthome.message.infrared.InfraredAlarmActivity
import com.rentatro.smarthome.message.lock.LockAlarmActivity
import com.rentatro.smarthome.message.remind.RemindActivity
import com.rentatro.smarthome.splash.AppIntroActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import q.rorbin.badgeview.QBadgeView

class MessageTest : AppTest() {

    private fun home(): Main3Activity {
        signedIn(); start()
        return next(Main3Activity::class.java)
    }

    private fun messageCentre(main: Main3Activity): MessageActivity {
        (main.findViewById<View>(R.id.iv_message).parent as View).performClick()
        return next(MessageActivity::class.java)
    }

    /**
     * Reads a private field by name, so a renamed field fails with NoSuchFieldException and a
     * field of another type fails the cast.
     */
    private fun badge(owner: Any, field: String) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(owner) as QBadgeView

    /** The row at [position] of a list once it is drawn. */
    private fun row(activity: Activity, listId: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(listId)
        idleUntil(what = "row $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Back from [child]: it finishes and is destroyed, and its result reaches [parent] as Android hands it on. */
    private fun back(child: Activity, parent: Activity) {
        child.onBackPressed()
        @Suppress("UNCHECKED_CAST")
        val controllers = AppTest::class.java.getDeclaredField("controllers").apply { isAccessible = true }.get(this) as List<ActivityController<*>>
        // Pause, stop and destroy run in lifecycle order, so the child's teardown is done before
        // its result is delivered.
        controllers.first { it.get() === child }.pause().stop().destroy()
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    private fun <T> cloudHome(block: (JsonObject) -> T): T =
        synchronized(cloud.state) { block(cloud.state.placeByHome("home-sunny-01")!!) }

    /**
     * Returns null when no item of that kind has the given _id, which the deletion checks rely on.
     */
    private fun item(kind: String, id: String) = cloudHome { h -> h.arr(kind).objs().firstOrNull { it.str("_id") == id } }

    private fun push(extra: String) {
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_MESSAGE)
            .putExtra(JPushMessageReceiver.EXTRA_EXTRA, extra))
    }

    @Test
    fun unreadCountsReachTheHomeBadgeAndTheMessageCentre() {
        // With counts cleared, the home badge and the centre rows are set only from what the app
        // loads.
        MyApplication.alarmManager.clear() // no counts yet, as in a new process
        val main = home()
        val homeTab = main.supportFragmentManager.fragments.first { it is HomeFragment }
        // The test expects -1 on the home badge, 2 on the device alarm row and -1 on the other two
        // rows.
        idleUntil(what = "home badge") { badge(homeTab, "badge").badgeNumber == -1 }
        val centre = messageCentre(main)
        assertEquals(2, badge(centre, "badgeDeviceAlarm").badgeNumber)
        assertEquals(-1, badge(centre, "badgeInfraredDefence").badgeNumber)
        assertEquals(-1, badge(centre, "badgeLockAlarm").badgeNumber)
    }

    @Test
    fun messageCentreShowsAlarmRowsAndTheReminderGrid() {
        val centre = messageCentre(home())
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.rl_infrared_defence).visibility)
        assertEquals(View.VISIBLE, centre.findViewById<View>(R.id.rl_door_lock).visibility)
        // Waiting for position 4 makes sure the reminder grid is bound before its texts are read.
        row(centre, R.id.rl_device_remind, 4)
        // Line breaks are dropped because grid labels may wrap onto two lines.
        val grid = texts(centre).map { it.replace("\n", "") }
        assertTrue(grid.toString(), grid.containsAll(listOf("地暖低温保护开启提醒", "空调滤网清洗提醒", "净水设备维护提醒", "设备低电量提醒")))
    }

    @Test
    fun deviceAlarmIsReadThenSolvedOrIgnored() {
        val centre = messageCentre(home())
        centre.findViewById<View>(R.id.rl_device_alarm).performClick()
        val list = next(AlarmListActivity::class.java)
        row(list, R.id.rlAlarmList, 3)
        assertTrue(texts(list).toString(), texts(list).containsAll(listOf("高级别报警", "燃气报警器报警", "低级别报警", "空气检测仪报警")))

        // Position 1 is the gas alarm, the one the checks below read as alarm-gas-1.
        row(list, R.id.rlAlarmList, 1).performClick()
        val detail = next(AlarmDetailActivity::class.java)
        idleUntil(what = "alarm read") { item("alarms", "alarm-gas-1")!!.get("unread").asBoolean.not() }
        // Reading one alarm lowers the device alarm count from 2 to 1 in the still-open centre.
        idleUntil(what = "centre count") { badge(centre, "badgeDeviceAlarm").badgeNumber == 1 }
        detail.findViewById<View>(R.id.btSolved).performClick()
        idleUntil(what = "solved") { texts(detail).contains("手动处理（李明）") }
        assertEquals(1, item("alarms", "alarm-gas-1")!!.get("status").asInt)
        // The count must reach 2, so one such operation exists before this action.
        idleUntil(what = "operation") { cloudHome { h -> h.arr("operations").objs().count { it.str("operation") == "处理报警" } == 2 } }
        back(detail, list)
        idleUntil(what = "list refresh") { !texts(list).contains("燃气报警器报警") }

        // With the gas alarm gone, position 1 now holds alarm-co2-1.
        row(list, R.id.rlAlarmList, 1).performClick()
        val detail2 = next(AlarmDetailActivity::class.java)
        idleUntil { detail2.findViewById<View>(R.id.csSolve).visibility == View.VISIBLE }
        detail2.findViewById<View>(R.id.btIgnore).performClick()
        idleUntil(what = "ignored") { texts(detail2).any { it.startsWith("已忽略") } }
        // single() requires exactly one ignore entry, and that entry must name the signed-in
        // owner.
        assertEquals("user-li-ming", item("alarms", "alarm-co2-1")!!.arr("ignoredBy").objs().single().str("userId"))
        idleUntil(what = "operation") { cloudHome { h -> h.arr("operations").objs().any { it.str("operation") == "忽略报警" } } }
        back(detail2, list)
        // With both alarms handled, the list shows its empty view.
        idleUntil(what = "empty list") { list.findViewById<View>(R.id.llEmpty).visibility == View.VISIBLE }
    }

    @Test
    fun alarmHistoryShowsWhoHandledOrIgnored() {
        val centre = messageCentre(home())
        centre.findViewById<View>(R.id.rl_device_alarm).performClick()
        val list = next(AlarmListActivity::class.java)
        list.mToolbar.menu.performIdentifierAction(R.id.action_history_record, 0)
        val history = next(AlarmHistoryListActivity::class.java)
        row(history, R.id.rlAlarmList, 1)
        assertTrue(texts(history).toString(), texts(history).containsAll(listOf("水浸传感器报警", "手动处理", "空气检测仪报警", "已忽略")))
        row(history, R.id.rlAlarmList, 1).performClick()
        val detail = next(AlarmDetailActivity::class.java)
        idleUntil(what = "handled by") { texts(detail).contains("手动处理（李明）") }
        back(detail, history)
        row(history, R.id.rlAlarmList, 0).performClick()
        val ignored = next(AlarmDetailActivity::class.java)
        idleUntil(what = "ignored by") { texts(ignored).contains("已忽略（李明）") }
    }

    @Test
    fun infraredAndLockAlarmsAreListedReadAndDeleted() {
        val centre = messageCentre(home())
        centre.findViewById<View>(R.id.rl_infrared_defence).performClick()
        val infrared = next(InfraredAlarmActivity::class.java)
        row(infrared, R.id.recyclerview, 1)
        assertTrue(texts(infrared).toString(), texts(infrared).containsAll(listOf("客厅窗户", "入户门")))
        idleUntil(what = "infrared read") { !item("alarms", "alarm-ir-1")!!.get("unread").asBoolean }
        row(infrared, R.id.recyclerview, 1).findViewById<View>(R.id.tv_delete).performClick()
        idleUntil(what = "deleted") { item("alarms", "alarm-ir-2") == null && !texts(infrared).contains("入户门") }

        centre.findViewById<View>(R.id.rl_door_lock).performClick()
        val lock = next(LockAlarmActivity::class.java)
        row(lock, R.id.recyclerview, 0).findViewById<View>(R.id.tv_delete).performClick()
        idleUntil(what = "lock alarm gone") { item("alarms", "alarm-lock-1") == null }
        idleUntil(what = "empty") { lock.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
    }

    @Test
    fun remindersAreChangedSwitchedOnAndListed() {
        val centre = messageCentre(home())
        fun open(position: Int): RemindActivity {
            row(centre, R.id.rl_device_remind, position).performClick()
            return next(RemindActivity::class.java)
        }
        // Position 3 in this test is the water-purifier reminder; positions 0 and 4 are used
        // below.
        val water = open(3)
        row(water, R.id.recyclerview, 0).findViewById<View>(R.id.bt_action).performClick()
        idleUntil(what = "backflush changed") { item("reminders", "rem-backflush")!!.get("status").asInt == 1 }
        assertEquals(false, item("reminders", "rem-backflush")!!.get("unread").asBoolean)
        idleUntil(what = "the screen to take the answer") { shadowOf(water).resultCode == Activity.RESULT_OK }
        back(water, centre)

        // The floor-heat step waits until the MQTT session reports status 1, because its change is
        // checked on the device's setProt property.
        idleUntil(what = "the MQTT session") { MyApplication.mqttHelper?.mqttConnectStatus == 1 }
        Thread.sleep(500)
        val floorHeat = open(0)
        row(floorHeat, R.id.recyclerview, 0).findViewById<View>(R.id.bt_action).performClick()
        idleUntil(what = "setProt reminder") { item("reminders", "rem-setprot")!!.get("status").asInt == 1 }
        assertEquals("1", cloudHome { h -> cloud.state.device(h, "dev-floorheat")!!.getAsJsonObject("properties").get("setProt").asString })
        idleUntil(what = "the screen to take the answer") { shadowOf(floorHeat).resultCode == Activity.RESULT_OK }
        back(floorHeat, centre)

        val lowPower = open(4)
        row(lowPower, R.id.recyclerview, 0)
        assertTrue(texts(lowPower).toString(), texts(lowPower).contains("一楼卫生间水浸传感器"))
    }

    @Test
    fun pushAliasFollowsLoginAndLogout() {
        start()
        next(AppIntroActivity::class.java).findViewById<View>(R.id.bt_enter_app).performClick()
        next(LoginActivity::class.java).findViewById<View>(R.id.tv_email_login).performClick()
        val login = next(EmailLoginActivity::class.java)
        login.findViewById<View>(R.id.check_box).performClick()
        login.findViewById<EditText>(R.id.tie_email).setText("zhaolei@example.com")
        login.findViewById<EditText>(R.id.tie_password).setText("123456")
        login.findViewById<View>(R.id.bt_login).performClick()
        val join = next(JoinHomeActivity::class.java)
        // The push alias is the user id once login succeeds, and it is null again after logout.
        assertEquals("user-zhao-lei", JPushInterface.alias)
        join.findViewById<View>(R.id.bt_logout).performClick()
        next(LoginActivity::class.java)
        assertEquals(null, JPushInterface.alias)
    }

    @Test
    fun pushJoinOpensTheHomeAndAlarmPushRefreshesTheBadge() {
        // The static flag is reset so the app starts in the not-joined state.
        HomeManager.isJoined = false // as in a new process
        signedIn("user-zhao-lei", "tok-zhao-lei-0001")
        start()
        next(JoinHomeActivity::class.java)
        // The member id is added to cloud.state before the join push, so the app's reload finds
        // the membership.
        cloudHome { it.arr("memberIds").add("user-zhao-lei") }
        push("""{"type":"join"}""")
        val main = next(Main3Activity::class.java)
        val homeTab = main.supportFragmentManager.fragments.first { it is HomeFragment }
        idleUntil(what = "home badge") { badge(homeTab, "badge").badgeNumber == -1 }
        // Every alarm and reminder is marked read first, so after the alarm push the home badge
        // must drop to 0.
        cloudHome { h -> (h.arr("alarms").objs() + h.arr("reminders").objs()).forEach { it.addProperty("unread", false) } }
        push("""{"deviceId":"dev-gas"}""")
        idleUntil(what = "badge cleared") { badge(homeTab, "badge").badgeNumber == 0 }
    }
}
