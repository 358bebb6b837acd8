/*
 * Shows the signed-in user's profile screen (avatar, nickname, phone and WeChat binding) from the
 * cached user in MyApplication.meManager, and lets the user change each item or log out. An avatar
 * change goes through the camera or a content picker, then a UCrop circle crop into a cache file,
 * then a multipart upload with OkHttp, and finally MeViewModel.editProfile with the returned url.
 * Nickname and phone changes are handled by other activities and picked up in onActivityResult by
 * request code. WeChat binding sends an auth request and finishes when an "authcode" broadcast
 * delivers a code to the registered receiver.
 */
package com.rentatro.smarthome.me

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider

import cn.jpush.android.api.JPushInterface

import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.jpush.TagAliasOperatorHelper
import com.rentatro.smarthome.login.LoginActivity
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.yalantis.ucrop.UCrop

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.text.DecimalFormat

import kotlin.math.log10
import kotlin.math.pow

import kotlinx.android.synthetic.main.activity_me.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class MeActivity : BaseActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate only after SingleInstanceActivity.register passes and just before the
     * receiver is registered. onDestroy uses its initialization as the sign that
     * unregisterReceiver is needed.
     */
    private lateinit var meViewModel: MeViewModel
    /**
     * Both are filled by setUserView and passed to ModifyNameActivity as the "name" and "id"
     * extras. currentUserId stays null when no cached user exists.
     */
    private var currentName = ""
    private var currentUserId: String? = ""
    private val intentFilter = IntentFilter()
    private val myReceiver = MyReceiver()
    /**
     * Set by createImageFile and read when the camera result arrives, so a capture result is only
     * handled after a dispatchTakePictureIntent on this same instance.
     */
    private lateinit var currentPhotoPath: String

    companion object {
        /**
         * The request codes keep the results apart in onActivityResult. UCrop's own REQUEST_CROP
         * is the fifth case handled there.
         */
        const val MODIFY_PROFILE_NAME = 102
        const val REQUEST_IMAGE_CAPTURE = 103
        const val REQUEST_IMAGE_ALUM = 104
        const val REQUEST_BIND_PHONE = 105
        /**
         * Every crop writes to this one name in cacheDir, so each crop replaces the previous file.
         */
        const val CROPPED_IMAGE_NAME = "CropImage.png"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null result ends onCreate before the layout, the view model and the receiver are set
        // up.
        if (SingleInstanceActivity.register(this) == null) {
            return
        }
        setContentView(R.layout.activity_me)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.me_title), true)
        meViewModel =
            ViewModelProvider(this).get(MeViewModel::class.java)
        setUserView()
        initView()

        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from inside this app reach myReceiver.
        intentFilter.addAction("authcode")
        registerReceiver(
            myReceiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        // Unregistered before super so the receiver cannot call into a destroyed activity; a second
        // instance, finished in onCreate, never registered it.
        if (::meViewModel.isInitialized) unregisterReceiver(myReceiver)
        super.onDestroy()
    }

    private fun initView() {
        llSelectAvatar.setOnClickListener(this)
        rlModifyNickname.setOnClickListener(this)
        rlPhone.setOnClickListener(this)
        rlWechat.setOnClickListener(this)
        btLogout.setOnClickListener(this)
    }

    private fun setUserView() {
        // When no user is cached, no view is touched and the labels keep their layout text.
        val userData = MyApplication.meManager.userData
        currentUserId = userData?._id
        userData?.apply {
            currentName = getDisplayName() ?: ""
            findViewById<TextView>(R.id.tvNickname).text = getDisplayName()
            // Glide is given the application context, and the default avatar is shown both while
            // loading and when the url is null or fails.
            Glide.with(MyApplication.Companion.application)
                .load(profile?.avatarUrl)
                .placeholder(R.drawable.default_user)
                .error(R.drawable.default_user)
                .into(findViewById<CircleImageView>(R.id.ivAvatar))
            // A null or empty phone shows the "not bound" label. The enter arrow for WeChat is
            // hidden once WeChat is bound, matching onClick, which ignores taps when bound.
            if (phone?.isNotEmpty() == true) {
                tvPhone.text = phone
            } else {
                tvPhone.text = "未绑定"
            }
            if (isWechat == true) {
                tvWechat.text = "已绑定"
                ivEnterWechat.visibility = View.INVISIBLE
            } else {
                tvWechat.text = "未绑定"
                ivEnterWechat.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Nothing is returned here. bindWechat runs only when an "authcode" broadcast with a non-null
     * "code" extra reaches MyReceiver.
     */
    private fun wxLogin() {
        if (!MyApplication.mWxApi.isWXAppInstalled) {
            Toast.makeText(this, getString(R.string.not_found_wx), Toast.LENGTH_SHORT).show()
            return
        }
        // send oauth request
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "none"
        MyApplication.mWxApi.sendReq(req)
    }

    private fun bindWechat(code: String) {
        showLoading()
        // The success callback marks the user held by homeManager as bound and updates the label
        // in place, without calling setUserView again.
        meViewModel.wxBind(mUserId, mToken, code,
            {
                dismissLoading()
                MyApplication.homeManager.getUserInfo(mUserId)?.isWechat = true
                tvWechat.text = "已绑定"
                ivEnterWechat.visibility = View.INVISIBLE
            },
            {
                dismissLoading()
                showNetworkActionError(it)
            })
    }

    fun dispatchTakePictureIntent() {
        // If no camera app resolves the intent, or the temp file cannot be made, the method
        // silently does nothing.
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                photoFile?.also {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "com.rentatro.smarthome.fileProvider", it
                    )
                    // The camera writes the full image into the FileProvider file, so the result
                    // intent's data is never read for captures. The path comes from
                    // currentPhotoPath instead.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                }
            }
        }
    }

    fun onCameraDenied() {
        Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_SHORT).show()
    }

    fun openAlbum() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for any image that can be opened as a
        // stream. Its uri comes back in data.data.
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            startActivityForResult(this, REQUEST_IMAGE_ALUM)
        }
    }

    fun onAlbumDenied() {
        Toast.makeText(this, R.string.album_denied, Toast.LENGTH_SHORT).show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the request code and grant results on to the two-argument
        // onRequestPermissionsResult.
        onRequestPermissionsResult(
            requestCode,
            grantResults
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The captured file is scanned into the media store first. The scan callback's path is
            // then turned back into a FileProvider uri for cropping.
            MediaScannerConnection.scanFile(
                this, arrayOf(currentPhotoPath), null
            ) { path, _ ->
                val uri = FileProvider.getUriForFile(this, "com.rentatro.smarthome.fileProvider", File(path))
                startCrop(uri)
            }
        } else if (requestCode == REQUEST_IMAGE_ALUM && resultCode == Activity.RESULT_OK) {
            // A cancelled or empty pick leaves data.data null and nothing is cropped.
            val selectedImage = data?.data
            selectedImage?.also {
                startCrop(it)
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            data?.also {
                // UCrop.getOutput gives the cache file uri chosen in startCrop. The loading
                // indicator shown here is dismissed by postImageCallback or editAvatar.
                val resultUri = UCrop.getOutput(data)
                val resultFile = File(resultUri?.path).absolutePath
                showLoading()
                // The upload is started off the main thread. postImage itself only enqueues the
                // request.
                GlobalScope.launch(Dispatchers.IO) {
                    postImage(File(resultUri?.path))
                }
            }
        } else if (requestCode == MODIFY_PROFILE_NAME && resultCode == RESULT_OK) {
            // The caller is told about the change, the screen re-reads the cached user, and other
            // screens get the "update_home_user_nickname" event.
            setResult(RESULT_OK)
            setUserView()
            EventBus.getDefault().post(MessageWrap.getInstance("update_home_user_nickname"))
        } else if (requestCode == REQUEST_BIND_PHONE && resultCode == RESULT_OK) {
            // "current" carries the newly bound phone number; it is kept in the cached user too, so
            // the Me tab shows it. If it is absent, the label keeps its old text.
            val current = data?.getStringExtra("current")
            current?.also {
                tvPhone.text = it
                MyApplication.meManager.userData?.phone = it
            }
            setResult(RESULT_OK)
        }
    }

    /**
     * The circle dimmed layer with the frame, grid and bottom controls hidden gives a fixed
     * circular avatar crop. The result is PNG and arrives as UCrop.REQUEST_CROP.
     */
    private fun startCrop(uri: Uri) {
        val options = UCrop.Options()
        options.setCircleDimmedLayer(true)
        options.setHideBottomControls(true)
        options.setShowCropFrame(false)
        options.setShowCropGrid(false)
        options.setCompressionFormat(Bitmap.CompressFormat.PNG)
        options.setCompressionQuality(50)
        options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
        options.setToolbarWidgetColor(ContextCompat.getColor(this, R.color.white))
        UCrop.of(uri, Uri.fromFile(File(cacheDir, CROPPED_IMAGE_NAME)))
            .withOptions(options)
            .start(this)
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile puts a unique part between prefix and suffix, giving for example
        // PNG_ICON_123.png. If getExternalFilesDir returns null, the default temp directory is
        // used. An IOException reaches dispatchTakePictureIntent, which drops it.
        return File.createTempFile(
            "PNG_ICON_", /* prefix */
            ".png", /* suffix */
            storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Sends the file as the "avatar" form part with the user id and token headers. A new
     * OkHttpClient is built on every call.
     */
    private fun postImage(image: File) {
        // 上传头像
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("avatar", image.name,
                RequestBody.create(MediaType.parse("multipart/form-data"), image)).build()
        val url = RetrofitFactory.baseUrl + "/api/v1/users/profile/avatar"
        val request =
            Request.Builder().header("x-user-id", mUserId).header("x-auth-token", mToken).url(url)
                .post(body).build()
        // enqueue returns at once. The callback runs on an OkHttp thread, which is why
        // postImageCallback moves its UI work onto runOnUiThread.
        OkHttpClient().newCall(request).enqueue(postImageCallback(this))
    }

    /**
     * The body is read as Avatar. A "success" with data goes on to editAvatar, which saves the new
     * url in the profile; anything else drops the loading indicator. Both run on the UI thread.
     */
    private fun postImageCallback(activity: MeActivity): Callback {
        return object : Callback {
            /**
             * A network failure is wrapped in an ErrorResponse built from the exception message.
             */
            override fun onFailure(call: Call, e: IOException) {
                activity.runOnUiThread {
                    activity.dismissLoading()
                    activity.showNetworkActionError(ErrorResponse(e.message, e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A parse exception, or a null body string, leaves avatar null, and that case
                // shows the upload-failed toast.
                val avatar = try {
                    activity.gson.fromJson(response.body()?.string(), Avatar::class.java)
                } catch (e: Exception) {
                    null
                }
                activity.runOnUiThread {
                    val data = avatar?.data
                    if (avatar?.status == "success" && data != null) {
                        activity.editAvatar(data._id, data.url)
                    } else {
                        activity.dismissLoading()
                        Toast.makeText(activity, R.string.avatar_upload_fail, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    // 编辑头像
    private fun editAvatar(id: String, avatarUrl: String) {
        // With no cached profile, the only effect is dismissing the loading indicator.
        val userData = MyApplication.meManager.userData
        val profile = userData?.profile
        if (profile == null) dismissLoading()
        profile?.let {
            // The url is written into the cached profile object, and that same object is sent to
            // editProfile.
            it.avatarUrl = avatarUrl
            meViewModel.editProfile(it,
                {
                    dismissLoading()
                    setUserView()
                    setResult(Activity.RESULT_OK)
                },
                {
                    showNetworkActionError(it)
                    dismissLoading()}
            )
        }
    }

    private fun getReadableFileSize(size: Long): String {
        if (size <= 0) return "0"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.llSelectAvatar -> {
                showEditAvatarDialog()
            }
            R.id.rlModifyNickname -> {
                val intent = Intent(this, ModifyNameActivity::class.java)
                intent.putExtra("title", getString(R.string.modify_nickname)) // 修改昵称
                intent.putExtra("name", currentName)
                intent.putExtra("id", currentUserId)
                startActivityForResult(intent, MODIFY_PROFILE_NAME)
            }
            R.id.rlPhone -> {
                val intent = Intent(this, BindPhoneActivity::class.java)
                val currentPhone = MyApplication.meManager.userData?.phone
                // An empty or missing phone sends no "phone" extra, so BindPhoneActivity gets it
                // only for a bound number.
                if (!currentPhone.isNullOrEmpty()) {
                    intent.putExtra("phone", currentPhone)
                }
                startActivityForResult(intent, REQUEST_BIND_PHONE)
            }
            R.id.rlWechat -> {
                // A missing user or a null isWechat counts as unbound and starts the WeChat login.
                if (!(MyApplication.meManager.userData?.isWechat ?: false)) {
                    wxLogin()
                }
            }
            R.id.btLogout -> {
                // Logout deletes the push alias, removes the stored userId, token and expireAt,
                // and clears home data before the login screen opens.
                JPushInterface.deleteAlias(this, TagAliasOperatorHelper.sequence)
                SPUtils.remove(this, "userId")
                SPUtils.remove(this, "token")
                SPUtils.remove(this, "expireAt")
                MyApplication.homeManager.clearHomeData()
                val intent = Intent(this, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes this and every other activity in the
                // task, so Back cannot return to the signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    private fun showEditAvatarDialog() {
        // Index 0 opens the camera only on devices with any camera, 1 opens the album, and 2 only
        // closes the dialog. Any other index does nothing.
        AlertDialog.Builder(this, R.style.MyAlterDialog).setItems(R.array.upload_icon)
        { dialogInterface, i ->
            when (i) {
                0 -> {
                    dialogInterface.dismiss()
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                        // The permission-check variants are called here, not
                        // dispatchTakePictureIntent or openAlbum directly.
                        dispatchTakePictureIntentWithPermissionCheck()
                    } else {
                        Toast.makeText(this, R.string.camera_unsupport, Toast.LENGTH_SHORT).show()
                    }
                }
                1 -> {
                    dialogInterface.dismiss()
                    openAlbumWithPermissionCheck()
                }
                2 -> {
                    dialogInterface.dismiss()
                }

            }
        }.show()
    }

    /**
     * Static nested class, so it holds no reference to an activity and gets one only through
     * onReceive's context.
     */
    class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // Both a present "code" extra and a non-null value are required before binding starts.
            if (intent.hasExtra("code") && intent.getStringExtra("code") != null) {
                // The cast holds only when the receiver was registered by a MeActivity, as
                // onCreate does.
                val activity = context as MeActivity
                val code = intent.getStringExtra("code")
                activity.bindWechat(code!!)
            }
        }
    }
}
