/*
 * Shows the current user's name, avatar, shortened id and a phone or WeChat indicator in a layout
 * inflated from user_view at construction. Call setView afterwards, and again to refresh; it reads
 * the user from MyApplication.meManager.
 */
package com.rentatro.smarthome.login

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import de.hdodenhof.circleimageview.CircleImageView

class UserView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    init {
        initView()
    }

    private fun initView() {
        View.inflate(context, R.layout.user_view, this)
    }

    fun setView(){
        // With no user loaded, returns without touching the views, so they keep what they showed
        // before.
        val user = MyApplication.meManager.userData ?: return
        findViewById<TextView>(R.id.tvName).apply {
            text = user.getDisplayName()
        }
        // Uses default_user while loading and if the URL is null or fails.
        Glide.with(MyApplication.application)
            .load(user.profile?.avatarUrl)
            .placeholder(R.drawable.default_user)
            .error(R.drawable.default_user).into(findViewById<CircleImageView>(R.id.ivAvatar))

        val cut = 6
        val length = user._id.length
        // Ids longer than five characters show five characters ending one before the last, so a
        // 10-character id yields indices 4 to 8. Shorter ids show whole.
        val uid = if (length > 5) {
            user._id.subSequence(length - cut, length - 1).toString()
        } else {
            user._id
        }
        findViewById<TextView>(R.id.tvUid).apply {
            text=context.getString(R.string.uid, uid)
        }
        //设置手机号或微信
        val mobile=user.phone
        // A null WeChat flag counts as false.
        val isWx=user.isWechat?:false
        // With a number, the WeChat flag chooses between showing the number text and showing both
        // icons. Without one, only the WeChat icon may show.
        when {
            mobile!=null&&mobile.isNotEmpty()&&!isWx->{
                findViewById<TextView>(R.id.tvPhone).apply {
                    text=mobile
                    visibility= VISIBLE
                }
                findViewById<ImageView>(R.id.ivWeChat).visibility=GONE
                findViewById<ImageView>(R.id.ivPhone).visibility=GONE
            }
            mobile!=null&&mobile.isNotEmpty()&&isWx->{
                findViewById<TextView>(R.id.tvPhone).visibility=GONE
                findViewById<ImageView>(R.id.ivWeChat).visibility=VISIBLE
                findViewById<ImageView>(R.id.ivPhone).visibility=VISIBLE
            }
            isWx->{
                findViewById<TextView>(R.id.tvPhone).visibility=GONE
                findViewById<ImageView>(R.id.ivWeChat).visibility=VISIBLE
                findViewById<ImageView>(R.id.ivPhone).visibility=GONE
            }
            else -> {
                findViewById<TextView>(R.id.tvPhone).visibility=GONE
                findViewById<ImageView>(R.id.ivWeChat).visibility=GONE
                findViewById<ImageView>(R.id.ivPhone).visibility=GONE
            }
        }
    }
}
