/*
 * Lets a signed-in user join a home from an invite QR code, either read by the scan screen or
 * decoded from an image picked from storage. Both paths end in joinHome, which takes the invite's
 * "code" query parameter and asks JoinHomeViewModel to add the member. On success the chain stores
 * the home id, fetches home and template data, records a join operation and opens the main screen
 * in a fresh task. An EventBus "join" message can start the same fetch, but only while
 * HomeManager.isJoined is false. The logout button clears the stored session and push alias and
 * returns to login.
 */
package com.rentatro.smarthome.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder
import cn.jpush.android.api.JPushInterface

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.me.UserData
import com.rentatro.smarthome.data.Response
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.manager.HomeManager
import com.rentatro.smarthome.ui.Main3Activity
import com.rentatro.smarthome.util.FileUtil
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class JoinHomeActivity : BaseActivity() {
    private lateinit var joinHomeViewModel: JoinHomeViewModel
    companion object {
        /**
         * These codes tell the scan result apart from the album result in onActivityResult; the
         * permission requests use codes 0 and 1 in the dispatcher file.
         */
        const val REQUEST_CODE_SCAN = 101
        const val REQUEST_CODE_ALBUM = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_home)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.join_home_title), true)
        joinHomeViewModel = ViewModelProvider(this).get(JoinHomeViewModel::class.java)
        initView()
        // Registered here and unregistered in onDestroy, so onJoin only receives messages while
        // the activity exists.
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        findViewById<Button>(R.id.bt_logout).setOnClickListener {
            // 清空绑定的别名
            JPushInterface.deleteAlias(this, TagAliasOperatorHelper.sequence)

            // Session keys are removed and home data cleared before LoginActivity starts, so the
            // next screen sees no logged-in user.
            SPUtils.remove(this, "userId")
            SPUtils.remove(this, "token")
            SPUtils.remove(this, "expireAt")
            MyApplication.homeManager.clearHomeData()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        findViewById<TextView>(R.id.tv_scan).setOnClickListener {
            jumpToScanWithPermissionCheck()
        }
        findViewById<TextView>(R.id.tv_album).setOnClickListener {
            openAlbumWithPermissionCheck()
        }
    }

    private fun getUserInfo() {
        showLoading()
        joinHomeViewModel.userData.observe(this, Observer<Response<UserData>> { response ->
            response.error?.let {
                showNetworkActionError(it)
            }
            val data = response.data
            dismissLoading()
        })
        joinHomeViewModel.getUser()
    }

    fun jumpToScan() {
        startActivityForResult(Intent(this, ScanActivity::class.java), REQUEST_CODE_SCAN)
    }

    fun onCameraDenied() {
        Toast.makeText(this, R.string.camera_deny, Toast.LENGTH_SHORT).show()
    }

    fun openAlbum() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*" // 选择图片
        startActivityForResult(intent, REQUEST_CODE_ALBUM) // 此处带参跳转是为了接收
    }

    fun onAlbumDenied() {
        Toast.makeText(this, R.string.album_deny, Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant results to the dispatcher extension, which runs jumpToScan or openAlbum
        // once granted, or shows the denial toast.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scan screen returns the invite text in the "invite_info" extra; a result without
        // that extra is ignored.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data!!.hasExtra("invite_info")) {
                joinHome(data.getStringExtra("invite_info"))
            }
        } else if (requestCode == REQUEST_CODE_ALBUM && resultCode == RESULT_OK) {
            // A picked result with no image Uri throws here rather than decoding.
            val uri: Uri = data?.data ?: throw NullPointerException()
            val path = FileUtil().getUriRealPath(this, uri)
            showLoading()
            // Decoding runs on Dispatchers.Default so the main thread is not blocked, and the
            // result goes back through runOnUiThread because joinHome shows toasts and dialogs; a
            // null result is handled in joinHome.
            GlobalScope.launch {
                val result = withContext(Dispatchers.Default) {
                    QRCodeDecoder.syncDecodeQRCode(path)
                }
                runOnUiThread {
                    joinHome(result)
                }
            }
        }
    }

    fun joinHome(inviteInfo: String?) {
        // Null means no invite text was decoded, so this path also closes the loading dialog
        // opened by the album branch.
        if (inviteInfo == null) {
            Toast.makeText(this, "二维码解析失败", Toast.LENGTH_SHORT).show()
            dismissLoading()
            return
        }
        // getQueryParameter throws on opaque URIs, so hierarchy is checked first; for example
        // "?code=AB12" gives "AB12", while text without a code parameter gives "" and is still
        // sent.
        val inviteCode = Uri.parse(inviteInfo).let { if (it.isHierarchical) it.getQueryParameter("code") else null } ?: ""
        showLoading()
        joinHomeViewModel.memberJoin(
            mUserId,
            mToken,
            inviteCode,
            {
                // The success callback's value is saved as "homeId". isJoined is set so a later
                // "join" event does not start a second fetch.
                HomeManager.isJoined = true
                SPUtils.put(this, "homeId", it)
                getHomeAndTemplate()
            },
            {
                dismissLoading()
                showNetworkActionError(it)
            }
        )
    }

    private fun getHomeAndTemplate() {
        joinHomeViewModel.getHomeAndTemplate(
            Util.getAppInfo(this),
            {
                val res = it.data.res
                // && binds tighter than ||, so this fails when status is not "success" or when
                // both home and project are null; the user then stays on this screen.
                if (it.status != "success" || res?.home == null && res?.project == null) {
                    dismissLoading()
                } else {
                    // A response with a project but no home passes a null id, which skips the
                    // record and opens the main screen directly.
                    addOperateRecord(it.data.res?.home?.homeId)
                }
            },
            {
                dismissLoading()
                showNetworkActionError(it)
            }
        )
    }


    private fun addOperateRecord(homeId: String?) {
        if (homeId == null) {
            dismissLoading()
            startMain()
        } else {
            // Both callbacks open the main screen, so a failed operation record never blocks the
            // user.
            joinHomeViewModel.operateAdd(
                homeId, OperateInfo(System.currentTimeMillis(), "加入家庭"),
                mUserId,
                mToken,
                {
                    dismissLoading()
                    startMain()
                },
                {
                    dismissLoading()
                    startMain()
                }
            )
        }

    }

    private fun startMain() {
        val intent = Intent(this, Main3Activity::class.java)
        // Clearing the task means Back from the main screen cannot return to this join flow.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onJoin(messageWrap: MessageWrap) {
        // Only "join" messages act, and only before any join has succeeded; setting the flag first
        // makes repeated messages no-ops.
        if (messageWrap.message == "join" && !HomeManager.isJoined) {
            HomeManager.isJoined = true
            getHomeAndTemplate()
        }
    }
}
