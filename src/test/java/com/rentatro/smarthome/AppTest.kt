package com.rentatro.smarthome

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cloud.StandIns
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.util.SPUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as the program starts it: the stand-ins (cloud, hub, broker) on 127.0.0.1, the
 * stored server choice pointing at them, and the manifest's launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var cloud: StandIns.Running
    private val mqttEvents = MqttEvents()
    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startStandIns() {
        System.setProperty("robolectric.bindRealServices", "true")
        // Bugly's crash handler, installed by MyApplication, ends the process on an uncaught
        // exception of any thread; a test reports it instead.
        app.hashCode()
        Thread.setDefaultUncaughtExceptionHandler(null)
        cloud = StandIns.start(Ports.http, Ports.ws)
        Ports.http = cloud.baseUrl.substringAfterLast(':').toInt()
        Ports.ws = cloud.mqttUrl.substringAfterLast(':').substringBefore('/').toInt()
        SPUtils.put(app, "host", cloud.host)
        SPUtils.put(app, "mqtt_host", cloud.mqttHost)
        EventBus.getDefault().register(mqttEvents)
    }

    @After
    fun stopStandIns() {
        try {
            // a connect still in flight completes (or fails) before the client is closed
            MyApplication.mqttHelper?.let { mqtt ->
                runCatching { idleUntil(10_000) { mqtt.mqttConnectStatus == 0 || MQTTHelper.CONNECTION_COMPLETE in mqttEvents.seen } }
            }
            EventBus.getDefault().unregister(mqttEvents)
            MyApplication.mqttHelper?.disconnect()
            MyApplication.mqttHelper = null
            controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            cloud.stop()
        }
    }

    /** A returning user: the session the login screens store, and the intro already seen. */
    fun signedIn(userId: String = "user-li-ming", token: String = "tok-li-ming-0001") {
        SPUtils.put(app, "isAppIntroShow", true)
        SPUtils.put(app, "userId", userId)
        SPUtils.put(app, "token", token)
    }

    /** Starts the launcher activity of the manifest and returns the screen the start settles on. */
    fun start(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return open(Class.forName(intent.component!!.className), intent)
    }

    fun open(activity: Class<*>, intent: Intent = Intent(app, activity)): Activity {
        val controller = Robolectric.buildActivity(activity as Class<Activity>, intent).setup()
        controllers += controller
        return controller.get()
    }

    /** Waits for the next screen started by the app, opens it as Android would, and returns it. */
    fun <T : Activity> next(expected: Class<T>, timeoutMs: Long = 15_000): T {
        var intent: Intent? = null
        idleUntil(timeoutMs, "start of ${expected.simpleName}") {
            val started = shadowOf(app).nextStartedActivity
            if (started != null && started.component?.className == expected.name) intent = started
            intent != null
        }
        @Suppress("UNCHECKED_CAST")
        return open(expected, intent!!) as T
    }

    /** Runs the main looper, and due alarms (Paho's keep-alive), until [cond] holds. */
    fun idleUntil(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            alarms.peekNextScheduledAlarm()?.takeIf { it.triggerAtMs <= System.currentTimeMillis() }
                ?.let { alarms.fireAlarm(it) }
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The texts a person sees on the screen. */
    fun texts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /** The MQTT events the app posts, so the teardown knows when its connect has completed. */
    class MqttEvents {
        val seen: MutableSet<String> = java.util.Collections.synchronizedSet(mutableSetOf())
        @Subscribe fun on(event: MessageWrap) { seen += event.message }
    }

    /** The ports of the first start, kept for the sandbox: the app reads its server choice once per process. */
    object Ports {
        var http = 0
        var ws = 0
    }
}
