/*
 * Sets up process-wide state when the app starts. onCreate stores this instance in the companion,
 * then registers a process lifecycle observer, the WeChat API, notification channels, a launcher
 * intent factory, crash reporting and the picture selector context. The companion holds lazily
 * built manager singletons and SDK handles, each created on first access and then shared by the
 * whole process. The instance also acts as the picture selector's IApp, returning the context and
 * a new engine.
 */
package com.rentatro.smarthome

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.ProcessLifecycleOwner
import com.luck.picture.lib.app.IApp
import com.luck.picture.lib.app.PictureAppMaster
import com.luck.picture.lib.engine.PictureSelectorEngine
import com.rentatro.smarthome.base.PictureSelectorEngineImp
import com.rentatro.smarthome.manager.AlarmManage
import com.rentatro.smarthome.manager.ConstantModeManager
import com.rentatro.smarthome.manager.DeviceManager
import com.rentatro.smarthome.manager.HomeManager
import com.rentatro.smarthome.manager.MeManager
import com.rentatro.smarthome.manager.ModeManager
import com.rentatro.smarthome.manager.OperateManager
import com.rentatro.smarthome.manager.ProjectManager
import com.rentatro.smarthome.manager.SceneManager
import com.rentatro.smarthome.manager.RemindManage
import com.rentatro.smarthome.mqtt.MQTTHelper
import com.rentatro.smarthome.mqtt.JJMqttService
import com.rentatro.smarthome.ui.Main3Activity
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.videogo.openapi.EZOpenSDK

class MyApplication :Application() , IApp{

    var isFromSplash = false

    var isForeground = true

    override fun onCreate() {
        super.onCreate()
        // Assigned first, because companion members such as the lazy EZOpenSDK block read
        // application, and reading the lateinit before this throws.
        application = this

        ProcessLifecycleOwner.get().lifecycle.addObserver(AppLifecycleObserver())

        registToWX()
        updateNotificationChannels()

        // configureIntent is lateinit, so it must not be invoked before onCreate runs;
        // REORDER_TO_FRONT brings an existing Main3Activity forward instead of stacking another
        // one.
        configureIntent = { context ->
            PendingIntent.getActivity(context, 0, Intent(context, Main3Activity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0)
        }

        //Bugly 腾讯的异常检测
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false);
        // 预先注册应用上下文
        PictureAppMaster.getInstance().app = this;
    }

    private fun registToWX() {
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false)
        mWxApi.registerApp("YOUR_WECHAT_APP_ID")
    }

    private fun updateNotificationChannels() {
        // Notification channels exist only from API 26, so nothing is created on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannels(listOf(
                NotificationChannel("mqtt_service", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel("push_service", getString(R.string.channel_name_push), NotificationManager.IMPORTANCE_HIGH)
            ))
            // Removes the older channel id on every start, leaving notifications to the two
            // channels created above.
            notificationManager.deleteNotificationChannel("smart_home_push")
        }
    }

    companion object {

        var starLoadingData = 0L

        val deviceManager: DeviceManager by lazy {
            DeviceManager()
        }

        val homeManager:HomeManager by lazy {
            HomeManager()
        }

        val operateManager:OperateManager by lazy {
            OperateManager()
        }
        val modeManager:ModeManager by lazy {
            ModeManager()
        }

        val alarmManager by lazy { AlarmManage() }

        val remindManager by lazy { RemindManage() }

        val constantModeManager by lazy { ConstantModeManager() }

        val projectManager by lazy { ProjectManager() }

        val meManager by lazy { MeManager() }

        val sceneManager by lazy { SceneManager() }

        /**
         * initLib runs only on first access to mEZOpenSDK, which therefore needs application to be
         * set already.
         */
        val  mEZOpenSDK by lazy {
            EZOpenSDK.initLib(application, Constant.YINGSHI_APP_KEY)
            EZOpenSDK.getInstance()
        }

        /**
         * Stays null until code elsewhere assigns it, so callers must handle null.
         */
        var  mqttHelper:MQTTHelper? = null;

        /** Set by home/MainActivity from the bound JJMqttService. */
        var mqttService: JJMqttService? = null

        lateinit var mWxApi: IWXAPI

        lateinit var application: MyApplication

        lateinit var configureIntent: (Context) -> PendingIntent
    }

    /**
     * Returns the companion's instance, which is the same object as this once onCreate has run.
     */
    override fun getAppContext(): Context {
        return application
    }

    override fun getPictureSelectorEngine(): PictureSelectorEngine {
        return PictureSelectorEngineImp()
    }
}
