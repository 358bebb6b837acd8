/*
 * First step of binding or changing a phone number. The typed number is checked locally, a
 * verification code is requested through BindPhoneViewModel, and on success the second screen is
 * opened for a result. When that screen reports success, its result data is passed straight back
 * to this screen's caller and this screen closes. Change mode depends only on an incoming "phone"
 * extra.
 */
package com.rentatro.smarthome.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class BindPhoneActivity : BaseActivity() {

    /**
     * The number already bound, present only when opened with a "phone" extra; it selects the
     * change-number title and is forwarded to the next screen.
     */
    private var bindedPhone: String? = null
    private lateinit var bindPhoneViewModel: BindPhoneViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All setup, including the layout and click listener, happens only when register returns
        // non-null; otherwise the screen stays empty.
        if (SingleInstanceActivity.register(this) != null) {
            setContentView(R.layout.activity_bind_phone)
            window.statusBarColor = ContextCompat.getColor(this, R.color.white)
            setLightStatusBar()
            if (intent.hasExtra("phone")) {
                bindedPhone = intent.getStringExtra("phone")
                setLightToolBar(getString(R.string.modify_phone), true)
            } else {
                setLightToolBar(getString(R.string.bind_phone), true)
            }
            bindPhoneViewModel = ViewModelProvider(this)[BindPhoneViewModel::class.java]
            findViewById<Button>(R.id.btNext).setOnClickListener {
                val phone = findViewById<EditText>(R.id.etPhone).text.toString()
                if (phone.isEmpty()) {
                    Toast.makeText(this, getString(R.string.phone_empty), Toast.LENGTH_SHORT)
                        .show()
                } else if (!phone.matches("^[0-9]{11}$".toRegex())) {
                    Toast.makeText(this, getString(R.string.phone_error), Toast.LENGTH_SHORT).show()
                } else {
                    showLoading()
                    bindPhoneViewModel.getCode(phone, {
                        dismissLoading()
                        startActivityForResult(
                            Intent(this, BindPhone2Activity::class.java).apply {
                                if (bindedPhone != null) {
                                    putExtra("phone", bindedPhone)
                                }
                                // The next screen gets the newly typed number as "current", while
                                // "phone" carries the old number only in change mode.
                                putExtra("current", phone)
                            },
                            105,
                        )
                    }, {
                        dismissLoading()
                        showNetworkActionError(it)
                    })
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 105 must match the one passed to startActivityForResult above; a cancelled
        // result leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == 105) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
