/*
 * Drives the mode tab through its real screens under Robolectric, then checks both what the views
 * show and what was stored in cloud.state. Each test starts with openModeTab or openOwnMode and
 * clicks rows, toolbar items and dialog buttons as a user would. A finished screen's result is
 * passed to its parent with back, so screens close in the reverse of the order they opened. All
 * waiting goes through waitFor, which advances the main looper in 10 ms steps before testing each
 * condition. The mode, modeNamed and device helpers read cloud.state under its lock and return
 * deep copies, so assertions see a snapshot.
 */
package com.rentatro.smarthome

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.o
import cloud.objs
import cloud.str
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.mode.*
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.ui.mode.ModeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ModeTest : AppTest() {
    /**
     * Set by openModeTab. The page and row helpers all read it, so openModeTab must run before any
     * of them.
     */
    private lateinit var tab: ModeFragment

    // ------------------------------------------------------------ the screens as a person uses them

    private fun openModeTab() {
        // signedIn comes before start, and next then expects Main3Activity to be the screen that
        // opened.
        signedIn(); start()
        val main = next(Main3Activity::class.java)
        // Choosing the bottom-navigation item is what attaches ModeFragment to the activity.
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_mode
        // single() fails the test if no ModeFragment, or more than one, is attached.
        tab = main.supportFragmentManager.fragments.filterIsInstance<ModeFragment>().single()
        // Rows are looked up only among laid-out children, so finding one manual and one auto row
        // shows both pages have bound their lists.
        waitFor("mode lists") { row("manual", "回家模式") != null && row("auto", "早安唤醒") != null }
    }

    /** Waits as a person does: the app's clock runs on while the stand-ins answer. */
    private fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) =
        idleUntil(timeoutMs, what) { settle(10); cond() }

    /**
     * Advances the paused main looper by ms of virtual time, running posted tasks and any delayed
     * callbacks that fall due; the default is 100 ms.
     */
    private fun settle(ms: Long = 100) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** The app's MQTT session is up and subscribed (its first messages have had time to arrive). */
    private fun hubReady() {
        // mqttConnectStatus 1 is taken as connected. The ?. keeps the wait going while mqttHelper
        // is still null.
        waitFor("MQTT session") { MyApplication.mqttHelper?.mqttConnectStatus == 1 }
        // This is wall-clock time, not looper time: one real second is added after connecting
        // while waitFor keeps idling the looper, so the first messages can arrive.
        val until = System.currentTimeMillis() + 1_000
        waitFor("subscriptions") { System.currentTimeMillis() > until }
    }

    /**
     * Each page fragment carries its runType ("manual" or "auto") in its arguments; first throws
     * if no page of that type is attached.
     */
    private fun page(type: String) = tab.childFragmentManager.fragments.first { it.arguments?.getString("runType") == type }

    /**
     * Returns null rather than failing while the page has no view yet, so waitFor conditions can
     * call it early. Only laid-out children are searched, so a row scrolled out of view is not
     * found.
     */
    private fun row(type: String, name: String): View? {
        val rv = page(type).view?.findViewById<RecyclerView>(R.id.rvModeList) ?: return null
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_mode_name)?.text == name }
    }

    /**
     * The !! makes a missing row fail at once instead of quietly doing nothing.
     */
    private fun tap(v: View?, id: Int) = v!!.findViewById<View>(id).performClick()
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * performIdentifierAction returns false when no enabled item has that id, so a missing menu
     * item fails the test here.
     */
    private fun Toolbar.choose(id: Int) = assertTrue(menu.performIdentifierAction(id, 0))
    /**
     * Lets any BaseActivity screen choose a toolbar item through its mToolbar.
     */
    private fun BaseActivity.choose(id: Int) = mToolbar.choose(id)

    /** The result a finished screen hands back to the one that started it. */
    private fun <T : Activity> back(child: Activity, parent: T): T {
        // Waiting for isFinishing means the child has already called finish, so its result is set.
        waitFor("${child.javaClass.simpleName} finishing") { child.isFinishing }
        // Robolectric does not deliver activity results on its own, so the child's result code and
        // intent are passed to the parent by hand. Returning the parent lets calls nest, as in
        // back(back(types, action), edit).
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        // Draining the looper lets the parent finish reacting to the result before the caller
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return parent
    }

    private inline fun <reified D : DialogFragment> dialog(fm: FragmentManager): D {
        var d: D? = null
        // Waits until the fragment is both added and has created its Dialog; a fragment found
        // before that still has a null dialog.
        waitFor("dialog ${D::class.simpleName}") { d = fm.fragments.filterIsInstance<D>().firstOrNull(); d?.dialog != null }
        return d!!
    }

    /**
     * Clicks inside the shown Dialog's view, so it fails if the dialog has already been dismissed.
     */
    private fun DialogFragment.tap(id: Int) = dialog!!.findViewById<View>(id).performClick()

    /** Opens the time dialog of [row], turns its wheels to [hour]:[minute] and confirms, as a user does. */
    private fun BaseActivity.pickTime(row: Int, hour: Int, minute: Int) {
        // Clicks the row on this screen, which should show a TimeDialog in its
        // supportFragmentManager.
        tap(row)
        val time = dialog<com.rentatro.smarthome.mode.dialog.TimeDialog>(supportFragmentManager)
        // The TimePicker's hour and minute setters take the place of turning its wheels.
        time.dialog!!.findViewById<TimePicker>(R.id.timePicker).apply { this.hour = hour; this.minute = minute }
        time.tap(R.id.tv_confirm)
        // A null dialog means the DialogFragment has been dismissed.
        waitFor("the time dialog to close") { time.dialog == null }
    }

    /** Today's [hour]:[minute] on this machine's clock, in the UTC form the app stores. */
    private fun todayAt(hour: Int, minute: Int, plusMs: Long = 0): String {
        // Takes today's date in the default time zone, sets the wall time and zeroes the seconds
        // and milliseconds. Example in a UTC+8 zone: todayAt(8, 0) gives 00:00:00.000Z of the same
        // day, and todayAt(0, 0) gives 16:00:00.000Z of the day before.
        val c = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // T and Z are quoted literals, and setting the formatter's zone to UTC is what makes the Z
        // correct. A plusMs of 86_400_000 moves the result one day later.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(c.timeInMillis + plusMs)
    }

    /**
     * Searches the modes array of every place for the _id. The copy is made inside the lock, so
     * later changes to cloud.state cannot alter what a test asserts on.
     */
    private fun mode(id: String): JsonObject? = synchronized(cloud.state) {
        cloud.state.places.flatMap { it.arr("modes").objs() }.firstOrNull { it.str("_id") == id }?.deepCopy()
    }

    /**
     * Like mode, but matched by name, for a new mode whose _id the test does not know. If names
     * repeat, the first match wins.
     */
    private fun modeNamed(name: String): JsonObject? = synchronized(cloud.state) {
        cloud.state.places.flatMap { it.arr("modes").objs() }.firstOrNull { it.str("name") == name }?.deepCopy()
    }

    private fun device(id: String): JsonObject = synchronized(cloud.state) {
        // firstNotNullOf throws if no place has the device, and !! fails if the device has no
        // properties object. Only the properties are returned.
        cloud.state.places.firstNotNullOf { cloud.state.device(it, id) }.o("properties")!!.deepCopy()
    }

    /**
     * Matches substrings of texts(a), so a label such as "08:00-20:30" is found inside longer
     * text.
     */
    private fun shows(a: Activity, text: String) = texts(a).any { it.contains(text) }

    // ------------------------------------------------------------ jobs

    @Test
    fun listsManualAndAutoModesWithTheirIcons() {
        openModeTab()
        listOf("回家模式", "离家模式", "观影模式").forEach { assertTrue(it, row("manual", it) != null) }
        listOf("早安唤醒", "燃气泄漏联动", "访客模式").forEach { assertTrue(it, row("auto", it) != null) }
        // Each page lists only its own runType, so the auto mode 早安唤醒 has no row on the manual
        // page.
        assertEquals(null, row("manual", "早安唤醒"))
        // the default icon is the app's own picture; the others come from the cloud
        val local = row("auto", "访客模式")!!.findViewById<ImageView>(R.id.iv_mode)
        // createdFromResId records the resource a drawable came from. Equality with
        // icon_mode_default means the local picture was used.
        assertEquals(R.drawable.icon_mode_default, shadowOf(local.drawable).createdFromResId)
        // The cloud icon arrives later, so the test waits until the drawable no longer comes from
        // the default resource.
        waitFor("cloud icon") {
            shadowOf(row("manual", "回家模式")!!.findViewById<ImageView>(R.id.iv_mode).drawable).createdFromResId != R.drawable.icon_mode_default
        }
    }

    @Test
    fun runsAManualMode() {
        openModeTab()
        // Running a manual mode goes through the MQTT session, so the session must be up before
        // the run button is clicked.
        hubReady()
        tap(row("manual", "观影模式"), R.id.iv_run)
        // tv_success must be visible and show the mode's own success text.
        waitFor("success shown") {
            row("manual", "观影模式")!!.findViewById<TextView>(R.id.tv_success).let { it.visibility == View.VISIBLE && it.text == "观影模式执行成功！" }
        }
        // The device properties in cloud.state show what the run did: brightness 30 on the bulb
        // and play 1 on the speaker.
        assertEquals(30, device("dev-bulb").get("brightness").asInt)
        assertEquals(1, device("dev-speaker").get("play").asInt)
        // After 2,100 ms of looper time, the assertion expects the success label to be hidden
        // again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2_100))
        assertTrue(row("manual", "观影模式")!!.findViewById<View>(R.id.tv_success).visibility != View.VISIBLE)
    }

    @Test
    fun aFailedRunShowsTheTipAndTheFailureView() {
        openModeTab()
        // Marking dev-misc as disconnected before the run is what the failure below is about: the
        // failure dialog then lists its type, miscellaneous.
        cloud.hub.deviceChanged("dev-misc", mapOf("connection" to 0))
        hubReady()
        tap(row("manual", "离家模式"), R.id.iv_run)
        // The run counts as done once the mode's lastRunAck _id differs from "ack-0002".
        waitFor("the hub's run") { mode("mode-leave")!!.o("lastRunAck")!!.str("_id") != "ack-0002" }
        // The tip dialog lives in the manual page's child fragment manager, not the activity's.
        dialog<com.rentatro.smarthome.mode.dialog.ModeTipDialog>(page("manual").childFragmentManager)
        // the last run's failure: the failed device's type and room, "ignore" hides it for this run
        waitFor("failure mark") { row("manual", "离家模式")!!.findViewById<View>(R.id.iv_error).visibility == View.VISIBLE }
        tap(row("manual", "离家模式"), R.id.iv_error)
        val fail = dialog<com.rentatro.smarthome.mode.dialog.FailInfoDialog>(page("manual").childFragmentManager)
        val lines = fail.dialog!!.findViewById<android.view.ViewGroup>(R.id.scene_dialog_error_devices)
        // At least one line of the failure list must contain the app's miscellaneous device-type
        // string.
        assertTrue((0 until lines.childCount).any { (lines.getChildAt(it) as? TextView)?.text?.contains(app.getString(R.string.miscellaneous)) == true })
        fail.tap(R.id.scene_dialog_error_ignore)
        waitFor("failure mark hidden") { row("manual", "离家模式")!!.findViewById<View>(R.id.iv_error).visibility == View.GONE }
    }

    @Test
    fun disablesAnAutomaticMode() {
        openModeTab()
        hubReady()
        // bt_close switches the automatic mode off: cloud.state must record enable false, and the
        // button must then be selected.
        tap(row("auto", "早安唤醒"), R.id.bt_close)
        waitFor("mode disabled") { mode("mode-morning")!!.get("enable").asBoolean == false }
        waitFor("row shows it off") { row("auto", "早安唤醒")!!.findViewById<View>(R.id.bt_close).isSelected }
    }

    @Test
    fun opensAnotherUsersModeReadOnly() {
        openModeTab()
        // 访客模式 belongs to another user, so its edit screen opens with editing held back.
        row("auto", "访客模式")!!.performClick()
        val edit = next(ModeEditActivity::class.java)
        assertTrue(shows(edit, "访客模式"))
        // A hidden action_mode_edit item means the mode cannot be saved from this screen.
        assertFalse(edit.mToolbar.menu.findItem(R.id.action_mode_edit).isVisible)
        // the operand cannot be changed here
        edit.tap(R.id.tv_operand)
        // The text is still 全部满足 after the tap, so nothing changed.
        assertEquals("全部满足", edit.findViewById<TextView>(R.id.tv_operand).text)
    }

    @Test
    fun createsAManualModeThatOpensDeviceTypes() {
        openModeTab()
        // Creating a mode starts from the toolbar inside the tab fragment's own view.
        tab.requireView().findViewById<Toolbar>(R.id.toolbar).choose(R.id.action_mode_create)
        val edit = next(ModeEditActivity::class.java)
        edit.tap(R.id.ll_mode_name)
        val name = next(ModeNameEditActivity::class.java)
        // Setting the text directly takes the place of typing the name.
        name.findViewById<TextView>(R.id.et_name).text = "晚安模式"
        name.choose(R.id.action_scene_complete)
        back(name, edit)
        assertTrue(shows(edit, "晚安模式"))
        edit.tap(R.id.rl_mode_icon)
        val icon = next(ModeIconActivity::class.java)
        // The icon at position 1 is picked; the save below checks it became scene_leave.
        icon.findViewById<RecyclerView>(R.id.rl_icon_list).getChildAt(1).performClick()
        back(icon, edit)
        edit.tap(R.id.ll_add_condition)
        val cond = next(SelectRunConditionActivity::class.java)
        // rl_manual makes the mode manual, which is checked as runType after saving.
        cond.tap(R.id.rl_manual)
        back(cond, edit)
        edit.tap(R.id.ll_yes)
        edit.tap(R.id.ll_yes) // yes again keeps it shared
        edit.tap(R.id.ll_add_run_action)
        val action = next(SelectRunActionActivity::class.java)
        action.tap(R.id.rl_open_device_type)
        val types = next(SelectDeviceTypeActivity::class.java)
        val list = types.findViewById<RecyclerView>(R.id.rl_device_type)
        // The type list fills asynchronously, so the first row is clicked only after one is bound.
        waitFor("device types") { list.childCount > 0 }
        list.getChildAt(0).performClick()
        types.choose(R.id.action_scene_complete)
        // Results go back in reverse order: the type picker to the action screen, then the action
        // screen to the editor.
        back(back(types, action), edit)
        edit.choose(R.id.action_mode_edit)
        // Saving asks for confirmation; bt_positive accepts it, and the editor then finishes.
        dialog<com.rentatro.smarthome.mode.dialog.AskDialog>(edit.supportFragmentManager).tap(R.id.bt_positive)
        waitFor("saved") { edit.isFinishing }
        val saved = modeNamed("晚安模式")!!
        assertEquals("manual", saved.str("runType"))
        assertEquals("scene_leave", saved.str("iconUrl"))
        assertTrue(saved.get("shared").asBoolean)
        // The new mode's first ops entry has a single group that switches one device type on:
        // switch is 1, and type holds one entry.
        val group = saved.arr("ops").objs()[0].arr("groups").objs().single()
        assertEquals(1, group.arr("properties").objs().single { it.str("name") == "switch" }.get("value").asInt)
        assertEquals(1, group.arr("type").size())
        // back on the list, the new mode is on the manual page
        shadowOf(tab.requireActivity()).receiveResult(edit.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        val rows = page("manual").requireView().findViewById<RecyclerView>(R.id.rvModeList)
        // mModeList is checked instead of the rows, so the new mode counts even if its row is not
        // laid out.
        waitFor("new row") { (rows.adapter as ModeListAdapter).mModeList.any { it.name == "晚安模式" } }
    }

    @Test
    fun managesModesSortShareDelete() {
        openModeTab()
        tab.requireView().findViewById<Toolbar>(R.id.toolbar).choose(R.id.action_mode_manage)
        val manage = next(ModeManageActivity::class.java)
        // The manage screen can hold more than one ModeManageFragment; the resumed one is the page
        // on show.
        val frag = manage.supportFragmentManager.fragments.filterIsInstance<ModeManageFragment>().first { it.isResumed }
        val rv = frag.requireView().findViewById<RecyclerView>(R.id.rlModeManageList)
        // mrow throws NoSuchElementException when no laid-out row has that name.
        fun mrow(name: String) = (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_name).text == name }
        waitFor("manage list") { rv.childCount >= 3 }
        // to the top
        mrow("观影模式").findViewById<View>(R.id.ib_top).performClick()
        // ib_top moves the mode to sortId 1 in cloud.state.
        waitFor("sorted") { mode("mode-movie")!!.get("sortId").asInt == 1 }
        // sharing
        mrow("观影模式").findViewById<View>(R.id.ib_share).performClick()
        dialog<com.rentatro.smarthome.mode.dialog.AskDialog>(manage.supportFragmentManager).tap(R.id.bt_positive)
        waitFor("shared") { mode("mode-movie")!!.get("shared").asBoolean }
        // delete, after the hub's ack
        mrow("观影模式").findViewById<View>(R.id.ib_delete).performClick()
        dialog<com.rentatro.smarthome.mode.dialog.DeleteDialog>(manage.supportFragmentManager).tap(R.id.bt_confirm)
        // The mode leaves cloud.state only after the delete is confirmed. The next wait then
        // checks that the list has dropped its row.
        waitFor("deleted") { mode("mode-movie") == null }
        waitFor("row gone") { (0 until rv.childCount).none { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name).text == "观影模式" } }
    }

    /**
     * Opens the edit screen of an existing mode by clicking its row on the given page.
     */
    private fun openOwnMode(type: String, name: String): ModeEditActivity {
        openModeTab()
        row(type, name)!!.performClick()
        return next(ModeEditActivity::class.java)
    }

    /**
     * The same save path as the creation test: toolbar action, confirm dialog, then a wait for the
     * editor to finish. Assertions on cloud.state belong after this returns.
     */
    private fun save(edit: ModeEditActivity) {
        edit.choose(R.id.action_mode_edit)
        dialog<com.rentatro.smarthome.mode.dialog.AskDialog>(edit.supportFragmentManager).tap(R.id.bt_positive)
        waitFor("saved") { edit.isFinishing }
    }

    /**
     * Finds the action row by the device name it shows; first throws if no laid-out row matches.
     */
    private fun actionRow(edit: Activity, device: String): View {
        val rv = edit.findViewById<RecyclerView>(R.id.rl_run_actions)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_device_name)?.text == device }
    }

    @Test
    fun editsATimerToOnceAndAPastTimeMovesADayOn() {
        val edit = openOwnMode("auto", "早安唤醒")
        edit.tap(R.id.ll_timer)
        val timer = next(TimerActivity::class.java)
        timer.tap(R.id.ll_frequency)
        val freq = next(FrequencyActivity::class.java)
        val list = freq.findViewById<RecyclerView>(R.id.rv_frequency_list)
        // Position 0 of the frequency list is expected to be the single-run choice, which the next
        // assertion checks on the timer screen.
        list.getChildAt(0).performClick()
        freq.choose(R.id.action_scene_complete)
        back(freq, timer)
        assertTrue(shows(timer, app.getString(R.string.once)))
        // 00:00 has always passed by the time the test runs, which is why the stored start below
        // is tomorrow's midnight.
        timer.pickTime(R.id.ll_run_time, 0, 0)
        assertTrue(shows(timer, "00:00"))
        timer.choose(R.id.action_scene_complete)
        back(timer, edit)
        save(edit)
        val t = mode("mode-morning")!!.o("timer")!!
        assertEquals("once", t.o("repeat")!!.str("frequency"))
        // today's midnight has passed, so the single run is tomorrow's
        assertEquals(todayAt(0, 0, 86_400_000), t.str("start"))
    }

    @Test
    fun aTimerOfAnUnlistedFrequencyKeepsItsScreenWhenNoneIsPicked() {
        // 夜灯定时 has a frequency the list does not offer. Confirming with nothing picked must leave
        // the timer screen open.
        val edit = openOwnMode("auto", "夜灯定时")
        edit.tap(R.id.ll_timer)
        val timer = next(TimerActivity::class.java)
        timer.tap(R.id.ll_frequency)
        val freq = next(FrequencyActivity::class.java)
        freq.choose(R.id.action_scene_complete)
        back(freq, timer)
        timer.choose(R.id.action_scene_complete)
        // isFinishing false means the timer screen refused to close.
        assertFalse(timer.isFinishing)
    }

    @Test
    fun anEffectivePeriodIsPickedInTheTimeDialogs() {
        val edit = openOwnMode("auto", "燃气泄漏联动")
        edit.tap(R.id.ll_effective_period)
        val period = next(SelectEffectivePeriodActivity::class.java)
        // 08:00 to 20:30 lies within one day, so the editor must not show the （第二天） marker
        // afterwards.
        period.pickTime(R.id.ll_start, 8, 0)
        period.pickTime(R.id.ll_end, 20, 30)
        period.choose(R.id.action_scene_complete)
        back(period, edit)
        assertTrue(shows(edit, "08:00-20:30"))
        assertFalse(shows(edit, "（第二天）"))
        save(edit)
        val c = mode("mode-gas")!!.o("condition")!!
        // Both ends are stored as today's wall times converted to UTC, in the same way todayAt
        // builds them.
        assertEquals(todayAt(8, 0), c.str("start"))
        assertEquals(todayAt(20, 30), c.str("end"))
    }

    @Test
    fun anEffectivePeriodAcrossMidnightBecomesAllDay() {
        val edit = openOwnMode("auto", "燃气泄漏联动")
        // The stored period of 燃气泄漏联动 crosses midnight, so the editor shows （第二天） before any
        // change.
        assertTrue(shows(edit, "（第二天）"))
        edit.tap(R.id.ll_effective_period)
        val period = next(SelectEffectivePeriodActivity::class.java)
        // ll_open is the all-day choice. The saved range then runs from 00:00:00 to 23:59:59 UTC.
        period.tap(R.id.ll_open)
        period.choose(R.id.action_scene_complete)
        back(period, edit)
        assertFalse(shows(edit, "（第二天）"))
        save(edit)
        val c = mode("mode-gas")!!.o("condition")!!
        assertTrue(c.str("start")!!.endsWith("T00:00:00.000Z"))
        assertTrue(c.str("end")!!.endsWith("T23:59:59.000Z"))
    }

    @Test
    fun aCurtainSetToStopIsSavedStopped() {
        val edit = openOwnMode("manual", "回家模式")
        // The action row is labelled with the device's name, so the name is read from cloud.state
        // under its lock.
        val curtain = synchronized(cloud.state) { cloud.state.places.firstNotNullOf { cloud.state.device(it, "dev-curtain-op") }.str("name")!! }
        actionRow(edit, curtain).findViewById<View>(R.id.bt_stop).performClick()
        save(edit)
        val op = mode("mode-home")!!.arr("ops").objs()[0].arr("devices").objs().first { it.str("deviceId") == "dev-curtain-op" }
        // Stop is stored as operate value 2 in the mode's first ops entry.
        assertEquals(2, op.arr("properties").objs().first { it.str("name") == "operate" }.get("value").asInt)
    }

    /** The device grid of the picker's page shown, once it has rows. */
    private fun deviceGrid(pick: SelectDeviceActivity): RecyclerView {
        // The picker can hold several SelectDeviceFragment pages, and only the resumed one is on
        // show. grid is written inside the wait so that the grid found last, once it has rows, is
        // returned.
        var grid: RecyclerView? = null
        waitFor("devices to pick") {
            grid = pick.supportFragmentManager.fragments.filterIsInstance<SelectDeviceFragment>().firstOrNull { it.isResumed }
                ?.view?.findViewById(R.id.rl_devices)
            (grid?.childCount ?: 0) > 0
        }
        return grid!!
    }

    /**
     * first throws when no laid-out child of rv shows the text in its textId view.
     */
    private fun rowIn(rv: RecyclerView, textId: Int, text: String): View =
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(textId)?.text == text }

    @Test
    fun addsADeviceStateConditionAndJoinsThemWithAnd() {
        val edit = openOwnMode("auto", "燃气泄漏联动")
        edit.tap(R.id.ll_add_condition)
        val cond = next(SelectRunConditionActivity::class.java)
        cond.tap(R.id.rl_device_status_change)
        val pick = next(SelectDeviceActivity::class.java)
        val grid = deviceGrid(pick)
        // The first device in the grid is used. Its shown name later finds both its row in the
        // condition list and its _id in cloud.state.
        val first = grid.getChildAt(0)
        val name = first.findViewById<TextView>(R.id.tv_device_check).text.toString()
        first.performClick()
        // settle lets the click's effects run before the toolbar action reads the selection.
        settle()
        pick.choose(R.id.action_scene_complete)
        back(back(pick, cond), edit)
        val conditions = edit.findViewById<RecyclerView>(R.id.rl_run_conditions)
        // bt_open sets the new condition to the device's on state.
        rowIn(conditions, R.id.tv_device_name, name).findViewById<View>(R.id.bt_open).performClick()
        // After this tap on the operand, the saved operand is expected to be "and".
        edit.tap(R.id.tv_operand)
        save(edit)
        val c = mode("mode-gas")!!.o("condition")!!
        assertEquals("and", c.str("operand"))
        val deviceId = synchronized(cloud.state) { cloud.state.places.flatMap { cloud.state.devices(it) }.first { it.str("name") == name }.str("_id") }
        // The new input must carry at least one property for that device.
        assertTrue(c.arr("inputs").objs().first { it.str("deviceId") == deviceId }.arr("properties").size() > 0)
    }

    @Test
    fun anEffectiveAreaDropsActionsOutsideIt() {
        val edit = openOwnMode("manual", "离家模式")
        edit.tap(R.id.ll_effective_area)
        val area = next(SelectEffectiveAreaActivity::class.java)
        val rooms = area.findViewById<RecyclerView>(R.id.rl_floor_room_list)
        waitFor("rooms") { rooms.childCount > 0 }
        // ll_close turns off the all-rooms choice so that a single room can be picked; settle lets
        // the list update first.
        area.tap(R.id.ll_close)
        settle()
        // With only 阳台 picked, only actions for devices in that room are kept.
        rowIn(rooms, R.id.tv_room_name, "阳台").performClick()
        area.choose(R.id.action_scene_complete)
        back(area, edit)
        save(edit)
        val m = mode("mode-leave")!!
        assertFalse(m.o("area")!!.get("all").asBoolean)
        // After saving, the first ops entry lists dev-misc alone.
        assertEquals(listOf("dev-misc"), m.arr("ops").objs()[0].arr("devices").objs().map { it.str("deviceId") })
    }

    @Test
    fun addsARoomTemperatureThreshold() {
        val edit = openOwnMode("auto", "燃气泄漏联动")
        edit.tap(R.id.ll_add_condition)
        val cond = next(SelectRunConditionActivity::class.java)
        cond.tap(R.id.ll_room_env_change)
        val env = next(SelectRoomEnvChangeActivity::class.java)
        val props = env.findViewById<RecyclerView>(R.id.rl_property_list)
        waitFor("room states") { props.childCount > 0 }
        // The row's label is the room string formatted with the temperature string.
        rowIn(props, R.id.tv_name, app.getString(R.string.room, app.getString(R.string.temperature))).performClick()
        val th = next(SelectThredholdActivity::class.java)
        // Choosing the minimum opens the floor, room and device dialogs in turn, each answered
        // with its first row, and then the threshold dialog is confirmed. All of them live in the
        // threshold screen's fragment manager.
        th.tap(R.id.rl_thredhold_min)
        val fm = th.supportFragmentManager
        dialog<com.rentatro.smarthome.mode.dialog.SelectFloorDialog>(fm).dialog!!.findViewById<RecyclerView>(R.id.rl_floors).getChildAt(0).performClick()
        dialog<com.rentatro.smarthome.mode.dialog.SelectRoomDialog>(fm).dialog!!.findViewById<RecyclerView>(R.id.rl_rooms).getChildAt(0).performClick()
        dialog<com.rentatro.smarthome.mode.dialog.SelectInputDeviceDialog>(fm).dialog!!.findViewById<RecyclerView>(R.id.rl_devices).getChildAt(0).performClick()
        dialog<com.rentatro.smarthome.mode.dialog.SelectThredholdDialog>(fm).tap(R.id.bt_confirm)
        // Three screens close in the reverse of the order they opened.
        back(back(back(th, env), cond), edit)
        save(edit)
        val input = mode("mode-gas")!!.o("condition")!!.arr("inputs").objs().single { it.str("inputType") == "roomState" }
        val p = input.arr("properties").objs().single()
        // A minimum threshold is saved as property roomTemp with condition ">".
        assertEquals("roomTemp", p.str("property"))
        assertEquals(">", p.str("condition"))
    }

    @Test
    fun setsTheInfraredGuardAsAnAction() {
        val edit = openOwnMode("manual", "观影模式")
        edit.tap(R.id.ll_add_run_action)
        val action = next(SelectRunActionActivity::class.java)
        action.tap(R.id.rl_infrared_setting)
        val guard = next(SelectInfraredSettingActivity::class.java)
        // Position 1 of the guard list is picked; after saving it appears as guard value 1 on
        // dev-security.
        guard.findViewById<RecyclerView>(R.id.rl_property_list).getChildAt(1).performClick()
        guard.choose(R.id.action_scene_complete)
        back(back(guard, action), edit)
        save(edit)
        val sec = mode("mode-movie")!!.arr("ops").objs()[0].arr("devices").objs().single { it.str("deviceId") == "dev-security" }
        assertEquals(1, sec.arr("properties").objs().single { it.str("name") == "guard" }.get("value").asInt)
    }

    /**
     * Looks up a device's shown name by _id; firstNotNullOf throws if no place has the device.
     */
    private fun deviceName(id: String) = synchronized(cloud.state) { cloud.state.places.firstNotNullOf { cloud.state.device(it, id) }.str("name")!! }

    /**
     * Depth-first search of a view tree, root included, for the first view of class c; returns
     * null if there is none.
     */
    private fun <T : View> View.find(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c) } }

    @Test
    fun aSwitchedOnAirConditionersModeIsPickedInAModesAction() {
        val edit = openOwnMode("manual", "回家模式")
        // ll_control_device opens the air conditioner's control page, which is a
        // DeviceLightActivity here.
        actionRow(edit, deviceName("dev-ac")).findViewById<View>(R.id.ll_control_device).performClick()
        val page = next(com.rentatro.smarthome.device.DeviceLightActivity::class.java)
        // The ModeView inside the page is found by class, then its mode list is taken from it.
        val modes = page.window.decorView.find(com.rentatro.smarthome.device.board.ModeView::class.java)!!.findViewById<RecyclerView>(R.id.rlMode)
        waitFor("the modes") { modes.childCount > 0 }
        val heat = rowIn(modes, R.id.tv_title, "制热")
        // The heat row must be enabled, which the test name ties to the air conditioner being
        // switched on in this mode.
        assertTrue(heat.isEnabled)
        heat.performClick()
        // onBackPressed closes the control page, and back then hands its result to the editor.
        page.onBackPressed()
        back(page, edit)
        save(edit)
        val ac = mode("mode-home")!!.arr("ops").objs()[0].arr("devices").objs().single { it.str("deviceId") == "dev-ac" }
        // Heat is stored as mode value 2.
        assertEquals(2, ac.arr("properties").objs().single { it.str("name") == "mode" }.get("value").asInt)
    }

    @Test
    fun addsDevicesAndControlsOneThroughItsPage() {
        val edit = openOwnMode("manual", "观影模式")
        edit.tap(R.id.ll_add_run_action)
        val action = next(SelectRunActionActivity::class.java)
        action.tap(R.id.rl_control_device_status)
        val pick = next(SelectDeviceActivity::class.java)
        val grid = deviceGrid(pick)
        // dev-ac is added to the movie mode's actions; the save checks that it is listed.
        rowIn(grid, R.id.tv_device_check, deviceName("dev-ac")).performClick()
        settle()
        pick.choose(R.id.action_scene_complete)
        back(back(pick, action), edit)
        actionRow(edit, deviceName("dev-bulb")).findViewById<View>(R.id.ll_control_device).performClick()
        val page = next(com.rentatro.smarthome.device.DeviceLightActivity::class.java)
        val bar = page.window.decorView.find(android.widget.SeekBar::class.java)!!
        // Setting progress does not call onStopTrackingTouch, so the listener is called by hand,
        // as lifting a finger would.
        bar.progress = 55
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        page.onBackPressed()
        back(page, edit)
        // The editor's action row shows the new brightness as 55%.
        assertTrue(shows(edit, "55%"))
        save(edit)
        val devices = mode("mode-movie")!!.arr("ops").objs()[0].arr("devices").objs()
        assertTrue(devices.any { it.str("deviceId") == "dev-ac" })
        assertEquals(55, devices.single { it.str("deviceId") == "dev-bulb" }.arr("properties").objs().single { it.str("name") == "brightness" }.get("value").asInt)
    }
}
