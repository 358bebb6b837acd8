/*
 * Base screen that loads saved session identifiers on create, shows one reusable loading dialog
 * with two kinds of timeout, sets up toolbars and status bar icon colour, and turns request errors
 * into toasts. The dialog is created lazily and reused, but onStop drops it so the next show
 * builds a fresh one. Both timeout runnables are posted on mBaseHandler, and dismissLoading
 * cancels both. sendDeviceCommand joins the MQTT send to the 20-second timeout: the reply callback
 * closes the dialog, and otherwise onMqttTimeOut closes it and shows a timeout toast.
 */
package com.rentatro.smarthome.base

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.ExceptionResponse
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.SPUtils
import com.videogo.util.ConnectionDetector

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Assigned only by setToolBar or setLightToolBar, so reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mToolbar: Toolbar
    /**
     * These identifiers stay empty until onCreate fills them from SPUtils, and they stay empty
     * when nothing is stored.
     */
    var mUserId: String = ""
    var mToken: String = ""
    var mHomeId: String = ""
    var mHubId: String = ""
    var mProjectId: String = ""
    val gson = Gson()
    private var mLoading: LoadingDialog? = null
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so both
     * runnables run on that thread.
     */
    val mBaseHandler = Handler()
    /**
     * Timeout for showLoadingWithTimeOut: it only closes the dialog, with no message.
     */
    private val mLoadRunnable = Runnable {
        dismissLoading()
    }
    /**
     * Runs when no MQTT reply arrives within 20 seconds of showLoadingWithMqttTimeOut.
     */
    private val onMqttTimeOut = Runnable {
        dismissLoading()
        Toast.makeText(this, getString(R.string.cmd_timeout), Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示Loading菊花
     */
    fun showLoading(text: String = "") {
        // The dialog is reused across calls until onStop sets it back to null.
        if (mLoading == null) {
            mLoading = LoadingDialog(this)
        }
        mLoading?.show(text)
    }

    /**
     * 显示Loading菊花, 默认20秒后关闭
     */
    fun showLoadingWithMqttTimeOut() {
        if (mLoading == null) {
            mLoading = LoadingDialog(this)
        }
        mLoading?.show(getString(R.string.in_progress))
        // Removing first restarts the window on repeated calls instead of stacking several pending
        // timeouts.
        mBaseHandler.removeCallbacks(onMqttTimeOut)
        mBaseHandler.postDelayed(onMqttTimeOut, 20 * 1000)
    }

    /**
     * 显示Loading菊花, 超时后关闭菊花
     */
    fun showLoadingWithTimeOut(text: String, time: Long) {
        if (mLoading == null) {
            mLoading = LoadingDialog(this)
        }
        mLoading?.show(text)
        // time is in seconds, so time = 5 posts the close after 5000 ms, again replacing any
        // pending one.
        mBaseHandler.removeCallbacks(mLoadRunnable)
        mBaseHandler.postDelayed(mLoadRunnable, time * 1000)
    }

    /**
     * 发送设备指令
     */
    fun sendDeviceCommand(device: Device, cmdPropertyList: List<CmdProperty>) {
        showLoadingWithMqttTimeOut()
        // If mqttHelper is null nothing is sent, and the dialog stays up until onMqttTimeOut fires
        // after 20 s.
        MyApplication.mqttHelper?.sendDeviceCommand(device, cmdPropertyList) {
            dismissLoading()
            mBaseHandler.removeCallbacks(onMqttTimeOut)
            // The callback's string argument becomes the toast text.
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 关闭Loading菊花
     */
    fun dismissLoading() {
        // Cancelling both timeouts stops a stale runnable from closing a later dialog or showing a
        // late timeout toast.
        mLoading?.dismiss()
        mBaseHandler.removeCallbacks(onMqttTimeOut)
        mBaseHandler.removeCallbacks(mLoadRunnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app was not entered through the splash, the splash is started in a cleared
        // task, but this onCreate still goes on to read the preferences.
        if (!MyApplication.application.isFromSplash) {
            startSplash()
        }
        // The cast assumes each value was stored as a String; any other stored type throws
        // ClassCastException.
        mUserId = SPUtils[this, "userId", ""] as String
        mToken = SPUtils[this, "token", ""] as String
        mHomeId = SPUtils[this, "homeId", ""] as String
        mHubId = SPUtils[this, "hubId", ""] as String
        mProjectId = SPUtils[this, "projectId", ""] as String
    }

    override fun onStop() {
        super.onStop()
        // Releasing the dialog while hidden means the next show call creates a new one for this
        // activity.
        mLoading?.dismiss()
        mLoading = null
    }

    override fun onDestroy() {
        // Removes pending timeouts so none run after the activity is destroyed.
        dismissLoading()
        mBaseHandler.removeCallbacks(mLoadRunnable)
        super.onDestroy()
    }

    /**
     * Needs a layout with R.id.toolbar and R.id.tv_center_title; the Toolbar's own title is
     * blanked so only the centred TextView shows it.
     */
    fun setToolBar(title: String = "", isCanBack: Boolean) {
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        val tvTitle = findViewById<TextView>(R.id.tv_center_title)
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
        if (isCanBack) {
            mToolbar.setNavigationIcon(R.drawable.back_white)
        }
        // The listener is set even when isCanBack is false, but with no navigation icon there is
        // nothing to tap.
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Light version of setToolBar: white background, dark title text and a dark back icon.
     */
    fun setLightToolBar(title: String = "", isCanBack: Boolean) {
        mToolbar = findViewById(R.id.toolbar)
        mToolbar.setBackgroundResource(R.color.white)
        mToolbar.title = ""
        setSupportActionBar(mToolbar)
        val tvTitle = findViewById<TextView>(R.id.tv_center_title)
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(this, R.color.black_333333))
        if (isCanBack) {
            mToolbar.setNavigationIcon(R.drawable.back)
        }
        mToolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Same setup as setLightToolBar but on views passed in; bgColor is a resource id given to
     * setBackgroundResource, not a colour value.
     */
    fun setToolBarForFragment(
        toolbar: Toolbar,
        tvTitle: TextView,
        title: String = "",
        bgColor: Int,
        isCanBack: Boolean,
    ) {
        toolbar.setBackgroundResource(bgColor)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        tvTitle.text = title
        tvTitle.setTextColor(ContextCompat.getColor(this, R.color.black_333333))
        if (isCanBack) {
            toolbar.setNavigationIcon(R.drawable.back)
        }
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    fun setLightStatusBar() {
        // From API 23 the light status bar flag gives dark icons; older versions get a status bar
        // colour from a resource instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.statusBarColor = ContextCompat.getColor(this, R.color.translate_45)
        }
        // Both vendor methods are always tried; where the reflected members do not exist they fail
        // quietly and return false.
        MIUISetStatusBarLightMode(window, true)
        FlymeSetStatusBarLightMode(window, true)
    }

    private fun startSplash() {
        val intent = Intent(this, SplashActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes the existing back stack, so the splash becomes the only
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    fun MIUISetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        // Stays false when window is null or any reflective step throws.
        var result = false
        if (window != null) {
            val clazz = window.javaClass
            try {
                var darkModeFlag = 0
                val layoutParams =
                    Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field =
                    layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                darkModeFlag = field.getInt(layoutParams)
                val extraFlagField = clazz.getMethod(
                    "setExtraFlags",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType
                )
                if (dark) {
                    // setExtraFlags takes (value, mask): passing the flag as both sets the bit,
                    // and passing 0 with the flag as mask clears it.
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag) //黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag) //清除黑色字体
                }
                result = true
            } catch (e: Exception) {

            }
        }
        return result
    }

    /**
     * 设置状态栏图标为深色和魅族特定的文字风格
     * 可以用来判断是否为Flyme用户
     * @param window 需要设置的窗口
     * @param dark 是否把状态栏文字及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    fun FlymeSetStatusBarLightMode(window: Window?, dark: Boolean): Boolean {
        var result = false
        if (window != null) {
            try {
                val lp = window.attributes
                // Fields looked up reflectively on the platform LayoutParams; NoSuchFieldException
                // where they are absent ends in the empty catch.
                val darkFlag = WindowManager.LayoutParams::class.java
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON")
                val meizuFlags = WindowManager.LayoutParams::class.java
                    .getDeclaredField("meizuFlags")
                darkFlag.isAccessible = true
                meizuFlags.isAccessible = true
                val bit = darkFlag.getInt(null)
                // Read-modify-write keeps the other bits: with value 0b0100 and bit 0b0001, dark
                // gives 0b0101 and light gives 0b0100.
                var value = meizuFlags.getInt(lp)
                value = if (dark) {
                    value or bit
                } else {
                    value and bit.inv()
                }
                meizuFlags.setInt(lp, value)
                // Assigning the attributes back makes the window apply the changed flags.
                window.attributes = lp
                result = true
            } catch (e: Exception) {

            }
        }
        return result
    }

    /**
     * Does nothing when no fragment has the tag; commit schedules the removal rather than running
     * it at once.
     */
    fun removeFragmentByTag(tag: String) {
        val fragment = supportFragmentManager.findFragmentByTag(tag)

        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(fragment)
            transaction.commit()
        }
    }

    fun showNetworkActionError(error: ErrorResponse) {
        // The offline check comes first, so while offline the exception type is never looked at.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            Toast.makeText(this, "当前网络不佳，请稍后再试", Toast.LENGTH_SHORT).show()
        } else {
            // Only four exception types are handled; any other one produces no feedback.
            if (error.e is HttpException) {
                var response = (error.e as HttpException).response()
                // errorBody().string() reads the body stream, which can be read only once.
                val errStr = response?.errorBody()?.string()
                try {
                    // A null or malformed body gives no toast, and a parsed body with no message
                    // shows an empty toast.
                    val exceptionResponse = gson.fromJson(errStr, ExceptionResponse::class.java)
                    if (exceptionResponse != null) {
                        Toast.makeText(this, exceptionResponse.data?.message ?: "", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {

                }
            } else if (error.e is SocketTimeoutException) {
                Toast.makeText(this, "连接超时，请重试", Toast.LENGTH_SHORT).show()
            } else if (error.e is CancellationException) {
                // Cancellation is only logged and not shown to the user.
                LogUtil.error("CancellationException", "", error.e)
            } else if (error.e is ConnectException) {
                Toast.makeText(this, "网络连接异常，请检查网络设置", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
