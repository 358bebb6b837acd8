/*
 * Edits the mode name kept in MyApplication.modeManager. On open, the field is filled with the
 * current name, the cursor goes to its end, and the soft keyboard is requested after a one-second
 * delay. The toolbar's complete action checks the length, saves the text back to the manager and
 * finishes with RESULT_OK.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

class ModeNameEditActivity : BaseActivity() {
    private lateinit var etName: AppCompatEditText
    /**
     * Returns true for every menu item, so each click counts as handled.
     */
    private val onMenuItemClickListener = Toolbar.OnMenuItemClickListener { item: MenuItem ->
        when (item.itemId) {
            // The length is counted in UTF-16 chars; 11 is accepted, while 12 shows a toast and
            // leaves the screen open.
            R.id.action_scene_complete -> if (etName.text.toString().length > 11) {
                Toast.makeText(this, "联动名称不能超过11个字符", Toast.LENGTH_SHORT).show()
            }else{
                // The name is saved to the manager before finishing, so the calling screen can
                // read it there.
                MyApplication.modeManager.saveName(etName.text.toString())
                setResult(RESULT_OK, Intent())//当修改联动名称后保存，返回联动编辑页面
                finish()
            }
        }
        true
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mode_name_edit)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.name_edit_title), true)
        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)

        etName = findViewById(R.id.et_name)
        val modeName = MyApplication.modeManager.name
        // An empty stored name leaves the field blank with no selection set.
        if (modeName.isNotEmpty()) {
            etName.setText(modeName)
            etName.setSelection(modeName.length)
        }
        etName.requestFocus()
        // The keyboard is requested one second later rather than at once, after requestFocus has
        // given etName focus.
        mBaseHandler.postDelayed({
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(etName, 0)
        }, 1000)
    }
}
