/*
 * Lets the user edit a scene's name. onCreate fills the field from the scene being created or
 * edited in MyApplication.sceneManager. The toolbar's complete action saves the text through
 * sceneManager.saveName and closes the screen with RESULT_OK.
 */
package com.rentatro.smarthome.scene

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

class SceneNameActivity : BaseActivity() {
    private lateinit var etName: EditText


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scene_name)

        setToolBar(getString(R.string.scene_edit_name_title), true)

        mToolbar.setOnMenuItemClickListener(onMenuItemClickListener)
        etName = findViewById(R.id.et_name)
        var name = ""
        // An editMode of 1 reads the name from the create info, and any other value reads it from
        // the edit info. A null name leaves the field empty.
        if (MyApplication.sceneManager.editMode == 1) {
            //新建
            if (MyApplication.sceneManager.currentSceneCreateInfo.name != null) {
                name = MyApplication.sceneManager.currentSceneCreateInfo.name!!
            }
        } else {
            //编辑
            if (MyApplication.sceneManager.currentSceneEditInfo.name != null) {
                name = MyApplication.sceneManager.currentSceneEditInfo.name!!
            }
        }

        etName.setText(name)
        // Puts the cursor after the last character, so typing appends to the existing name.
        etName.setSelection(name.length)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.scene_complete, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Initialized when the object is constructed, before onCreate runs, so it is ready when
     * onCreate attaches it. It returns true for every item, so all menu clicks are consumed.
     */
    private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener =
        Toolbar.OnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_scene_complete) {
                //保存名称
                MyApplication.sceneManager.saveName(etName.getText().toString())
                // The result carries an empty Intent, so the saved name reaches other code only
                // through sceneManager.
                setResult(RESULT_OK, Intent())
                finish()
            }
            true
        }
}
