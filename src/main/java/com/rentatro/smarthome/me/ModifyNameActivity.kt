/*
 * Renames a user: the name passed in the launch intent is prefilled, and on Save the text is
 * checked, written into the profile held by MyApplication.meManager, and sent through
 * ModifyNameViewModel.editProfile. If the intent's "id" equals mUserId, the profile's own nickname
 * changes; otherwise match2Server records the name for that id. A spinner runs from the click
 * until a callback ends it.
 */
package com.rentatro.smarthome.me

import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.me.ProfileData
import kotlinx.android.synthetic.main.activity_modify_name.*

class ModifyNameActivity : BaseActivity() {

    private lateinit var modifyNameViewModel: ModifyNameViewModel
    // Stays empty until an "id" extra arrives, and becomes null if that extra holds null; when it
    // is null, Save only runs the blank check.
    private var currentUserId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When register yields null, onCreate stops here, before any layout or listener is set.
        SingleInstanceActivity.register(this) ?: return
        setContentView(R.layout.activity_modify_name)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)//状态栏颜色
        setLightStatusBar()
        setLightToolBar(
            intent.getStringExtra("title"),
            true
        )
        modifyNameViewModel = ViewModelProvider(this).get(ModifyNameViewModel::class.java)
        if (intent.hasExtra("name")) {
            val currentName = intent.getStringExtra("name") ?: ""
            etName.setText(currentName)
            // Puts the cursor after the prefilled text.
            etName.setSelection(currentName.length)
        }
        if (intent.hasExtra("id")) {
            currentUserId = intent.getStringExtra("id")
        }
        btSave.setOnClickListener {
            val newName = etName.text.toString()
            // Whitespace-only input is refused, but the name that gets saved is the untrimmed
            // text, so "  Bob " is sent with its spaces.
            if (TextUtils.isEmpty(newName.trim())) {
                Toast.makeText(this, R.string.name_not_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            currentUserId?.let {
                showLoading()
                val currentName = etName.text.toString()
                // 获取profile数据实体
                var profileData: ProfileData? = null
                val profile = MyApplication.meManager.userData?.profile
                if (profile != null) {
                    profileData = profile
                }

                if (profileData != null) {
                    //判断修改的是自己的name还是其他用户的name
                    if (mUserId == it) {
                        profileData.nickname = currentName
                    } else {
                        //将别的用户nickname更新到自己的profile
                        profileData.match2Server(it, currentName)
                    }
                    // On success the activity returns the launching intent with RESULT_OK, so the
                    // result carries the old "name" extra, not the new one.
                    modifyNameViewModel.editProfile(
                        profileData,
                        successCallback = {
                            dismissLoading()
                            Toast.makeText(
                                this,
                                R.string.modify_success,
                                Toast.LENGTH_SHORT
                            ).show()
                            setResult(RESULT_OK, intent)
                            finish()
                        },
                        errorCallback = {

                            runOnUiThread {
                                dismissLoading()
                                showNetworkActionError(it)
                            }
                        })
                } else {
                    // With no user data loaded, the spinner is hidden and no message is shown.
                    dismissLoading()
                }
            }
        }
    }
}
