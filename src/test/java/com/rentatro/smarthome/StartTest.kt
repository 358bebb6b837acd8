package com.rentatro.smarthome

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.rentatro.smarthome.base.WebActivity
import com.rentatro.smarthome.login.EmailLoginActivity
import com.rentatro.smarthome.login.JoinHomeActivity
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.login.PhoneLoginActivity
import com.rentatro.smarthome.login.ScanActivity
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.splash.AppIntroActivity
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowToast

class StartTest : AppTest() {

    /**
     * Marks the intro as seen before starting, so start-up leads straight to LoginActivity.
     * firstRunShowsTheIntroThenLogin leaves the flag unset and gets AppIntroActivity first.
     */
    private fun loginScreen(): LoginActivity {
        SPUtils.put(app, "isAppIntroShow", true)
        start()
        return next(LoginActivity::class.java)
    }

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    @Test
    fun firstRunShowsTheIntroThenLogin() {
        start()
        val intro = next(AppIntroActivity::class.java)
        intro.view<View>(R.id.bt_enter_app).performClick()
        next(LoginActivity::class.java)
    }

    @Test
    fun phoneLoginWithSmsCodeOpensTheHome() {
        val login = loginScreen()
        login.view<EditText>(R.id.tie_phone).setText("13800138000")
        login.view<CheckBox>(R.id.check_box).isChecked = true
        login.view<View>(R.id.bt_get_code).performClick()
        val phone = next(PhoneLoginActivity::class.java)
        // The countdown must read as digits followed by "s", for example "60s".
        assertTrue(phone.view<TextView>(R.id.tvCountSecond).text.matches(Regex("\\d+s")))
        phone.view<EditText>(R.id.etCode).setText("654321")
        phone.view<View>(R.id.btLogin).performClick()
        idleUntil(what = "the cloud's refusal") { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        phone.view<EditText>(R.id.etCode).setText("123456")
        phone.view<View>(R.id.btLogin).performClick()
        next(Main3Activity::class.java)
        assertEquals("user-li-ming", SPUtils[app, "userId", ""])
    }

    @Test
    fun malformedPhoneAndMissingConsentAreRefused() {
        val login = loginScreen()
        // This number has ten digits, one short of a phone number. Without consent the click only
        // warns about the service agreement; with consent the phone field shows phone_error. In
        // neither case does any screen start.
        login.view<EditText>(R.id.tie_phone).setText("1380013800")
        login.view<View>(R.id.bt_get_code).performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("服务协议"))
        login.view<CheckBox>(R.id.check_box).isChecked = true
        login.view<View>(R.id.bt_get_code).performClick()
        assertEquals(login.getString(R.string.phone_error), login.view<TextInputLayout>(R.id.til_phone).error)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun emailLoginOpensTheHome() {
        val login = loginScreen()
        login.view<View>(R.id.tv_email_login).performClick()
        val email = next(EmailLoginActivity::class.java)
        email.view<EditText>(R.id.tie_email).setText("liming@example.com")
        email.view<EditText>(R.id.tie_password).setText("123456")
        email.view<CheckBox>(R.id.check_box).isChecked = true
        email.view<View>(R.id.bt_login).performClick()
        next(Main3Activity::class.java)
    }

    @Test
    fun weChatSignInCodeComesBackToLogin() {
        val entry = open(WXEntryActivity::class.java) as WXEntryActivity
        // Feeds a successful SendAuth response by hand. The entry activity must pass its code on
        // as an "authcode" broadcast limited to the app's own package.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wx-code-1" })
        val sent = shadowOf(app).broadcastIntents.last { it.action == "authcode" }
        assertEquals("wx-code-1", sent.getStringExtra("code"))
        assertEquals(app.packageName, sent.`package`)
    }

    @Test
    fun privacyPageLoadsFromTheServer() {
        val login = loginScreen()
        login.view<View>(R.id.tv_private_protect).performClick()
        val web = next(WebActivity::class.java)
        val page = find(web.window.decorView, WebView::class.java)!!
        assertEquals("${cloud.baseUrl}/static/sc-privacy.html", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun serverPickerChoiceOutlastsTheRestart() {
        val login = loginScreen()
        try {
            // Tapping the logo opens the server picker, and choosing its first item must store the
            // host "demo.vendor.example".
            login.view<View>(R.id.iv_logo).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
            assertEquals("demo.vendor.example", SPUtils[app, "host", ""])
            RetrofitFactory.baseUrl = ""
            next(SplashActivity::class.java)
            assertEquals("https://demo.vendor.example", RetrofitFactory.baseUrl)
            assertEquals("wss://demo.vendor.example/wss/", RetrofitFactory.mqttServerUrl)
            next(LoginActivity::class.java)
        } finally {
            RetrofitFactory.baseUrl = cloud.baseUrl
            RetrofitFactory.mqttServerUrl = cloud.mqttUrl
        }
    }

    @Test
    fun scanningAnInviteJoinsTheHome() {
        // Sets up a fresh user, a home taken from the first place that has one, and an invite
        // JOIN01 valid for the next 60 seconds. With the camera permission granted, start-up must
        // lead to JoinHomeActivity.
        val user = cloud.state.createUser(phone = "13900000000")
        val homeId = cloud.state.homeId(cloud.state.places.first { cloud.state.homeId(it) != null })!!
        cloud.state.invites["JOIN01"] = "$homeId|${System.currentTimeMillis() + 60_000}"
        signedIn(user.get("_id").asString, user.get("token").asString)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        start()
        val join = next(JoinHomeActivity::class.java)
        // a code that is no invite link (a Wi-Fi code) is refused by the cloud, and the user scans again
        join.view<View>(R.id.tv_scan).performClick()
        // The scan request is peeked before next() takes it, because receiveResult needs that same
        // intent to route the scanner's result back to the join screen.
        val wifiRequest = shadowOf(app).peekNextStartedActivity()
        val wifi = next(ScanActivity::class.java)
        // The scanner is fed a 300-pixel QR picture of the text instead of a camera frame.
        wifi.view<ZXingView>(R.id.zxingview).scanFrame(QRCodeEncoder.syncEncodeQRCode("WIFI:S:home;T:WPA;P:x;;", 300)!!)
        shadowOf(join).receiveResult(wifiRequest, shadowOf(wifi).resultCode, shadowOf(wifi).resultIntent)
        idleUntil(what = "the cloud's refusal") { ShadowToast.getTextOfLatestToast() == "邀请码无效" }
        join.view<View>(R.id.tv_scan).performClick()
        val request = shadowOf(app).peekNextStartedActivity()
        val scan = next(ScanActivity::class.java)
        scan.view<ZXingView>(R.id.zxingview).scanFrame(QRCodeEncoder.syncEncodeQRCode("${cloud.baseUrl}/invite?code=JOIN01", 300)!!)
        shadowOf(join).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        next(Main3Activity::class.java)
        assertTrue(cloud.state.isMember(cloud.state.placeByHome(homeId)!!, user.get("_id").asString))
    }

    @Test
    fun returningUserOpensTheHome() {
        signedIn()
        start()
        next(Main3Activity::class.java)
    }

    @Test
    fun refusedTokenLeadsToLogin() {
        signedIn(token = "expired")
        start()
        next(LoginActivity::class.java)
        assertEquals("", SPUtils[app, "token", ""])
    }

    @Test
    fun mainScreenSwitchesTabsConnectsMqttAndLeavesOnRemoval() {
        signedIn()
        start()
        val main = next(Main3Activity::class.java)
        val pager = main.view<ViewPager>(R.id.viewpagerMain)
        val nav = main.view<BottomNavigationView>(R.id.navView)
        // Selecting the "me" item must turn the pager to page 2. The checked icon tint must differ
        // both from the unchecked tint and from white.
        nav.selectedItemId = R.id.navigation_me
        assertEquals(2, pager.currentItem)
        val checked = nav.itemIconTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0)
        assertNotEquals(nav.itemIconTintList!!.defaultColor, checked)
        assertNotEquals(Color.WHITE, checked)
        idleUntil(what = "MQTT connection") { MyApplication.mqttHelper?.mqttConnectStatus == 1 }
        // The hub announces that the signed-in user left the home stored under homeId, and the app
        // must go back to SplashActivity.
        cloud.hub.memberChanged(SPUtils[app, "homeId", ""] as String, "leave", "user-li-ming")
        next(SplashActivity::class.java)
    }

    /**
     * Searches depth-first by class. Unlike the text search in SecurityTest, it also looks inside
     * views that are not shown.
     */
    private fun <T : View> find(v: View, type: Class<T>): T? {
        if (type.isInstance(v)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type)?.let { return it }
        return null
    }
}
