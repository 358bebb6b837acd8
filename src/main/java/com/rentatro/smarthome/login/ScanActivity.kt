/*
 * Scans a QR code with the camera through the ZXingView delegate and returns the decoded text to
 * the caller with RESULT_OK, in the "invite_info" extra. Camera preview and recognition run
 * between onStart and onStop, and the view is released in onDestroy. Brightness callbacks add or
 * remove a dim-light hint on the scan box. Opening the album goes through the permission
 * dispatcher, and the permission answer is routed back here.
 */
package com.rentatro.smarthome.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.BaseActivity

class ScanActivity : BaseActivity(), QRCodeView.Delegate {
    private val tag: String = "ScanActivity"
    private lateinit var mZXingView: ZXingView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        window.statusBarColor = ContextCompat.getColor(this, R.color.white)
        setLightStatusBar()
        setToolBar(getString(R.string.scan), true)
        mZXingView = findViewById(R.id.zxingview)
        mZXingView.setDelegate(this)
    }

    override fun onStart() {
        super.onStart()
        mZXingView.startCamera() // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.startSpotAndShowRect() // 显示扫描框，并开始识别
    }

    override fun onStop() {
        mZXingView.stopCamera() // 关闭摄像头预览，并且隐藏扫描框
        super.onStop()
    }

    override fun onDestroy() {
        mZXingView.onDestroy() // 销毁二维码扫描控件
        super.onDestroy()
    }

    /**
     * The result may be null and is passed on as it is. The activity finishes on the first
     * successful decode.
     */
    override fun onScanQRCodeSuccess(result: String?) {
        Log.i(tag, "result:$result")
        title = "扫描结果为：$result"
        val intent = Intent()
        intent.putExtra("invite_info", result)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        val tipText = mZXingView.scanBoxView.tipText
        val ambientBrightnessTip = "\n环境过暗，请打开闪光灯"
        if (isDark) {
            // The hint is appended only once. For example, the tip "Scan" becomes "Scan" followed
            // by the hint, and a null tip becomes just the hint.
            if (tipText == null || !tipText.contains(ambientBrightnessTip)) {
                mZXingView.scanBoxView.tipText = (tipText ?: "") + ambientBrightnessTip
            }
        } else {
            if (tipText != null && tipText.contains(ambientBrightnessTip)) {
                // Cutting at the hint's first position restores "Scan" but also drops any text
                // that came after the hint.
                val index: Int = tipText.indexOf(ambientBrightnessTip)
                mZXingView.scanBoxView.tipText =
                    tipText.substring(0, index)
            }
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        Log.e(tag, "打开相机出错")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The two-argument call below resolves to the ScanActivity extension in the dispatcher
        // file, because this member override takes three arguments.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to the permission dispatcher extension
        onRequestPermissionsResult(requestCode, grantResults)
    }

    fun openAlbum() {
        // Asks for any openable image; the chosen image comes back under request code 102.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "image/*"
        startActivityForResult(intent, 102)
    }

    fun onAlbumDenied() {
        Toast.makeText(this, R.string.album_deny, Toast.LENGTH_SHORT).show()
    }

}
