package com.rentatro.smarthome.repair

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.style.PictureParameterStyle
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.SingleInstanceActivity
import com.rentatro.smarthome.base.BaseActivity
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.ExceptionResponse
import com.rentatro.smarthome.beans.repair.RepairAddResponse
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.GlideEngine
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * Files a repair request for the current home: a contact phone, a description and up to
 * selectMax pictures from the album, sent as one multipart POST. The records link opens
 * RepairRecordActivity, which a successful submit also opens.
 */
class RepairActivity : BaseActivity() {

    companion object {
        // 一次最多选择的图片数
        const val SELECT_MAX = 9
    }

    private lateinit var mAdapter: RepairPictureAdapter
    // The adapter keeps this same list, so its delete button removes from it too.
    private var mPictureList = mutableListOf<LocalMedia>()
    var mPictureParameterStyle = PictureParameterStyle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null result ends onCreate here, before the layout is set, so nothing below runs.
        SingleInstanceActivity.register(this) ?: return

        setContentView(R.layout.activity_repair)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setLightToolBar(getString(R.string.me_repair), true)

        findViewById<EditText>(R.id.et_phone).setText(MyApplication.meManager.userData?.phone)

        mAdapter = RepairPictureAdapter(this, SELECT_MAX, object : RepairPictureAdapter.OnAddPicClickListener {
            override fun onAddPicClick() {
                openAlbumWithPermissionCheck()
            }
        })
        mAdapter.setData(mPictureList)
        mAdapter.setOnItemClickListener(object : RepairPictureAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                PictureSelector.create(this@RepairActivity)
                    .setPictureStyle(mPictureParameterStyle)
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    .isNotPreviewDownload(true) // 预览图片长按是否可以下载
                    .imageEngine(GlideEngine.createGlideEngine() as ImageEngine)
                    .openExternalPreview(position, mPictureList)
            }
        })
        findViewById<RecyclerView>(R.id.rv_pictures).adapter = mAdapter

        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            submit()
        }
        findViewById<TextView>(R.id.tv_records).setOnClickListener {
            startActivity(Intent(this, RepairRecordActivity::class.java))
        }

        initPictureParameterStyle()
    }

    /**
     * Opens the album with the pictures already chosen ticked, so the result is the whole new
     * selection.
     */
    fun openAlbum() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .setPictureStyle(mPictureParameterStyle)
            .imageEngine(GlideEngine.createGlideEngine() as ImageEngine)
            .selectionMode(PictureConfig.MULTIPLE)
            .maxSelectNum(SELECT_MAX)
            .isCamera(false)
            .isAndroidQTransform(true)
            .selectionData(mPictureList)
            .forResult(PictureConfig.CHOOSE_REQUEST)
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
        // Passes the result to the dispatcher, which opens the album or falls back to
        // onAlbumDenied.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PictureConfig.CHOOSE_REQUEST && resultCode == RESULT_OK) {
            mPictureList = PictureSelector.obtainMultipleResult(data)
            mAdapter.setData(mPictureList)
        }
    }

    // 提交报修
    private fun submit() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
        if (phone.isEmpty()) {
            Toast.makeText(this, R.string.repair_phone_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val desc = findViewById<EditText>(R.id.et_desc).text.toString().trim()
        showLoading()
        postRepair(phone, desc)
    }

    /**
     * ApiService has no call for this, so the body is built by hand as MeActivity does for the
     * avatar: parts phone, desc, homeId and one "pics" part per picture. The user id and token
     * go in headers.
     */
    private fun postRepair(phone: String, desc: String) {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("phone", phone)
            .addFormDataPart("desc", desc)
            .addFormDataPart("homeId", mHomeId)
        for (media in mPictureList) {
            // The sandbox copy made by isAndroidQTransform comes first; path may be a content uri.
            val path = listOf(media.androidQToPath, media.realPath, media.path)
                .firstOrNull { !it.isNullOrEmpty() } ?: continue
            val image = File(path)
            builder.addFormDataPart("pics", image.name,
                RequestBody.create(MediaType.parse("multipart/form-data"), image))
        }
        val url = RetrofitFactory.baseUrl + "/api/v1/service/add"
        val request =
            Request.Builder().header("x-user-id", mUserId).header("x-auth-token", mToken).url(url)
                .post(builder.build()).build()
        OkHttpClient().newCall(request).enqueue(postRepairCallback())
    }

    /**
     * The body is read as RepairAddResponse. On "success" the records screen opens in place of
     * this one; otherwise the server's message, or a fixed text, is shown. Both run on the UI
     * thread.
     */
    private fun postRepairCallback(): Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    dismissLoading()
                    showNetworkActionError(ErrorResponse(e.message, e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body()?.string()
                val repairAdd = try {
                    gson.fromJson(body, RepairAddResponse::class.java)
                } catch (e: Exception) {
                    null
                }
                runOnUiThread {
                    dismissLoading()
                    if (repairAdd?.status == "success") {
                        Toast.makeText(this@RepairActivity, R.string.repair_submit_success, Toast.LENGTH_SHORT).show()
                        startActivity(Intent(this@RepairActivity, RepairRecordActivity::class.java))
                        finish()
                    } else {
                        val message = try {
                            gson.fromJson(body, ExceptionResponse::class.java)?.data?.message
                        } catch (e: Exception) {
                            null
                        }
                        Toast.makeText(this@RepairActivity, message ?: getString(R.string.repair_submit_fail), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun initPictureParameterStyle() {
        // 状态栏背景色
        mPictureParameterStyle.pictureStatusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        // 相册列表标题栏背景色
        mPictureParameterStyle.pictureTitleBarBackgroundColor = ContextCompat.getColor(this, R.color.bg_page)
        // 导航栏背景色
        mPictureParameterStyle.pictureNavBarColor = ContextCompat.getColor(this, R.color.bg_page)
        mPictureParameterStyle.picturePreviewBottomBgColor = ContextCompat.getColor(this, R.color.bg_page)
        // 相册列表标题字体颜色
        mPictureParameterStyle.pictureTitleTextColor = ContextCompat.getColor(this, R.color.white)

        //选择图片样式0/9
        mPictureParameterStyle.pictureCheckNumBgStyle = R.drawable.picture_num_circle
        //预览按钮字体颜色
        mPictureParameterStyle.picturePreviewTextColor = ContextCompat.getColor(this, R.color.colorAccent)
        //完成按钮字体颜色
        mPictureParameterStyle.pictureCompleteTextColor = ContextCompat.getColor(this, R.color.colorAccent)
    }
}
