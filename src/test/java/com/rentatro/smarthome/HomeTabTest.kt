/*
 * Checks the home tab of the main screen and the screens it leads to. It covers the header's home
 * name, weather, greeting and message badge; the network, MQTT and hub status line; the project
 * switch; the recent-operation grid; the my-room list; and the floor plan. A test may change the
 * cloud's home first, and then openHome signs in, starts the app and waits for the greeting. Lists
 * are measured and laid out by hand before their rows are read, and searches over visible views
 * find a room, tab or icon by its text or picture. A screen that edits data is finished and its
 * result handed back through finishWithResult, after which the calling screen must show the
 * change; reads of cloud.state after the start run inside synchronized blocks on it.
 */
package com.rentatro.smarthome

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cloud.arr
import cloud.jsonOf
import cloud.o
import cloud.objMap
import cloud.objs
import cloud.str
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonArray
import com.rentatro.smarthome.device.DeviceLightActivity
import com.rentatro.smarthome.floor.FloorListActivity
import com.rentatro.smarthome.floor.RoomListActivity
import com.rentatro.smarthome.message.MessageActivity
import com.rentatro.smarthome.safe.SecurityActivity
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.ui.home.HomeFragment
import com.rentatro.smarthome.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import q.rorbin.badgeview.QBadgeView
import java.io.File

class HomeTabTest : AppTest() {

    /**
     * The home is the first place holding a "home" object; first throws NoSuchElementException
     * when none does.
     */
    private val home get() = cloud.state.places.first { it.o("home") != null }
    /**
     * The !! fails the test at once for an id that cloud.state.device does not resolve.
     */
    private fun device(id: String) = cloud.state.device(home, id)!!
    /**
     * Returns the ids of the user's my rooms in stored order. The tests compare whole lists, so
     * both order and duplicates matter.
     */
    private fun myRooms() = home.objMap("myRooms").arr("user-li-ming").objs().map { it.str("_id") }

    private fun openHome(): Main3Activity {
        signedIn()
        start()
        val main = next(Main3Activity::class.java)
        // The greeting with the seeded user's name marks a loaded header.
        idleUntil(what = "the home header") { texts(main).any { it.contains("李明") } }
        return main
    }

    /** Lays out a list as the screen would, and returns its rows. */
    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView creates its rows only in a layout pass, so the list is measured and laid
        // out at exactly 720 × 4000 pixels. The tall height lets rows far below a phone screen be
        // bound too.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 4000)
        // Returns only the attached children, in layout order.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Joins the texts of all TextViews under v depth-first with spaces. Other views add an empty
     * string, so extra spaces can appear, and the tests only use contains on the result.
     */
    private fun textOf(v: View): String = when (v) {
        is TextView -> v.text.toString()
        is ViewGroup -> (0 until v.childCount).joinToString(" ") { textOf(v.getChildAt(it)) }
        else -> ""
    }

    /**
     * Gives the view only while isShown, meaning it and all its ancestors are visible, and null
     * otherwise.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).takeIf { it.isShown }

    /** The view showing [text] on the screen (a room on the floor plan, a row, a tab). */
    private fun Activity.viewWithText(text: String): View {
        var found: View? = null
        fun walk(v: View) {
            // Stops at the first match and skips any subtree whose root is INVISIBLE or GONE. The
            // text must match exactly, and the first match in child order wins.
            if (found != null || v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.toString() == text) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(window.decorView)
        // The failure lists the screen's texts, showing what was there instead.
        return found ?: throw AssertionError("no \"$text\" in ${texts(this)}")
    }

    /** Whether the screen shows the picture [resId]. */
    private fun Activity.drawn(resId: Int): Boolean {
        // Drawables from one resource share a ConstantState, so comparing it matches the picture
        // even though getDrawable returns a new object each time.
        val state = getDrawable(resId)!!.constantState
        // Only VISIBLE views and their subtrees are searched, and an ImageView without a drawable
        // never matches.
        fun walk(v: View): Boolean = v.visibility == View.VISIBLE && ((v is ImageView && v.drawable?.constantState == state) ||
            (v is ViewGroup && (0 until v.childCount).any { walk(v.getChildAt(it)) }))
        return walk(window.decorView)
    }

    /**
     * performIdentifierAction returns false when no item runs, so the assert fails for a missing
     * or disabled menu item.
     */
    private fun Toolbar.tap(itemId: Int) = assertTrue(menu.performIdentifierAction(itemId, 0))

    private fun finishWithResult(caller: Activity, callee: Activity) {
        val result = shadowOf(callee)
        // The callee must already have finished itself, for example after its save.
        assertTrue(callee.isFinishing)
        // receiveResult matches the callee's launch intent to the caller's request and passes the
        // result code and data the callee set.
        shadowOf(caller).receiveResult(callee.intent, result.resultCode, result.resultIntent)
    }

    @Test
    fun headerShowsHomeWeatherGreetingBadgeAndNetworkLine() {
        val main = openHome()
        val shown = texts(main)
        // The home name and area must match exactly; the list doubles as the failure message.
        assertTrue(shown.toString(), shown.containsAll(listOf("阳光家园", "上海市 浦东新区")))
        // The temperature and the air quality label only need substring matches.
        assertTrue(shown.toString(), shown.any { it.contains("23") } && shown.any { it.contains("良") })
        // unread alarms in the seed: the message icon carries the badge and opens the message centre
        val fragment = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().single()
        // The badge is a private field of HomeFragment read by reflection, so renaming it breaks
        // this line with NoSuchFieldException.
        val badge = HomeFragment::class.java.getDeclaredField("badge").apply { isAccessible = true }.get(fragment) as QBadgeView
        idleUntil(what = "the badge") { badge.badgeNumber != 0 }
        // The icon's parent is clicked when it is a View, otherwise the icon itself. A parent that
        // ignores the click is not retried on the icon.
        main.findViewById<View>(R.id.iv_message).let { (it.parent as? View)?.performClick() ?: it.performClick() }
        next(MessageActivity::class.java)
        // the network goes: the status line says so and opens the system settings
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idleUntil(what = "the status line") { main.shown(R.id.tvNetOrMQTTError) != null }
        main.findViewById<View>(R.id.tvNetOrMQTTError).performClick()
        // Clicking the status line starts the system settings screen.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    /**
     * Returns the status line's text, or null while it is hidden or not a TextView.
     */
    private fun Activity.statusLine() = (shown(R.id.tvNetOrMQTTError) as? TextView)?.text?.toString()

    @Test
    fun offlineStartShowsTheCachedWeatherAndGreetingAndTheMqttLine() {
        // A full first run leaves the weather cached in filesDir/weather_data, and the test waits
        // for that file before stopping the cloud.
        openHome().finish()
        idleUntil(what = "the weather cached") { File(app.filesDir, "weather_data").exists() }
        cloud.stop()
        // The second start runs with the cloud stopped, so the greeting, temperature and air
        // quality label must come from the cache, and the status line must report the MQTT error.
        start()
        val main = next(Main3Activity::class.java)
        idleUntil(what = "the cached header") { texts(main).let { t -> t.any { it.contains("李明") } && t.any { it.contains("23") } && t.any { it.contains("良") } } }
        idleUntil(what = "the MQTT line") { main.statusLine() == main.getString(R.string.MQTT_error) }
    }

    @Test
    fun hubGoingOfflineShowsTheHubLine() {
        val main = openHome()
        // Waits until the app's roomTemp equals the hub's, so the empty status line below is
        // checked after the hub has reported.
        idleUntil(what = "the hub's first report") {
            MyApplication.deviceManager.deviceMap["dev-ac"]?.properties?.get("roomTemp")?.value == synchronized(cloud.state) { device("dev-ac").o("properties")!!.str("roomTemp") }
        }
        assertEquals(null, main.statusLine())
        // Taking the hub offline must then turn the status line into hub_error.
        cloud.hub.goOffline()
        idleUntil(what = "the hub line") { main.statusLine() == main.getString(R.string.hub_error) }
    }

    @Test
    fun greetingFollowsTheNicknameChange() {
        val main = openHome()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_me
        // The avatar is clicked only once it is shown on the me tab.
        idleUntil { main.findViewById<View>(R.id.meAvatar)?.isShown == true }
        main.findViewById<View>(R.id.meAvatar).performClick()
        val me = next(com.rentatro.smarthome.me.MeActivity::class.java)
        me.findViewById<View>(R.id.rlModifyNickname).performClick()
        val modify = next(com.rentatro.smarthome.me.ModifyNameActivity::class.java)
        // The name is set directly on the field, and saving then finishes the screen.
        modify.findViewById<TextView>(R.id.etName).text = "明哥"
        modify.findViewById<View>(R.id.btSave).performClick()
        idleUntil(what = "the save") { modify.isFinishing }
        // The result goes back to the me screen, and the main screen's greeting must then show the
        // new nickname.
        finishWithResult(me, modify)
        idleUntil(what = "the greeting") { texts(main).any { it.contains("明哥") } }
    }

    @Test
    fun titleSwitchesToTheProject() {
        val main = openHome()
        main.findViewById<TextView>(R.id.tv_title).performClick()
        // Tapping the title adds a dialog fragment tagged "SwitchHomeDialog".
        idleUntil(what = "the switch dialog") { main.supportFragmentManager.findFragmentByTag("SwitchHomeDialog") != null }
        val dialog = (main.supportFragmentManager.findFragmentByTag("SwitchHomeDialog") as DialogFragment).dialog!!
        // The project is picked from the radio group by a label containing "装修" and then
        // confirmed.
        val group = dialog.findViewById<RadioGroup>(R.id.radio_group)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text.contains("装修") }.performClick()
        dialog.findViewById<View>(R.id.bt_confirm).performClick()
        // Confirming stores the project id through SPUtils, and the app goes back to
        // SplashActivity.
        assertEquals("proj-001", SPUtils.get(app, "projectId", ""))
        next(SplashActivity::class.java)
    }

    @Test
    fun recentOperationsOpenTheDeviceAndSwitchIt() {
        // a record of a device since removed, which the list leaves out
        home.objMap("recentOps").add("user-li-ming", JsonArray().apply {
            // Adds four records in stored order, the first naming a device absent from the home.
            listOf("dev-removed", "dev-ac", "dev-bulb", "dev-misc").forEach { add(jsonOf("recordType" to "device", "recordId" to it)) }
        })
        val main = openHome()
        val list = main.findViewById<RecyclerView>(R.id.rvRecentOperateList)
        // Waits on the adapter's count, not on laid-out rows: three of the four records.
        idleUntil(what = "recent operations") { (list.adapter?.itemCount ?: 0) == 3 }
        val shown = rows(list)
        // The rows keep the record order with the absent device dropped.
        assertEquals(listOf("客厅空调", "客厅彩灯", "阳台插座"), shown.map { it.findViewById<TextView>(R.id.tv_device_name).text.toString() })
        // each grid cell has room for the name, the room and the switch
        assertTrue(shown.all { row -> listOf(R.id.tv_device_name, R.id.tv_floor_room, R.id.ib_switch).all { row.findViewById<View>(it).width > 0 } })
        // The second row is the bulb, and clicking it opens its device page with the id in the
        // "deviceId" extra.
        shown[1].performClick()
        assertEquals("dev-bulb", next(DeviceLightActivity::class.java).intent.getStringExtra("deviceId"))
        // The quick switch is tapped only after the app's MQTT status reads 1.
        idleUntil(what = "MQTT") { MyApplication.mqttHelper?.mqttConnectStatus == 1 }
        shown[2].findViewById<View>(R.id.ib_switch).performClick()
        // The hub takes the switch first, and then the app's device follows the report.
        idleUntil(what = "the switch at the hub") { synchronized(cloud.state) { device("dev-misc").o("properties")!!.get("switch").asInt == 1 } }
        idleUntil(what = "the row following the report") { MyApplication.deviceManager.deviceMap["dev-misc"]?.properties?.get("switch")?.value == "1" }
    }

    @Test
    fun myRoomsDeleteAndAddThroughTheFloorPlan() {
        val main = openHome()
        // tvMyRoom shows the my-room list, which is waited on until both seeded rooms are listed.
        main.findViewById<View>(R.id.tvMyRoom).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rlMyRoomList)
        idleUntil(what = "my rooms") { rows(list).count { textOf(it).contains("客厅") || textOf(it).contains("主卧") } == 2 }
        // The control area of the "客厅" row deletes that room, and the hub's list must then hold
        // only room-master.
        rows(list).first { textOf(it).contains("客厅") }.findViewById<View>(R.id.ll_control_my_room).performClick()
        idleUntil(what = "the delete") { synchronized(cloud.state) { myRooms() == listOf("room-master") } }
        idleUntil(what = "the list after the delete") { rows(list).none { textOf(it).contains("客厅") } }
        // The add row opens the floor plan in edit mode.
        rows(list).first { it.findViewById<View>(R.id.ll_add_room) != null }.findViewById<View>(R.id.ll_add_room).performClick()
        val edit = next(FloorListActivity::class.java)
        // In edit mode a room is selected by clicking the parent of its label, and the complete
        // action saves and finishes the screen.
        idleUntil(what = "the floor plan in edit mode") { texts(edit).contains("厨房") }
        (edit.viewWithText("厨房").parent as View).performClick()
        edit.findViewById<Toolbar>(R.id.toolbar).tap(R.id.action_scene_complete)
        idleUntil(what = "the save") { edit.isFinishing }
        // The new room is appended after the remaining one in the hub's list.
        assertEquals(listOf("room-master", "room-kitchen"), synchronized(cloud.state) { myRooms() })
        // Handing the result back makes the home tab list the kitchen.
        finishWithResult(main, edit)
        idleUntil(what = "the new room listed") { rows(list).any { textOf(it).contains("厨房") } }
    }

    @Test
    fun deletingAMyRoomListedAfterAnUnknownRoomRemovesTheTappedRoom() {
        // Puts an unknown room, room-gone, in front of the seeded my rooms before the app starts.
        synchronized(cloud.state) {
            val rooms = JsonArray().apply { add(com.google.gson.JsonObject().apply { addProperty("_id", "room-gone"); addProperty("floorId", "1") }) }
            rooms.addAll(home.objMap("myRooms").arr("user-li-ming"))
            home.objMap("myRooms").add("user-li-ming", rooms)
        }
        val main = openHome()
        main.findViewById<View>(R.id.tvMyRoom).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rlMyRoomList)
        idleUntil(what = "my rooms") { rows(list).count { textOf(it).contains("客厅") || textOf(it).contains("主卧") } == 2 }
        rows(list).first { textOf(it).contains("客厅") }.findViewById<View>(R.id.ll_control_my_room).performClick()
        // Deleting the tapped "客厅" row must remove only its own id, leaving room-gone and
        // room-master in that order.
        idleUntil(what = "the delete") { synchronized(cloud.state) { myRooms() == listOf("room-gone", "room-master") } }
    }

    @Test
    fun floorPlanRoomOpensItsRoomListAndSwitchesADevice() {
        // a room without devices comes first on the second floor: the plan leaves it out
        home.arr("floors").objs()[1].arr("rooms").let { rooms ->
            val all = rooms.deepCopy(); while (rooms.size() > 0) rooms.remove(0)
            // The second floor's rooms were copied and the array emptied. The device-less
            // storeroom goes in first, and the copies follow in their old order.
            rooms.add(jsonOf("_id" to "room-store", "name" to "储藏间", "visible" to true, "isDeviceRoom" to false,
                "region" to jsonOf("left" to 0, "top" to 0, "width" to 30, "height" to 30), "devices" to JsonArray()))
            rooms.addAll(all)
        }
        // Adds "status" to the fresh-air device's abilities before load.
        device("dev-freshair").arr("abilities").add("status")
        val main = openHome()
        main.findViewById<View>(R.id.tvEnterFloor).performClick()
        val floors = next(FloorListActivity::class.java)
        val tabs = floors.findViewById<TabLayout>(R.id.tabLayoutFloor)
        // Waits for a tab per floor; each tab has a custom view holding the floor name.
        idleUntil(what = "the floor tabs") { tabs.tabCount == 2 }
        assertEquals(listOf("一楼", "二楼"), (0 until 2).map { tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tv_floor_name).text.toString() })
        // the first floor: air-conditioner label and room temperature, the camera, the gas alarm
        idleUntil(what = "the first floor") { texts(floors).containsAll(listOf("客厅", "空调", "27.5\u00b0C")) }
        assertTrue(floors.drawn(R.drawable.icon_floor_camera) && floors.drawn(R.drawable.icon_floor_alarm))
        // Selecting the second tab shows its rooms together with the floor-heating label and
        // temperature.
        tabs.getTabAt(1)!!.select()
        idleUntil(what = "the rooms of the second floor") { texts(floors).containsAll(listOf("主卧", "书房", "地暖", "19.5\u00b0C")) }
        (floors.viewWithText("书房").parent as View).performClick()
        // Clicking the study's region opens its room list, titled with the room name.
        val room = next(RoomListActivity::class.java)
        assertEquals("书房", room.findViewById<TextView>(R.id.tv_center_title).text.toString())
        idleUntil(what = "the room's devices") { texts(room).contains("新风系统") }
        // The switch is tapped only after the MQTT status reads 1.
        idleUntil(what = "MQTT") { MyApplication.mqttHelper?.mqttConnectStatus == 1 }
        // Climbs from the device name to the list's direct child, which is the device's row.
        val row = room.viewWithText("新风系统").let { v -> generateSequence(v) { it.parent as? View }.first { it.parent is RecyclerView } }
        row.findViewById<View>(R.id.ib_switch).performClick()
        // The row's switch must turn the fresh-air device off at the hub.
        idleUntil(what = "the switch at the hub") { synchronized(cloud.state) { device("dev-freshair").o("properties")!!.get("switch").asInt == 0 } }
        // Clicking the row itself opens the device page for that device.
        row.performClick()
        assertEquals("dev-freshair", next(DeviceLightActivity::class.java).intent.getStringExtra("deviceId"))
    }

    @Test
    fun editMyRoomsFromTheRoomListShowsTheNewRooms() {
        val main = openHome()
        main.findViewById<View>(R.id.tvMyRoom).performClick()
        val list = main.findViewById<RecyclerView>(R.id.rlMyRoomList)
        idleUntil(what = "my rooms") { rows(list).any { textOf(it).contains("主卧") } }
        // ll_my_room opens the room list with one tab per my room, in stored order.
        rows(list).first { textOf(it).contains("客厅") }.findViewById<View>(R.id.ll_my_room).performClick()
        val rooms = next(RoomListActivity::class.java)
        val tabs = rooms.findViewById<TabLayout>(R.id.tabLayoutRoom)
        assertEquals(listOf("客厅", "主卧"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Waits until the toolbar's menu holds the edit action.
        idleUntil { rooms.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_room) != null }
        rooms.findViewById<Toolbar>(R.id.toolbar).tap(R.id.action_edit_room)
        val edit = next(FloorListActivity::class.java)
        // The floor plan opens in edit mode, and clicking the label parents deselects "客厅" and
        // selects "厨房".
        idleUntil(what = "the floor plan in edit mode") { texts(edit).contains("客厅") }
        (edit.viewWithText("客厅").parent as View).performClick()
        (edit.viewWithText("厨房").parent as View).performClick()
        edit.findViewById<Toolbar>(R.id.toolbar).tap(R.id.action_scene_complete)
        idleUntil(what = "the save") { edit.isFinishing }
        // After the result arrives, the tabs must become "主卧" followed by "厨房".
        finishWithResult(rooms, edit)
        idleUntil { tabs.tabCount == 2 && tabs.getTabAt(1)!!.text.toString() == "厨房" }
        // "主卧" moves up to the first tab once "客厅" is gone.
        assertEquals("主卧", tabs.getTabAt(0)!!.text.toString())
        // the pages are those of the new rooms: 主卧 and 厨房, no longer 客厅
        idleUntil(what = "the new pages") { texts(rooms).containsAll(listOf("主卧地暖", "燃气报警器")) && "客厅空调" !in texts(rooms) }
    }

    @Test
    fun securityEntryOpensSecurity() {
        val main = openHome()
        // The security entry is clicked only once it is shown.
        idleUntil(what = "the security entry") { main.findViewById<View>(R.id.tvEnterSecurity).isShown }
        main.findViewById<View>(R.id.tvEnterSecurity).performClick()
        next(SecurityActivity::class.java)
    }
}
