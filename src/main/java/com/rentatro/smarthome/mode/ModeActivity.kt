/*
 * Hosts the mode screen. If SingleInstanceActivity.register returns null, it stops before setting
 * any layout; otherwise it shows activity_mode with a white status bar in light mode.
 */
package com.rentatro.smarthome.mode

import android.os.Bundle
import androidx.core.content.ContextCompat
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

class ModeActivity : BaseActivity() {
   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      val binding = SingleInstanceActivity.register(this)
      if (binding == null) return
      //设置布局
      setContentView(R.layout.activity_mode)
      //设置沉浸式状态栏
      window.statusBarColor = ContextCompat.getColor(this, R.color.white)
      //状态中文字和图标为天课颜色
      setLightStatusBar()
   }
}
