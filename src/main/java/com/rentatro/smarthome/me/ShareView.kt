/*
 * Builds a share card from the wx_share layout, fills its QR code image and two formatted text
 * lines, and renders the card's root ConstraintLayout into a bitmap. Views are looked up once at
 * construction, so the setters can run at any time afterwards. getShareViewBitmap needs the card
 * already measured and laid out, because Bitmap.createBitmap throws IllegalArgumentException when
 * the width or height is zero.
 */
package com.rentatro.smarthome.me

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.rentatro.smarthome.R

class ShareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mView: View
    private lateinit var mConsRootView: ConstraintLayout
    private lateinit var mIvQrCode: ImageView
    private lateinit var tvShareDesc1: TextView
    private lateinit var tvShareDesc5: TextView

    init {
        initView()
    }

    // 初始化视图
    private fun initView() {
        // 加载布局
        mView = View.inflate(context, R.layout.wx_share, this)
        // 获取根View
        mConsRootView = mView.findViewById(R.id.content)
        // 获取二维码ImageView
        mIvQrCode = mView.findViewById(R.id.iv_qr_code)
        tvShareDesc1 = mView.findViewById(R.id.tv_share_desc1)
        tvShareDesc5 = mView.findViewById(R.id.tv_wxshare_desc5)
    }

    // 设置二维码
    fun setQrCode(bitmap: Bitmap) {
        mIvQrCode.setImageBitmap(bitmap)
    }

    // 设置描述信息
    fun setDesc(name: String) {
        // The name fills the format argument of wxshare_desc1.
        tvShareDesc1.text = context.getString(R.string.wxshare_desc1, name)
    }

    // 设置过期时间
    fun setExpired(expireAt: String) {
        // expireAt is inserted exactly as given, with no date formatting here.
        tvShareDesc5.text = context.getString(R.string.wxshare_desc5, expireAt)
    }

    // 获取分享视图的Bitmap
    fun getShareViewBitmap(): Bitmap {
        // 获取根View宽度
        val width = mConsRootView.width
        // 创建Bitmap
        val bitmap = Bitmap.createBitmap(width, mConsRootView.height, Bitmap.Config.ARGB_8888)
        // 创建Canvas
        val canvas = Canvas(bitmap)
        // 绘制根View到Canvas
        mConsRootView.draw(canvas)
        // 返回Bitmap
        return bitmap
    }
}
