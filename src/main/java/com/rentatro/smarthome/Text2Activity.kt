/*
 * Screen that only inflates activity_text2 on top of BaseActivity's own onCreate work.
 */
package com.rentatro.smarthome

import android.os.Bundle
import com.rentatro.smarthome.base.BaseActivity

class Text2Activity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text2)
    }
}
