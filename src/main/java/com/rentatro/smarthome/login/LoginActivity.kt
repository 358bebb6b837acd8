/*
 * Runs the login screen, with phone-code login, WeChat authorization login, links to email login
 * and to the two policy pages, and a host chooser bound to the logo. Phone login checks the
 * agreement box and the number, asks the view model for a code, and then opens PhoneLoginActivity.
 * WeChat login has two steps: wxLogin() sends an authorization request, and the code comes back as
 * an authcode broadcast to MyReceiver, which calls wxLogin(code). On success the session is saved
 * and getHomeAndTemplate chooses between the main screen and JoinHomeActivity. The receiver is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.rentatro.smarthome.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.WebActivity
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import com.tencent.mm.opensdk.modelmsg.SendAuth

class LoginActivity : BaseActivity() {
    private lateinit var etPhone: TextInputEditText
    private lateinit var tilPhone: TextInputLayout

    private lateinit var loginViewModel: LoginViewModel
    /**
     * Mirrors the agreement checkbox; the get-code button does nothing but show a toast while this
     * is false.
     */
    var isCheck = false
    private lateinit var checkBox: CheckBox
    private val intentFilter = IntentFilter()
    private val myReceiver = MyReceiver()

    // Receives the WeChat authorization code and continues the login with it
    class MyReceiver : BroadcastReceiver() {
        // The cast holds because the receiver is registered with this activity as its context,
        // which Android passes back here; as a nested class it may call the outer class's private
        // wxLogin(code).
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                if (intent.hasExtra("code")) {
                    if (intent.getStringExtra("code") != null) {
                        (context as LoginActivity).wxLogin(intent.getStringExtra("code")!!)
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()

        loginViewModel = ViewModelProvider(this)[LoginViewModel::class.java]

        intentFilter.addAction("authcode")
        // Not exported, so broadcasts from other apps do not reach the receiver; the matching
        // unregister is in onDestroy.
        registerReceiver(
            myReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        )


        initViews()
        switchLocalHost()
    }

    private fun initViews() {
        tilPhone = findViewById(R.id.til_phone)
        etPhone = findViewById(R.id.tie_phone)
        checkBox = findViewById(R.id.check_box)
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            isCheck = isChecked
        }

        etPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit clears a validation error left on the phone field by the last button
                // press.
                tilPhone.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        // Prefills the number stored by the last successful code request, if one exists.
        val cachePhone = SPUtils.get(this, "phone", "") as String
        if (cachePhone.isNotEmpty()) etPhone.setText(cachePhone)

        findViewById<Button>(R.id.bt_get_code).setOnClickListener {
            // Checks run in order: agreement accepted, number present, then number format; the
            // first failure stops the click.
            if (!isCheck) {
                Toast.makeText(
                    this@LoginActivity,
                    "请阅读并同意《 服务协议 》和《 隐私保护指引 》",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            val phone = etPhone.text.toString()
            if (phone.isEmpty()) {
                tilPhone.error = getString(R.string.phone_empty)
                return@setOnClickListener
            }

            // Requires exactly eleven ASCII digits with no spaces or plus sign, so 13800138000
            // passes while a ten-digit number or +8613800138000 shows phone_error.
            val regex = Regex("^[0-9]{11}$")
            if (!regex.matches(phone)) {
                tilPhone.error = getString(R.string.phone_error)
                return@setOnClickListener
            }

            showLoading()
            loginViewModel.getCode(
                phone,
                {
                    dismissLoading()
                    // The number is stored only after the code request succeeds, so a failed
                    // request leaves the cached number unchanged.
                    SPUtils.put(
                        this@LoginActivity,
                        "phone",
                        phone
                    )
                    startActivity(
                        Intent(
                            this@LoginActivity,
                            PhoneLoginActivity::class.java
                        )
                    )
                },
                {
                    dismissLoading()
                    showNetworkActionError(it)
                }
            )
        }

        findViewById<TextView>(R.id.tv_wx_login).setOnClickListener {
            wxLogin()
        }

        findViewById<TextView>(R.id.tv_email_login).setOnClickListener {
            startActivity(Intent(this@LoginActivity, EmailLoginActivity::class.java))
        }

        findViewById<TextView>(R.id.tv_private_protect).setOnClickListener {
            val intent = Intent(this@LoginActivity, WebActivity::class.java)
            intent.putExtra("weburl","/static/sc-privacy.html")
            intent.putExtra("title",getString(R.string.private_protect))
            startActivity(intent)
        }

        findViewById<TextView>(R.id.tv_server_protocol).setOnClickListener {
            val intent = Intent(this@LoginActivity, WebActivity::class.java)
            intent.putExtra("weburl","/static/sc-agreement.html")
            intent.putExtra("title",getString(R.string.server_protocol))
            startActivity(intent)
        }
    }

    private fun switchLocalHost() {
        findViewById<View>(R.id.iv_logo).setOnClickListener(LocalHostClickListener(this))
    }

    /**
     * Called by LocalHostClickListener after a host change. Both MQTT connections are closed and
     * cached home data is dropped before SplashActivity starts in a new task that clears the
     * existing one, including this activity.
     */
    internal fun restart() {
        MyApplication.mqttHelper?.disconnect()
        MyApplication.mqttHelper?.disconnectFromLocal()
        MyApplication.homeManager.clearHomeData()
        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; skipping it would leave the receiver registered
        // after the activity is gone.
        unregisterReceiver(myReceiver)
        super.onDestroy()
    }

    private fun wxLogin() {
        // Without the WeChat app installed, a toast is shown and no request is sent.
        if (!MyApplication.mWxApi.isWXAppInstalled) {
            Toast.makeText(this, getString(R.string.not_found_wx), Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req()
        // The reply does not come back through this method; the authorization code arrives later
        // as the authcode broadcast handled by MyReceiver.
        req.scope = "snsapi_userinfo"
        req.state = "none"
        MyApplication.mWxApi.sendReq(req)
    }

    /**
     * The loading indicator stays up on success because getHomeAndTemplate's callbacks dismiss it;
     * only the failure branch here dismisses it directly.
     */
    private fun wxLogin(code: String) {
        showLoading()
        loginViewModel.wxLogin(
            code, {
                // The user id, token and expiry are saved before the home request is started.
                SPUtils.put(this@LoginActivity, "userId", it.userId)
                SPUtils.put(this@LoginActivity, "token", it.token)
                SPUtils.put(this@LoginActivity, "expireAt", it.expireAt)

                getHomeAndTemplate()
                // The push alias is set to the user id right after the home request is started,
                // without waiting for its result.
                JPushInterface.setAlias(
                    this@LoginActivity,
                    TagAliasOperatorHelper.sequence,
                    it.userId
                )
            }, {
                dismissLoading()
                showNetworkActionError(it)
            }
        )
    }

    private fun getHomeAndTemplate() {
        loginViewModel.getHomeAndTemplate(
            Util.getAppInfo(this), {
                dismissLoading()

                val project = it.data.res

                // Goes to Main3Activity only when the status is success and the result has a home
                // or a project. A null res makes both safe-call checks null, so the user goes to
                // JoinHomeActivity, as with any non-success status.
                if ("success" == it.status && !(project?.home == null && project?.project == null)) {
                    val intent = Intent(this@LoginActivity, Main3Activity::class.java)
                    // Both branches clear the task and finish, so Back does not return to the
                    // login screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@LoginActivity, JoinHomeActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }
            }, {
                dismissLoading()
                showNetworkActionError(it)
            }
        )
    }
}
