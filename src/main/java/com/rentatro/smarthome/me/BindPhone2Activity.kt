/*
 * Second step of binding or changing a phone number: the user enters a verification code sent to
 * the "current" number, and the activity confirms the binding through BindPhone2ViewModel. A
 * 60-second countdown starts as soon as the screen opens and restarts after each successful
 * resend, with the resend link hidden while it runs. On a successful binding the activity returns
 * RESULT_OK with the same number under "current"; on failure it hides the loading indicator and
 * shows the error.
 */
package com.rentatro.smarthome.me

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.util.Util

class BindPhone2Activity : BaseActivity() {

    private lateinit var bindPhone2ViewModel: BindPhone2ViewModel
    private var bindedPhone: String? = null

    /**
     * Counts down 60 s in 1 s ticks; it is built with the activity but only touches views once
     * started, which happens after setContentView.
     */
    val timer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            findViewById<TextView>(R.id.tvGetCode).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvCountSecond).text = ""
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the fraction, so 59,400 ms left shows as 59s.
            findViewById<TextView>(R.id.tvCountSecond).text = "${millisUntilFinished / 1000}s"
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_bind_phone2)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        // A "phone" extra switches the toolbar title to the modify variant and is kept in
        // bindedPhone; without it the bind title is used.
        if (intent.hasExtra("phone")) {
            bindedPhone = intent.getStringExtra("phone")
            setLightToolBar(getString(R.string.modify_phone), true)
        } else {
            setLightToolBar(getString(R.string.bind_phone), true)
        }

        bindPhone2ViewModel = ViewModelProvider(this).get(BindPhone2ViewModel::class.java)

        findViewById<TextView>(R.id.tvTitle).text = getString(
            R.string.code_sent_tip,
            Util.getShowPhoneStr(intent.getStringExtra("current"))
        )

        timer.start()

        // A missing or null "current" extra becomes an empty string, which is then sent to both
        // getCode and bindPhone.
        val currentPhone = if (intent.hasExtra("current")) {
            intent.getStringExtra("current") ?: ""
        } else {
            ""
        }

        findViewById<TextView>(R.id.tvGetCode).setOnClickListener {
            showLoading()
            bindPhone2ViewModel.getCode(currentPhone, {
                dismissLoading()
                // Cancelling before starting resets the countdown to the full 60 s even if an
                // earlier run is still ticking.
                timer.cancel()
                timer.start()
                findViewById<TextView>(R.id.tvGetCode).visibility = View.INVISIBLE
            }) { errorResponse ->
                dismissLoading()
                showNetworkActionError(errorResponse)
            }
        }

        findViewById<Button>(R.id.btConfirm).setOnClickListener {
            val code = findViewById<EditText>(R.id.etCode).text.toString()

            if (code.isNotEmpty()) {
                showLoading()
                bindPhone2ViewModel.bindPhone(
                    mUserId,
                    mToken,
                    currentPhone,
                    code,
                    {
                        // Loading is not dismissed on this path because the activity finishes at
                        // once; the caller gets the bound number back under "current".
                        val result = Intent()
                        result.putExtra("current", currentPhone)
                        setResult(RESULT_OK, result)
                        finish()
                    }) { errorResponse ->
                    dismissLoading()
                    showNetworkActionError(errorResponse)
                }
            } else {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
            }
        }
    }


    override fun onDestroy() {
        // Stops further ticks after destruction, so onTick and onFinish do not look up views of a
        // finished activity.
        timer.cancel()
        super.onDestroy()
    }
}
