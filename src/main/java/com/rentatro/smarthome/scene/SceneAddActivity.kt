/*
 * Screen for adding a scene. It sets up the page colors and toolbar, and its edit button sets the
 * shared sceneManager editMode to 1 before starting SceneEditActivity.
 */
package com.rentatro.smarthome.scene

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity

/**
 * 场景智能-新增场景
 */
class SceneAddActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register returns null, onCreate stops right after super, so no layout or listener
        // is set up.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_scene_add)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        setToolBar(getString(R.string.add_scene), true)
        findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            val editIntent = Intent(this, SceneEditActivity::class.java)
            MyApplication.sceneManager.editMode = 1
            startActivity(editIntent)
        }
    }

}
