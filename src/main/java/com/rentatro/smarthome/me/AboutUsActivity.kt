/*
 * Shows the about-us screen: once the single-instance check passes, it sets a white light status
 * bar and toolbar, shows the app version, and lets two rows open WebActivity pages for the service
 * agreement and the privacy policy.
 */
package com.rentatro.smarthome.me

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.WebActivity
import com.rentatro.smarthome.util.Util

class AboutUsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate returns before any layout is set, so none of the
        // views below are looked up.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }

        setContentView(R.layout.activity_about_us)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.menu_about_us), true)

        val versionName = Util.getVersionName(this)
        findViewById<TextView>(R.id.tv_version).text = versionName

        // Both rows pass WebActivity a relative path under "weburl" and a localized "title"; the
        // two listeners differ only in those two values.
        findViewById<RelativeLayout>(R.id.rl_service_protocol).setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("weburl", "/static/sc-agreement.html")
            intent.putExtra("title", getString(R.string.server_protocol))
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.rl_private_protect).setOnClickListener {
            val intent = Intent(this, WebActivity::class.java)
            intent.putExtra("weburl", "/static/sc-privacy.html")
            intent.putExtra("title", getString(R.string.private_protect))
            startActivity(intent)
        }
    }
}
