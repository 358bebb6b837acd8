package com.rentatro.smarthome

import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.splash.AppIntroActivity
import com.rentatro.smarthome.ui.Main3Activity
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun firstRunShowsTheIntroThenLogin() {
        start()
        val intro = next(AppIntroActivity::class.java)
        intro.findViewById<android.view.View>(R.id.bt_enter_app).performClick()
        next(LoginActivity::class.java)
    }

    @Test
    fun returningUserOpensTheHome() {
        signedIn()
        start()
        next(Main3Activity::class.java)
    }
}
