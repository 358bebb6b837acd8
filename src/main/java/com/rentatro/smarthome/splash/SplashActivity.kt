/*
 * Chooses the first real screen at launch and hands the task to it. onCreate restores the server
 * choice and then checks the stored session. A stored session goes through SplashViewModel in a
 * chain: token check, renewal, home from the network, then the cached home as the fallback. Each
 * branch ends in open, which clears the task and finishes this activity.
 */
package com.rentatro.smarthome.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.login.JoinHomeActivity
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import okhttp3.HttpUrl

/**
 * The launcher. Every screen is sent here until it has run (BaseActivity checks isFromSplash); it
 * restores the stored server choice, then routes by the stored session: intro, login, or the home.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var splashViewModel: SplashViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        MyApplication.application.isFromSplash = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        MyApplication.starLoadingData = System.currentTimeMillis()
        // This runs before any token or home request is made.
        restoreServerChoice()
        splashViewModel = ViewModelProvider(this).get(SplashViewModel::class.java)

        val userId = SPUtils[this, "userId", ""] as String
        val token = SPUtils[this, "token", ""] as String
        // For the last branch, a valid token loads the home and a rejected one is renewed. A
        // failed check, such as no network, falls back to the cached home.
        when {
            // A stored value that isn't true, or no value at all, shows the intro.
            SPUtils[this, "isAppIntroShow", false] != true -> open(AppIntroActivity::class.java)
            // If either value is empty, the user goes to login without any network call.
            userId.isEmpty() || token.isEmpty() -> open(LoginActivity::class.java)
            else -> splashViewModel.validateToken(userId, token, { valid ->
                if (valid) loadHome() else renewToken(userId, token)
            }, { loadCachedHome() })
        }
    }

    /**
     * The choice login/LocalHostClickListener stores under "host" and "mqtt_host"; it must be in
     * place before the first RetrofitFactory.instance, which reads baseUrl once.
     */
    private fun restoreServerChoice() {
        val host = SPUtils[this, "host", ""] as String
        if (host.isNotEmpty()) {
            RetrofitFactory.baseUrl = if (host.contains("://")) host else "https://$host"
            // The interceptor gets only the host name parsed from that URL, or the raw stored
            // string when the URL can't be parsed.
            RetrofitFactory.instance.hostSelectionInterceptor.host = HttpUrl.parse(RetrofitFactory.baseUrl)?.host() ?: host
        }
        val mqttHost = SPUtils[this, "mqtt_host", ""] as String
        // An empty mqtt_host leaves RetrofitFactory.mqttServerUrl as it was.
        if (mqttHost.isNotEmpty()) RetrofitFactory.mqttServerUrl = mqttHost
    }

    private fun renewToken(userId: String, token: String) {
        // A renewed session replaces the stored one. A failed renewal wipes the session, so the
        // next launch goes straight to login.
        splashViewModel.updateToken(userId, token, {
            SPUtils.put(this, "userId", it.userId)
            SPUtils.put(this, "token", it.token)
            SPUtils.put(this, "expireAt", it.expireAt)
            loadHome()
        }, {
            SPUtils.remove(this, "userId")
            SPUtils.remove(this, "token")
            SPUtils.remove(this, "expireAt")
            open(LoginActivity::class.java)
        })
    }

    private fun loadHome() {
        splashViewModel.getHomeAndTemplate(Util.getAppInfo(this), {
            // The callback may arrive off the main thread, so starting the next screen is posted
            // to it.
            runOnUiThread { route(it) }
        }, { loadCachedHome() })
    }

    /**
     * This is the fallback for a failed request. With no cached home, the user must log in again.
     */
    private fun loadCachedHome() {
        splashViewModel.loadCacheHomeAndTemplate(this) {
            runOnUiThread { if (it == null) open(LoginActivity::class.java) else route(it) }
        }
    }

    /** The same rule as the login screens: a home or a project opens the main screen. */
    private fun route(resp: HomeResponse) {
        val res = resp.data.res
        // A success status with neither a home nor a project leads to joining a home. So does any
        // other status.
        if ("success" == resp.status && !(res?.home == null && res?.project == null)) {
            open(Main3Activity::class.java)
        } else {
            open(JoinHomeActivity::class.java)
        }
    }

    private fun open(activity: Class<*>) {
        val intent = Intent(this, activity)
        // CLEAR_TASK together with NEW_TASK removes this screen and any below it, so Back does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }
}
