/*
 * Drives each kind of device page as a person would, with taps on visible text or view ids, drags
 * on seek bars, turns of the round dials and touches on the colour wheel. Each round trip is
 * checked on both sides: the property the hub holds in cloud.state, and the value in the app's
 * device map once the hub's report is taken. home and page start the signed-in app after an
 * optional seed has changed the cloud's home, so template or alarm edits must happen inside the
 * seed, before the app loads. The gesture helpers end by draining the Robolectric main looper, so
 * posted work has run before the next check, and reads and seeds of cloud.state run inside
 * synchronized blocks on it. Later groups cover mode editing, where taps are saved into a mode
 * instead of being sent, and the offline and timeout errors.
 */
package com.rentatro.smarthome

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import cloud.arr
import cloud.jsonOf
import cloud.o
import cloud.objs
import cloud.str
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonParser
import com.rentatro.smarthome.customview.CircleSliderView
import com.rentatro.smarthome.customview.ThumbTextSeekBar
import com.rentatro.smarthome.device.DeviceLightActivity
import com.rentatro.smarthome.floor.RoomListActivity
import com.rentatro.smarthome.mode.ModeEditActivity
import com.rentatro.smarthome.mode.dialog.AskDialog
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.ui.mode.ModeFragment
import com.rentatro.smarthome.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import top.defaults.colorpicker.ColorWheelView
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

class DeviceTest : AppTest() {

    // ------------------------------------------------------------ the home, the stand-ins and a person's hands

    private val place get() = cloud.state.places[0]
    /**
     * Looks up a device template in the first place's "templates" array by its "id". first throws
     * NoSuchElementException when no template matches, so a wrong id fails the seed before the app
     * starts.
     */
    private fun template(id: String) = place.arr("templates").objs().first { it.str("id") == id }
    /**
     * The !! turns an id that cloud.state.device does not resolve into an immediate
     * NullPointerException rather than a later null comparison.
     */
    private fun device(id: String) = cloud.state.device(place, id)!!

    /** The home loaded from the start, MQTT connected and the hub's first report taken; [seed] may first change the cloud's home. */
    private fun home(seed: () -> Unit = {}): Main3Activity {
        // The seed runs under the cloud.state monitor and before signedIn and start, so the app's
        // first load already sees the changed templates, rooms or alarms.
        synchronized(cloud.state) { seed() }
        signedIn(); start()
        val main = next(Main3Activity::class.java)
        // The app's roomTemp for dev-ac equalling the hub's is used as the sign that the hub's
        // first report has been applied, so home returns only once the device map holds hub
        // values.
        idleUntil(what = "first report") { appValue("dev-ac", "roomTemp") == cloudValue("dev-ac", "roomTemp") }
        return main
    }

    /** The device page as the room list or recent operations open it. */
    private fun page(id: String, seed: () -> Unit = {}): DeviceLightActivity {
        // page always goes through home first, so the device page opens on top of the main screen
        // after the first report. The cast throws ClassCastException if open gives back another
        // activity type.
        home(seed)
        return open(DeviceLightActivity::class.java, Intent(app, DeviceLightActivity::class.java).putExtra("deviceId", id)) as DeviceLightActivity
    }

    /**
     * Reads a hub property as a string under the cloud.state lock. Gson's asString turns a numeric
     * 3 into "3" and 60.5 into "60.5", which is why expected values are written as strings. A
     * missing "properties" object or property gives null.
     */
    private fun cloudValue(id: String, name: String) = synchronized(cloud.state) { device(id).o("properties")?.get(name)?.asString }
    /**
     * This is the app side. It is null while the device is absent from deviceMap or has no such
     * property.
     */
    private fun appValue(id: String, name: String) = MyApplication.deviceManager.deviceMap[id]?.properties?.get(name)?.value

    /** The hub holds [value] and the app has taken the hub's report. */
    private fun reaches(id: String, name: String, value: String) =
        idleUntil(what = "$id $name=$value") { cloudValue(id, name) == value && appValue(id, name) == value }

    /** [act] changes the property at the hub, and the app takes the hub's report. */
    private fun changes(id: String, name: String, act: () -> Unit): String {
        // The old hub value is taken before act runs, so the wait can tell a real change from the
        // starting state without the test predicting the exact value a gesture produces.
        val old = cloudValue(id, name)
        act()
        // Both halves are required. The hub value must differ from the old one, and the app must
        // hold that same value, so a command that reached the hub before its report was taken
        // keeps waiting.
        idleUntil(what = "$id $name changed") { cloudValue(id, name) != old && appValue(id, name) == cloudValue(id, name) }
        // Returns the new hub value so callers can compare it with the widget. The !! fails if the
        // property vanished from the hub.
        return cloudValue(id, name)!!
    }

    /**
     * Searches depth-first from root, root included. Once a view matches, its own children are not
     * searched, and a non-ViewGroup that doesn't match gives an empty list. Visibility is ignored,
     * so hidden views are found too.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it), type) } } ?: emptyList()

    /** Taps the visible text as a finger does: the nearest clickable view holding it. */
    private fun tap(a: Activity, text: String) {
        // Only shown TextViews with exactly this text count, and the first in depth-first order
        // wins. RadioButtons are TextViews, so a radio is matched by its own label.
        var v: View = views(a.window.decorView, TextView::class.java).first { it.text.toString() == text && it.isShown }
        // Climbs parents until one is clickable, like a finger on a label inside a clickable row.
        // Reaching the top without one makes the cast to View fail.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // Draining the main looper runs the work the click posted, so the next check sees its
        // result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Does the same tap by view id, for buttons without text, and also drains the main looper
     * afterwards.
     */
    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        // Down time and event time are both the current uptime, and meta state is 0. The
        // coordinates are local to v because the event goes straight to its dispatchTouchEvent,
        // with no hit test on the window.
        val t = SystemClock.uptimeMillis()
        // Each event is recycled right after dispatch, so a gesture is built from separate down,
        // move and up calls.
        MotionEvent.obtain(t, t, action, x, y, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    /** Drags a seek bar's thumb to [to] (0..1 of the track) and lets go. */
    private fun slide(bar: SeekBar, to: Float) {
        val y = bar.height / 2f
        // The target x lies inside the padding. For width 300, padding 15 on each side and to =
        // 0.8, x = 15 + 0.8 × 270 = 231.
        val x = bar.paddingLeft + to * (bar.width - bar.paddingLeft - bar.paddingRight)
        // The finger goes down a third of the bar's width away from the target, on the side
        // towards the middle, and the move then carries it to x. In the example above it presses
        // at 131 and drags to 231.
        touch(bar, MotionEvent.ACTION_DOWN, if (to > 0.5f) x - bar.width / 3f else x + bar.width / 3f, y)
        touch(bar, MotionEvent.ACTION_MOVE, x, y)
        touch(bar, MotionEvent.ACTION_UP, x, y)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Drags the dial's dot [degrees] clockwise around the dial. */
    private fun turn(dial: CircleSliderView, degrees: Double) {
        // The dial is drawn once into a bitmap of its own size before its touchCX and touchCY
        // fields are read as the dot's position. createBitmap throws if the dial has width or
        // height 0.
        dial.draw(Canvas(Bitmap.createBitmap(dial.width, dial.height, Bitmap.Config.ARGB_8888)))
        // Reads a private Int field of CircleSliderView by reflection. Renaming touchCX or touchCY
        // there makes this throw NoSuchFieldException.
        fun dot(name: String) = CircleSliderView::class.java.getDeclaredField(name).apply { isAccessible = true }.getInt(dial).toFloat()
        val x = dot("touchCX"); val y = dot("touchCY"); val cx = dial.width / 2f; val cy = dial.height / 2f
        // Computes the dot's angle and radius around the dial's centre. Screen y grows downwards,
        // so adding positive degrees moves clockwise. Example: a dot straight right of the centre
        // (angle 0) with r = 100, turned 90 degrees, ends at (cx, cy + 100), below the centre.
        val a = atan2(y - cy, x - cx) + Math.toRadians(degrees); val r = hypot(x - cx, y - cy)
        touch(dial, MotionEvent.ACTION_DOWN, x, y)
        // The move and the up land on the same rotated point at the same radius, so the finger
        // stays on the ring.
        touch(dial, MotionEvent.ACTION_MOVE, cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
        touch(dial, MotionEvent.ACTION_UP, cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns the first RadioButton under the decor view with exactly this text, shown or not, so
     * its isEnabled can be checked.
     */
    private fun radio(a: Activity, text: String) = views(a.window.decorView, RadioButton::class.java).first { it.text == text }
    /**
     * Uses a substring match over the screen's texts, so "41" also matches a longer text that
     * holds it.
     */
    private fun shows(a: Activity, text: String) = texts(a).any { it.contains(text) }

    // ------------------------------------------------------------ one job per device type

    @Test
    fun airConditioner() {
        val a = page("dev-ac")
        // Turning the temperature dial 40 degrees clockwise must change setTemp at the hub and in
        // the app; the exact value is not checked.
        changes("dev-ac", "setTemp") { turn(a.findViewById(R.id.tempControl), 40.0) }
        // The "高风" radio sends speed 3.
        tap(a, "高风"); reaches("dev-ac", "speed", "3")
        // the fan-only mode disables the temperature, as its translate entry says
        tap(a, "送风"); reaches("dev-ac", "mode", "4")
        // Mode 4 locks the dial through canRotate, while the next line shows the speed radios stay
        // enabled.
        idleUntil(what = "dial locked") { !a.findViewById<CircleSliderView>(R.id.tempControl).canRotate }
        assertTrue(radio(a, "低风").isEnabled)
        // Switching off sends switch 0, and only after that report do the speed radios become
        // disabled.
        tap(a, R.id.btSwitch); reaches("dev-ac", "switch", "0")
        idleUntil(what = "speed locked") { !radio(a, "低风").isEnabled }
    }

    @Test
    fun freshAir() {
        val a = page("dev-freshair")
        // This is checked straight after load, so the seeded humidity is already on the page
        // before any command.
        assertTrue(shows(a, "湿度 52%"))
        tap(a, "中速"); reaches("dev-freshair", "speed", "2")
        // running on the timer: speed locked, "cancel timer" offered; a decimal PM2.5 is shown
        cloud.hub.deviceChanged("dev-freshair", mapOf("operate" to 1, "pm2dot5" to 60.5))
        // The report above comes from the hub with no tap. The condition needs all three at once:
        // the value 60.5, the label "良" and the disabled "高速" radio.
        idleUntil(what = "timer shown") { shows(a, "60.5") && shows(a, "良") && !radio(a, "高速").isEnabled }
        // Cancelling the timer sends operate 0, after which the auto speed view turns INVISIBLE.
        tap(a, R.id.tvCancelTimer); reaches("dev-freshair", "operate", "0")
        idleUntil(what = "timer gone") { a.findViewById<View>(R.id.faSpeedAutoView).visibility == View.INVISIBLE }
        // The "自动" label sends mode 4, which again disables the speed radios.
        tap(a, "自动"); reaches("dev-freshair", "mode", "4")
        idleUntil(what = "speed locked") { !radio(a, "高速").isEnabled }
    }

    @Test
    fun broanFreshAir() {
        // The seed marks the fresh-air template with factory "broan" and replaces the translate
        // list of its mode property with four labels for values 1 to 4, all before the app loads.
        val a = page("dev-freshair") {
            template("tpl-fresh-air").addProperty("factory", "broan")
            template("tpl-fresh-air").arr("properties").objs().first { it.str("name") == "mode" }.add("translate", JsonParser.parseString(
                """[{"key":"fa_vantilation","value":1,"zh_CN":"换气"},{"key":"fa_discharge","value":2,"zh_CN":"排风"},
                    {"key":"fa_strong","value":3,"zh_CN":"强劲"},{"key":"fa_intelligent","value":4,"zh_CN":"智能"}]"""))
        }
        // The broan layout shows the speed view and has the temperature view GONE from the start.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.faSpeedView).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.faTempView).visibility)
        // The label "强劲" sends its own translate value, 3.
        tap(a, "强劲"); reaches("dev-freshair", "mode", "3")
        // In that mode the speed view turns INVISIBLE, keeping its space, and the strong-mode
        // description appears.
        idleUntil(what = "strong mode shown") {
            a.findViewById<View>(R.id.faSpeedView).visibility == View.INVISIBLE && a.findViewById<View>(R.id.tvModeDesStrong).visibility == View.VISIBLE
        }
        tap(a, R.id.btSwitch); reaches("dev-freshair", "switch", "0")
    }

    @Test
    fun floorHeating() {
        val a = page("dev-floorheat")
        // Tapping the switch sends 1, and the dial only has to become rotatable after that report.
        tap(a, R.id.btSwitch); reaches("dev-floorheat", "switch", "1")
        idleUntil(what = "dial free") { a.findViewById<CircleSliderView>(R.id.tempControl).canRotate }
        // A negative angle turns the dial counter-clockwise; only a change in setTemp is required.
        changes("dev-floorheat", "setTemp") { turn(a.findViewById(R.id.tempControl), -30.0) }
        // Tapping the protection text sends setProt 1, and the text then takes the gray_999999
        // colour.
        tap(a, R.id.fhProtectText); reaches("dev-floorheat", "setProt", "1")
        idleUntil(what = "protection on") { a.findViewById<TextView>(R.id.fhProtectText).currentTextColor == a.getColor(R.color.gray_999999) }
    }

    @Test
    fun dehumidifier() {
        val a = page("dev-dehumidifier")
        // After switching on, the "高速" radio must be enabled before the dial and radios are used.
        tap(a, R.id.btSwitch); reaches("dev-dehumidifier", "switch", "1")
        idleUntil(what = "controls free") { radio(a, "高速").isEnabled }
        // A 30 degree clockwise turn of the humidity dial must change the humidity property.
        changes("dev-dehumidifier", "humidity") { turn(a.findViewById(R.id.humControl), 30.0) }
        // Here "高速" sends speed 2.
        tap(a, "高速"); reaches("dev-dehumidifier", "speed", "2")
        // The "定时" label sends operate 1.
        tap(a, "定时"); reaches("dev-dehumidifier", "operate", "1")
    }

    @Test
    fun humidifierWithoutADialShowsTheRoomHumidity() {
        val a = page("dev-humidifier") {
            // Removes the template's humidity property before load. If it were already missing,
            // indexOfFirst would give -1 and JsonArray.remove would throw, failing the seed.
            template("tpl-air-humidifier").arr("properties").let { p -> p.remove(p.indexOfFirst { it.asJsonObject.str("name") == "humidity" }) }
        }
        // Without that property the page shows humidifierTempView with the room humidity.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.humidifierTempView).visibility)
        assertTrue(shows(a, "41"))
        // The "高档" radio sends speed 3.
        tap(a, "高档"); reaches("dev-humidifier", "speed", "3")
    }

    @Test
    fun curtain() {
        val a = page("dev-curtain-op")
        // Each curtain button sends its own operate value: open 1, pause 2, close 0, checked in
        // that order.
        tap(a, R.id.curtainOperateOpen); reaches("dev-curtain-op", "operate", "1")
        tap(a, R.id.curtainOperatePause); reaches("dev-curtain-op", "operate", "2")
        tap(a, R.id.curtainOperateClose); reaches("dev-curtain-op", "operate", "0")
    }

    @Test
    fun aCommandGoesOutWhenTheCloudRefusesItsRecentRecord() {
        // The page is opened with a valid token, so only the requests after the swap below use the
        // expired one.
        val a = page("dev-curtain-op")
        val failures = mutableListOf<Throwable>()
        // Any exception left uncaught on any thread is collected here instead of ending the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(failures) { failures += e } }
        SPUtils.put(app, "token", "tok-expired") // the cloud answers 401
        tap(a, R.id.curtainOperateOpen); reaches("dev-curtain-op", "operate", "1")
        // Sets a wall-clock limit of 3 seconds from System.currentTimeMillis, not the Robolectric
        // clock. The wait ends on the first collected failure or once that limit passes.
        val until = System.currentTimeMillis() + 3_000
        idleUntil(what = "the record's answer") { synchronized(failures) { failures.isNotEmpty() } || System.currentTimeMillis() > until }
        // An empty list means nothing went uncaught while the command still reached the hub.
        assertEquals(emptyList<Throwable>(), synchronized(failures) { failures.toList() })
    }

    @Test
    fun curtainPosition() {
        val a = page("dev-curtain-pos")
        // ThumbTextSeekBar wraps a plain SeekBar, which is what the drag is sent to.
        val bar = a.findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar
        val position = changes("dev-curtain-pos", "position") { slide(bar, 0.8f) }
        // The position only has to exceed 60 after an 80% drag. The bar's progress and the shown
        // "position%" text must equal the hub value exactly.
        assertTrue(position.toInt() > 60 && bar.progress == position.toInt() && shows(a, "$position%"))
    }

    @Test
    fun colourLight() {
        val a = page("dev-bulb")
        // single fails unless exactly one ColorWheelView is on the screen.
        val wheel = views(a.window.decorView, ColorWheelView::class.java).single()
        changes("dev-bulb", "origColor") {
            // A down and an up at 90% of the width on the vertical centre, with no move, pick a
            // colour right of the wheel's centre.
            touch(wheel, MotionEvent.ACTION_DOWN, wheel.width * 0.9f, wheel.height / 2f)
            touch(wheel, MotionEvent.ACTION_UP, wheel.width * 0.9f, wheel.height / 2f)
        }
        // The hub keeps the picked colour's RGB with the alpha byte dropped, as a decimal string.
        // A wheel colour of 0xFFFF0000 is stored as "16711680".
        assertEquals((wheel.color and 0xFFFFFF).toString(), cloudValue("dev-bulb", "origColor"))
        val bar = a.findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar
        // The brightness from a drag to 30% must equal the bar's own progress as a string.
        assertEquals(changes("dev-bulb", "brightness") { slide(bar, 0.3f) }, bar.progress.toString())
        tap(a, R.id.btSwitch); reaches("dev-bulb", "switch", "0")
        // Switching off disables both the wheel and the brightness bar.
        idleUntil(what = "controls locked") { !wheel.isEnabled && !bar.isEnabled }
    }

    @Test
    fun dimmingLightBackgroundFollowsBrightnessAndSwitch() {
        val a = page("dev-bulb") {
            // Without origColor the bulb page is checked as a dimming light, whose background
            // alpha follows brightness.
            template("tpl-bulb").arr("properties").let { p -> p.remove(p.indexOfFirst { it.asJsonObject.str("name") == "origColor" }) }
        }
        // The coloured view is the first child of lightBackgroundView, and its background is cast
        // to ColorDrawable.
        val bg = (a.findViewById<ViewGroup>(R.id.lightBackgroundView)).getChildAt(0)
        fun colour() = (bg.background as ColorDrawable).color
        // The seeded brightness 80 gives alpha 80 × 255 / 100 = 204 = 0xCC over RGB 0x353542.
        assertEquals(0xCC353542.toInt(), colour()) // brightness 80
        val b = changes("dev-bulb", "brightness") { slide(a.findViewById<ThumbTextSeekBar>(R.id.thumbTextSeekBar).seekBar, 0.5f) }.toInt()
        // Alpha is b × 255 / 100 in integer division, shifted into the top byte. For b = 50 that
        // is 127, so the expected colour is 0x7F353542. shl and or are infix calls, so they apply
        // after the arithmetic, left to right.
        idleUntil(what = "background ${b}%") { colour() == (b * 255 / 100 shl 24) or 0x353542 }
        tap(a, R.id.btSwitch); reaches("dev-bulb", "switch", "0")
        // Switched off, the background must equal the black_353542 resource colour.
        idleUntil(what = "background off") { colour() == a.getColor(R.color.black_353542) }
    }

    @Test
    fun speaker() {
        val a = page("dev-speaker")
        // Play sends play 1.
        tap(a, R.id.ibPlay); reaches("dev-speaker", "play", "1")
        // Next has no property to wait for, so the check below looks for an operation logged at
        // the hub whose text ends with "play=3".
        tap(a, R.id.ibNext)
        idleUntil(what = "next track") { synchronized(cloud.state) { place.arr("operations").objs().any { it.str("operation")!!.endsWith("play=3") } } }
        // The volume button shows the volume bar before it is dragged.
        tap(a, R.id.ibVolume)
        val bar = a.findViewById<SeekBar>(R.id.seekBar)
        val volume = changes("dev-speaker", "volume") { slide(bar, 0.7f) }
        assertEquals(volume, bar.progress.toString())
        // Three seconds of idle main-looper time with no touch hide the bar again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.INVISIBLE, bar.visibility)
    }

    @Test
    fun speakerWithoutVolumeOpens() {
        val a = page("dev-speaker") {
            // Without a volume property, the page must still open and play must still work.
            template("tpl-speaker").arr("properties").let { p -> p.remove(p.indexOfFirst { it.asJsonObject.str("name") == "volume" }) }
        }
        tap(a, R.id.ibPlay); reaches("dev-speaker", "play", "1")
    }

    @Test
    fun waterProcessor() {
        val a = page("dev-water")
        // All three filter percentages and the recent-replacement suggestion come from the seeded
        // home.
        assertTrue(shows(a, "46%") && shows(a, "81%") && shows(a, "12%") && shows(a, a.getString(R.string.replace_suggest_recent)))
        // A report with CB 0 turns the suggestion into the replace_now_filter text.
        cloud.hub.deviceChanged("dev-water", mapOf("CB" to 0))
        idleUntil(what = "replace now") { shows(a, a.getString(R.string.replace_now_filter)) }
    }

    @Test
    fun airSensor() {
        val a = page("dev-airsense")
        // Checks the seeded reading and its quality label "优".
        assertTrue(shows(a, "22") && shows(a, "优"))
        // A decimal PM2.5 of 120.5 must be shown as it is.
        cloud.hub.deviceChanged("dev-airsense", mapOf("pm2dot5" to 120.5))
        idleUntil(what = "decimal PM2.5") { shows(a, "120.5") }
        val quality = views(a.window.decorView, TextView::class.java).first { it.text == "差" }
        // The quality label "差" found by its text must carry red_C36565.
        assertEquals(a.getColor(R.color.red_C36565), quality.currentTextColor)
    }

    @Test
    fun gasSensorAlarmIgnored() {
        val a = page("dev-gas")
        // Waits for a bound alarm row with an ignore button, meaning the seeded gas alarm is
        // listed.
        idleUntil(what = "alarm") { a.findViewById<RecyclerView>(R.id.rvAlarmList).findViewById<View>(R.id.bt_ignore) != null }
        assertTrue(shows(a, a.getString(R.string.alarming)))
        a.findViewById<RecyclerView>(R.id.rvAlarmList).findViewById<View>(R.id.bt_ignore).performClick()
        // After ignoring, the list shows the no_alarm_floor text.
        idleUntil(what = "no alarm") { shows(a, a.getString(R.string.no_alarm_floor)) }
        // The hub records the ignore in the alarm's ignoredBy array, which must then hold exactly
        // one entry.
        assertTrue(synchronized(cloud.state) { place.arr("alarms").objs().first { it.str("_id") == "alarm-gas-1" }.arr("ignoredBy").size() == 1 })
    }

    @Test
    fun waterLeakSensorSolvedWithLowBatteryFooter() {
        // The seed adds an unsolved (status 0), unread water-leak alarm for dev-leak, so the page
        // opens with a row offering the solved button.
        val a = page("dev-leak") {
            place.arr("alarms").add(jsonOf("_id" to "alarm-leak-2", "deviceId" to "dev-leak", "propertyName" to "waterLeakAlarm",
                "propertyValue" to "1", "level" to 0, "status" to 0, "unread" to true, "reportedAt" to "2024-06-11T08:00:00.000Z"))
        }
        val list = a.findViewById<RecyclerView>(R.id.rvAlarmList)
        idleUntil(what = "alarm") { list.findViewById<View>(R.id.bt_solved) != null }
        // The low-battery footer is matched with the resource text's line breaks removed before
        // the substring check.
        assertTrue(shows(a, a.getString(R.string.device_low_power_remind).replace("\n", "")))
        list.findViewById<View>(R.id.bt_solved).performClick()
        idleUntil(what = "solved") { list.findViewById<View>(R.id.bt_solved) == null }
        // Solving sets the alarm's status at the hub to 1.
        assertEquals(1, synchronized(cloud.state) { place.arr("alarms").objs().first { it.str("_id") == "alarm-leak-2" }.get("status").asInt })
        // The low-battery footer stays after the alarm row is gone.
        assertTrue(shows(a, a.getString(R.string.device_low_power_remind).replace("\n", "")))
    }

    @Test
    fun otherTypeHasThePlainPageAndTheRoomListQuickSwitch() {
        // The seed gives the signed-in user a my-room list holding only room-balcony on floor "2".
        home { place.o("myRooms")!!.add("user-li-ming", JsonParser.parseString("""[{"_id":"room-balcony","floorId":"2"}]""")) }
        idleUntil(what = "my rooms") { MyApplication.homeManager.myRoomList.isNotEmpty() }
        // Opens the room list in "my_room" mode at position 0, the first of those rooms.
        val rooms = open(RoomListActivity::class.java, Intent(app, RoomListActivity::class.java).putExtra("type", "my_room").putExtra("position", 0))
        val list = rooms.findViewById<RecyclerView>(R.id.rvListRoomDevice)
        idleUntil(what = "room list") { list.findViewById<View>(R.id.ib_switch) != null }
        // The first quick switch in the list must turn dev-misc on at the hub and in the app.
        list.findViewById<View>(R.id.ib_switch).performClick()
        reaches("dev-misc", "switch", "1")
        // From the device name "阳台插座" the loop climbs to the list's direct child, the row, and
        // clicks it.
        views(list, TextView::class.java).first { it.text == "阳台插座" }.let { var v: View = it; while (v.parent != list) v = v.parent as View; v.performClick() }
        val page = next(DeviceLightActivity::class.java)
        // For this device type the page is the plain one, which shows the device_unfind text.
        assertTrue(shows(page, page.getString(R.string.device_unfind)))
    }

    // ------------------------------------------------------------ mode edit

    @Test
    fun modeEditSavesIntoTheModeInsteadOfSending() {
        val main = home()
        // Selecting the item on the bottom navigation switches to the mode tab.
        main.findViewById<BottomNavigationView>(R.id.navView).selectedItemId = R.id.navigation_mode
        val tab = main.supportFragmentManager.fragments.filterIsInstance<ModeFragment>().single()
        // Finds the child fragment with runType "manual" and, in its list, an attached row named
        // "回家模式". It returns null until the list has bound such a row.
        fun modeRow(): View? = tab.childFragmentManager.fragments.firstOrNull { it.arguments?.getString("runType") == "manual" }
            ?.view?.findViewById<RecyclerView>(R.id.rvModeList)?.let { rv ->
                (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_mode_name)?.text == "回家模式" }
            }
        idleUntil(what = "mode list") { modeRow() != null }
        modeRow()!!.performClick()
        val edit = next(ModeEditActivity::class.java)
        // The action rows are searched for "客厅空调", and that row's control area opens the device
        // page for editing.
        val actions = edit.findViewById<RecyclerView>(R.id.rl_run_actions)
        (0 until actions.childCount).map { actions.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_device_name)?.text == "客厅空调" }
            .findViewById<View>(R.id.ll_control_device).performClick()
        val a = next(DeviceLightActivity::class.java)
        // In mode edit the switch tap changes only the page's state, as the unchanged hub value
        // below shows.
        tap(a, R.id.btSwitch)
        a.onBackPressed()
        // Back finishes the page with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Robolectric does not pass the result back by itself, so it is handed to the edit screen
        // with the page's launch intent, result code and result intent.
        shadowOf(edit).receiveResult(a.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        // The hub still holds switch 1, so the tap was not sent.
        assertEquals("1", cloudValue("dev-ac", "switch")) // nothing was sent
        // The toolbar's save action leads to an AskDialog for confirmation.
        assertTrue(edit.mToolbar.menu.performIdentifierAction(R.id.action_mode_edit, 0))
        var ask: AskDialog? = null
        // Stores the AskDialog once it is added and waits until its dialog exists, since a
        // DialogFragment's dialog is null until it is created.
        idleUntil(what = "ask") { ask = edit.supportFragmentManager.fragments.filterIsInstance<AskDialog>().firstOrNull(); ask?.dialog != null }
        (ask as DialogFragment).dialog!!.findViewById<View>(R.id.bt_positive).performClick()
        // Saving writes into the mode. The first op of "mode-home" must list dev-ac with switch 0,
        // the tapped value, while the device itself stays at 1.
        idleUntil(what = "mode saved") {
            synchronized(cloud.state) {
                cloud.state.mode(place, "mode-home")!!.arr("ops").objs()[0].arr("devices").objs().first { it.str("deviceId") == "dev-ac" }
                    .arr("properties").objs().any { it.str("name") == "switch" && it.get("value").asInt == 0 }
            }
        }
    }

    @Test
    fun inModeEditTheCurtainProtectionAndCancelTimerButtonsSendNothing() {
        // The seed sets operate 1 on the fresh-air device, so its cancel-timer button is offered
        // when the page opens.
        home { device("dev-freshair").o("properties")!!.addProperty("operate", 1) }
        // Each pair is a device and the button whose command would go out outside mode edit:
        // curtain open, floor-heating protection and fresh-air cancel timer.
        for ((id, button) in listOf("dev-curtain-op" to R.id.curtainOperateOpen, "dev-floorheat" to R.id.fhProtectText, "dev-freshair" to R.id.tvCancelTimer)) {
            // The isModeEdit extra opens the page in edit mode, over the same main screen for all
            // three.
            val a = open(DeviceLightActivity::class.java, Intent(app, DeviceLightActivity::class.java).putExtra("deviceId", id).putExtra("isModeEdit", true))
            // Shown dialogs are counted before the tap; an unchanged count afterwards means no
            // command went out. The device id serves as the assert message.
            val dialogs = ShadowDialog.getShownDialogs().size
            tap(a, button)
            assertEquals(id, dialogs, ShadowDialog.getShownDialogs().size) // a command shows the loading dialog first
        }
    }

    // ------------------------------------------------------------ errors

    @Test
    fun offlineDeviceIsRefusedAndAnUnansweredCommandTimesOut() {
        val a = page("dev-speaker")
        // The hub reports connection 0, and the next tap is refused with a toast.
        cloud.hub.deviceChanged("dev-speaker", mapOf("connection" to 0))
        idleUntil(what = "offline") { MyApplication.deviceManager.deviceMap["dev-speaker"]!!.connection == 0 }
        tap(a, R.id.ibPlay)
        assertEquals("设备已离线", ShadowToast.getTextOfLatestToast())
        cloud.hub.deviceChanged("dev-speaker", mapOf("connection" to 1))
        idleUntil(what = "online") { MyApplication.deviceManager.deviceMap["dev-speaker"]!!.connection == 1 }
        // With the hub stopped no answer comes, and toasts are cleared so only a new one counts.
        cloud.hub.stop()
        ShadowToast.reset()
        tap(a, R.id.ibPlay)
        // Advancing the looper clock 19 seconds brings no toast, and one more second brings
        // cmd_timeout, so the timeout falls after 19 and by 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(a.getString(R.string.cmd_timeout), ShadowToast.getTextOfLatestToast())
    }
}
