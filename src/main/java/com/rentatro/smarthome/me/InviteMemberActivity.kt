/*
 * Shows an invitation screen for the current home. It reads the stored user id, token and home id,
 * shows the user's avatar and name, and asks the view model for an invitation code. When the code
 * arrives, its value and expiry are built into an invite URL. That URL is encoded as a QR image on
 * a background coroutine, and the image is placed both in the on-screen image view and in the
 * ShareView. The send button captures the ShareView as a bitmap at tap time and sends it as an
 * image message, so the shared picture holds whatever QR code and expiry the ShareView had
 * received by then.
 */
package com.rentatro.smarthome.me

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.beans.me.server.InviteCodeInfo
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.TimeUtil
import com.rentatro.smarthome.util.Util
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import q.rorbin.badgeview.DisplayUtil

class InviteMemberActivity : BaseActivity() {
    companion object {
        /**
         * Edge length in pixels of the square thumbnail attached to the shared message.
         */
        private const val THUMB_SIZE = 150
    }

    private lateinit var userId: String
    private lateinit var token: String
    lateinit var homeId: String
    private lateinit var hubSN: String
    lateinit var inviteMemberViewModel: InviteMemberViewModel
    private lateinit var mIvIcon: CircleImageView
    private lateinit var mTvName: TextView
    private lateinit var mShareView: ShareView
    private lateinit var mIvQrCode: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only set up the screen when this activity is registered as the single instance
        if(SingleInstanceActivity.register(this@InviteMemberActivity)==null)return
        setContentView(R.layout.activity_invite_member)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(
            getString(R.string.invite_member_title),
            true
        )

        inviteMemberViewModel= ViewModelProvider(this).get(InviteMemberViewModel::class.java)
        // Each preference lookup passes an empty string as its default, so a missing key yields an
        // empty value rather than a different type.
        userId = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String
        homeId = SPUtils.get(this, "homeId", "") as String
        hubSN = SPUtils.get(this, "hubId", "") as String
        mIvIcon = findViewById(R.id.iv_icon)
        mTvName = findViewById(R.id.tv_name)
        mShareView = findViewById(R.id.share_view)
        // Must run after mIvIcon, mTvName and mShareView are bound, because it writes into all
        // three.
        initUserInfo()

        mIvQrCode = findViewById(R.id.iv_qr_code)
        // On success, it carries code and expireAt, so code A1 with expireAt 123 gives baseUrl +
        // "/invite?code=A1&expireAt=123". The formatted expiry fills the tvExpired label and the
        // ShareView before QR encoding starts. On failure, only a short toast with the error text
        // is shown.
        inviteMemberViewModel.memberInvitation(
            userId,
            token,
            InviteCodeInfo(homeId),
            successCallback = {
                val homeData = MyApplication.homeManager.homeData
                val owner = homeData?.owner
                val param = "?code=${it.code}&expireAt=${it.expireAt}"
                val url = "${RetrofitFactory.baseUrl}/invite$param"
                val invitationInfo = "${TimeUtil.getDateStr(it.expireAt)}"
                findViewById<TextView>(R.id.tvExpired).text =
                    getString(R.string.wxshare_desc5, invitationInfo)
                mShareView.setExpired(invitationInfo)
                createQRCode(url)
            },
            errorCallback = {
                Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
            }
        )

        findViewById<Button>(R.id.bt_send_invite_link).setOnClickListener {
            // The bitmap is taken on each tap, so it reflects the ShareView's contents at that
            // moment.
            val inviteBitmap = mShareView.getShareViewBitmap()
            wxShare(inviteBitmap)
        }
    }

    private fun initUserInfo() {
        userId = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String

        val homeManager = MyApplication.homeManager
        val userInfo: User? = homeManager.getUserInfo(userId)

        // default_user is shown while loading and when the load fails, which covers a missing
        // user, profile or avatar URL.
        Glide.with(this).load(userInfo?.profile?.avatarUrl)
            .placeholder(R.drawable.default_user)
            .error(R.drawable.default_user)
            .into(mIvIcon)

        mTvName.text = userInfo?.displayName
        // The ShareView gets an empty string when there is no display name, while the label above
        // receives the nullable value directly.
        mShareView.setDesc(userInfo?.displayName ?: "")
    }

    private fun createQRCode(url: String) {
        // Encoding runs on the IO dispatcher, and the result is posted back on Main because the
        // views may only be changed on the UI thread.
        GlobalScope.launch(Dispatchers.IO) {
            // The QR side is 242 dp converted to pixels for this device.
            val bitmap = QRCodeEncoder.syncEncodeQRCode(url, DisplayUtil.dp2px(this@InviteMemberActivity, 242f))
            withContext(Dispatchers.Main) {
                // A null bitmap means encoding failed, so neither view is updated.
                if (bitmap != null) {
                    mIvQrCode.setImageBitmap(bitmap)
                    mShareView.setQrCode(bitmap)
                } else {
                    Toast.makeText(this@InviteMemberActivity, R.string.gene_qrcode_fail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun wxShare(inviteBitmap: Bitmap) {
        // Without the app installed, the method returns before any bitmap work, leaving
        // inviteBitmap unrecycled.
        if (!MyApplication.mWxApi.isWXAppInstalled) {
            Toast.makeText(this, getString(R.string.not_found_wx), Toast.LENGTH_SHORT).show()
            return
        }

        val imgObj = WXImageObject(inviteBitmap)
        val msg = WXMediaMessage()
        msg.mediaObject = imgObj
        // The thumbnail is scaled before the recycle on the next line, since a recycled bitmap can
        // no longer be drawn.
        val thumbBmp = Bitmap.createScaledBitmap(inviteBitmap, THUMB_SIZE, THUMB_SIZE, true)
        inviteBitmap.recycle()
        msg.thumbData = Util.bmpToByteArray(thumbBmp, true)

        val req = SendMessageToWX.Req()
        // Appending the current milliseconds makes the id differ between requests sent at
        // different times.
        req.transaction = "img" + System.currentTimeMillis()
        req.message = msg
        // WXSceneSession targets a single chat session as the destination of the message.
        req.scene = SendMessageToWX.Req.WXSceneSession
        MyApplication.mWxApi.sendReq(req)
    }
}
