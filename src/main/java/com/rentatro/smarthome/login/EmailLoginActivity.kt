/*
 * Email and password login screen. A tap on login first checks the agreement checkbox and then
 * that neither field is empty. It then asks the view model to log in and join the default home,
 * and saves userId, token and expireAt through SPUtils. After that it starts the home-and-template
 * query and sets the JPush alias. The query's result chooses between the main screen and the
 * join-home screen. The loading dialog opened in login stays up until either request fails or the
 * query returns.
 */
package com.rentatro.smarthome.login

import android.content.Intent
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
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.WebActivity
import com.rentatro.smarthome.beans.LoginInfo
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util

class EmailLoginActivity : BaseActivity() {

    private lateinit var emailViewModel: EmailLoginViewModel
    private lateinit var tilEmail: TextInputLayout
    private lateinit var etEmail: TextInputEditText
    private lateinit var tilPassword: TextInputLayout
    private lateinit var etPassword: TextInputEditText
    private lateinit var checkBox: CheckBox
    /**
     * Mirrors the checkbox, and login is refused while it is false.
     */
    private var isCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar("", true)
        emailViewModel = ViewModelProvider(this)[EmailLoginViewModel::class.java]
        initView()
    }

    private fun initView() {
        tilEmail = findViewById(R.id.til_email)
        etEmail = findViewById(R.id.tie_email)
        tilPassword = findViewById(R.id.til_password)
        etPassword = findViewById(R.id.tie_password)
        checkBox = findViewById(R.id.check_box)
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            isCheck = isChecked
        }
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Typing clears the error that an empty-field check set on this layout.
                tilEmail.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tilPassword.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {

            }
        })
        findViewById<Button>(R.id.bt_login).setOnClickListener {
            // The checks run in order: agreement, then email, then password. Only the first
            // failure is reported before returning.
            if (!isCheck) {
                Toast.makeText(this, "请阅读并同意《 服务协议 》和《 隐私保护指引 》", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val email = etEmail.text.toString()
            val pass = etPassword.text.toString()
            // Only emptiness is checked here, and the text goes to login unchanged.
            if (email.isEmpty()) {
                tilEmail.error = getString(R.string.email_empty)
                return@setOnClickListener
            }
            if (pass.isEmpty()) {
                tilPassword.error = getString(R.string.pass_empty)
                return@setOnClickListener
            }
            login(email, pass)
        }
        findViewById<TextView>(R.id.tv_private_protect).setOnClickListener {
            // Both links open WebActivity with a "weburl" path and a "title" extra.
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("weburl", "/static/sc-privacy.html")
                putExtra("title", getString(R.string.private_protect))
            })
        }
        findViewById<TextView>(R.id.tv_server_protocol).setOnClickListener {
            startActivity(Intent(this, WebActivity::class.java).apply {
                putExtra("weburl", "/static/sc-agreement.html")
                putExtra("title", getString(R.string.server_protocol))
            })
        }
    }

    private fun login(email: String, pass: String) {
        showLoading()
        // On success the callback gets the login result with userId, token and expireAt. On
        // failure loading ends and the user stays on this screen.
        emailViewModel.joinDefaultHome(LoginInfo(email, pass), {
            // These values are saved before the home query starts.
            SPUtils.put(this, "userId", it.userId)
            SPUtils.put(this, "token", it.token)
            SPUtils.put(this, "expireAt", it.expireAt)
            getHomeAndTemplate()
            // The alias is the userId. The outcome comes back through
            // MJPushMessageReceiver.onAliasOperatorResult to TagAliasOperatorHelper.
            JPushInterface.setAlias(this, TagAliasOperatorHelper.sequence, it.userId)
        }, {
            dismissLoading()
            showNetworkActionError(it)
        })
    }

    private fun getHomeAndTemplate() {
        emailViewModel.getHomeAndTemplate(Util.getAppInfo(this), {
            dismissLoading()
            // A home needs status "success" plus a non-null home or project. For example, success
            // with only a project opens Main3Activity, while any other status opens
            // JoinHomeActivity.
            val hasHome = it.status == "success" && (it.data.res?.home != null || it.data.res?.project != null)
            val intent = if (hasHome) {
                Intent(this, Main3Activity::class.java)
            } else {
                Intent(this, JoinHomeActivity::class.java)
            }
            // Clearing the task, together with finish, means back cannot return to this login
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }, {
            // Loading is dismissed here too, because login left it showing for this request.
            dismissLoading()
            showNetworkActionError(it)
        })
    }
}
