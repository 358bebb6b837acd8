/*
 * Completes a phone sign-in with an SMS verification code. The phone number is read from shared
 * preferences under "phone", and PhoneLoginViewModel does the network work through separate
 * success and failure callbacks. A successful login stores userId, token and expireAt, sets the
 * userId as the JPush alias, and asks for home and template info to choose the next screen:
 * JoinHomeActivity when there is no home or project, Main3Activity otherwise. A 60-second
 * countdown hides the resend link until it runs out.
 */
package com.rentatro.smarthome.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import cn.jpush.android.api.JPushInterface
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import kotlinx.android.synthetic.main.activity_phone_login.*

class PhoneLoginActivity : BaseActivity() {
    private lateinit var loginViewModel: PhoneLoginViewModel
    // Counts down 60 seconds in 1-second ticks and shows whole seconds left, so 42,300 ms left
    // shows "42s". On finish it shows the get-code link again and clears the count. It is
    // cancelled in onDestroy so no tick reaches the views after teardown.
    val timer = object : CountDownTimer(60 * 1000, 1000) {
        override fun onFinish() {
            tvGetCode.visibility = View.VISIBLE
            tvCountSecond.text = ""
        }

        override fun onTick(millisUntilFinished: Long) {
            tvCountSecond.text = "${millisUntilFinished / 1000}s"
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone_login)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar("", true)
        loginViewModel = ViewModelProvider(this).get(PhoneLoginViewModel::class.java)
        initViews()
    }


    private fun initViews() {
        // The countdown starts as soon as the screen opens, before any resend is requested.
        timer.start()
        val phoneStr = SPUtils.get(this, "phone", "") as String
        tvGetCode.setOnClickListener {
            showLoading()
            loginViewModel.getCode(phoneStr,
                {
                    dismissLoading()
                    // Cancelling before starting restarts the countdown from a full 60 seconds.
                    // The link stays hidden until onFinish shows it again.
                    timer.cancel()
                    timer.start()
                    tvGetCode.visibility = View.INVISIBLE
                },
                {
                    dismissLoading()
                    showNetworkActionError(it)
                })

        }
        tvPhone.text =
            getString(R.string.code_sent_tip, Util.getShowPhoneStr(phoneStr))
        btLogin.setOnClickListener {
            val code = etCode.text.toString()
            // An empty code never reaches the network; only a toast asking for the code is shown.
            if (code.length > 0) {
                showLoading()
                loginViewModel.phoneLogin(phoneStr, code, {
                    // The loading indicator stays up on this path. getHomeAndTemplate dismisses it
                    // once the follow-up request ends.
                    SPUtils.put(
                        this,
                        "userId",
                        it.userId
                    )
                    SPUtils.put(
                        this,
                        "token",
                        it.token
                    )
                    SPUtils.put(
                        this,
                        "expireAt",
                        it.expireAt
                    )
                    getHomeAndTemplate()
                    // This runs right after getHomeAndTemplate is issued, not after that request
                    // returns.
                    JPushInterface.setAlias(
                        this@PhoneLoginActivity,
                        TagAliasOperatorHelper.sequence,
                        it.userId
                    )
                }, {
                    dismissLoading()
                    showNetworkActionError(it)
                })
            } else {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        timer.cancel()
    }


    fun getHomeAndTemplate() {
        loginViewModel.getHomeAndTemplate(Util.getAppInfo(this), {
            dismissLoading()
            // Goes to JoinHomeActivity when the status is not "success" or when both home and
            // project are null, including when res itself is null. For example, a null home with a
            // project present goes to Main3Activity.
            if (it.status != "success" || (it.data.res?.home == null && it.data.res?.project == null)) {
                val intent = Intent(this, JoinHomeActivity::class.java)
                // NEW_TASK with CLEAR_TASK clears the existing task, so Back cannot return to the
                // login screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            } else {
                val intent = Intent(this, Main3Activity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finish()
            }
        }, {
            dismissLoading()
            showNetworkActionError(it)
        })
    }
}
