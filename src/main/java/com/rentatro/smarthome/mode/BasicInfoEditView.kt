/*
 * A FrameLayout that shows and edits a mode's name, icon and share flag, reading and writing
 * everything through MyApplication.modeManager. Construction inflates the layout and binds the
 * child views; the host then calls setView to fill them and, when editMode is nonzero, attach
 * click listeners. A tap either starts a child activity for a result (301 for the name, 304 for
 * the icon) or saves the share choice directly into modeManager and marks the host as changed.
 * setName and setIcon redraw one part from modeManager without touching the listeners.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.InfraredStatus
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.network.RetrofitFactory

import java.util.ArrayList

/**
 * The share targets save sharing on ("yes") or off ("no"), which is allowed only when the mode's
 * run type is "manual". Name and icon edits open child activities on the host, so this view
 * must sit inside a ModeEditActivity, or the casts throw ClassCastException.
 */
class BasicInfoEditView : FrameLayout,View.OnClickListener {
    private lateinit var llModeName: LinearLayout
    private lateinit var tvModeName: TextView
    private lateinit var ivModeNameEnter: ImageView
    private lateinit var rlModeIcon: RelativeLayout
    private lateinit var ivModeIcon: ImageView
    private lateinit var ivModeIconEnter: ImageView
    private lateinit var llShareYes: LinearLayout
    private lateinit var llShareNo: LinearLayout
    private lateinit var btShareYes: Button
    private lateinit var btShareNo: Button
    private lateinit var mView: View
    private var infraredDevice: Device? = null
    private var infraredStatusList: MutableList<InfraredStatus> = ArrayList<InfraredStatus>()

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs ,0)
    var selectPosition: Int? = null

    /**
     * Both shorter constructors chain here, so initView runs exactly once whichever constructor
     * the framework or code uses.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initView()
    }

    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when(v?.id) {
            R.id.ll_mode_name -> {
                // The request code 301 keeps this result apart from the icon picker's 304 when it
                // comes back to the host.
                val intent = Intent(context, ModeNameEditActivity::class.java)
                (context as ModeEditActivity).startActivityForResult(intent, 301)
            }
            R.id.rl_mode_icon -> {
                val intent = Intent(context, ModeIconActivity::class.java)
                (context as ModeEditActivity).startActivityForResult(intent, 304)
            }
            // A "no" target turns sharing off and a "yes" target turns it on; the choice is saved
            // and both buttons are updated.
            R.id.ll_no, R.id.bt_no, R.id.ll_yes, R.id.bt_yes -> {

                // Any run type other than exactly "manual" leaves both buttons and the saved share
                // flag untouched and only shows the toast.
                if (MyApplication.modeManager.runType == "manual") {
                    if (v.id == R.id.ll_no || v.id == R.id.bt_no) {
                        btShareYes.isSelected = false
                        btShareNo.isSelected = true
                        // The flag is saved before hasChanged is set, so the host sees a changed
                        // state that already holds the new choice.
                        MyApplication.modeManager.saveShare(false)
                    } else {
                        btShareYes.isSelected = true
                        btShareNo.isSelected = false
                        MyApplication.modeManager.saveShare(true)
                    }
                    (context as ModeEditActivity).hasChanged = true
                } else {
                    Toast.makeText(context, "只有执行条件为手动时，可以设置联动共享", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun initView() {
        // Passing this as root attaches the inflated layout to this view, so the lookups below
        // search its children.
        mView = inflate(context, R.layout.mode_basic_info_edit, this)
         llModeName = mView.findViewById(R.id.ll_mode_name)
         tvModeName = mView.findViewById(R.id.tv_mode_name)
         ivModeNameEnter = mView.findViewById(R.id.iv_mode_name_enter)
         rlModeIcon = mView.findViewById(R.id.rl_mode_icon)
         ivModeIcon = mView.findViewById(R.id.iv_mode_icon)
         ivModeIconEnter = mView.findViewById(R.id.iv_mode_icon_enter)
         llShareYes = mView.findViewById(R.id.ll_yes)
         btShareYes = mView.findViewById(R.id.bt_yes)
         llShareNo = mView.findViewById(R.id.ll_no)
         btShareNo = mView.findViewById(R.id.bt_no)
    }

    /**
     * Must run after modeManager holds the mode, since every field is read from it; calling it
     * again re-registers the same listener, which is harmless.
     */
    fun setView() {
        tvModeName.text = MyApplication.modeManager.name

        val iconSrc = MyApplication.modeManager.getIconUrl()
        // The default key uses the bundled drawable and makes no network request.
        if (iconSrc == "scene_default") {
            ivModeIcon.setImageResource(R.drawable.icon_mode_default)
        } else {
            // For an iconSrc of abc the URL becomes baseUrl + "/assets/app/scene/abc.png".
            val url = RetrofitFactory.baseUrl + "/assets/app/scene/" + iconSrc + ".png"
            // The signature joins the URL with the icon's update value, so Glide's cache key
            // changes and the image reloads when that value changes; placeholder and error both
            // fall back to the default icon.
            Glide.with(context)
                .load(url)
                .signature(ObjectKey(url+MyApplication.modeManager.findModeIconUpdateAt(iconSrc)))
                .placeholder(R.drawable.icon_mode_default)
                .error(R.drawable.icon_mode_default)
                .into(ivModeIcon)
        }

        // The share buttons are drawn from the saved flag in read-only mode too.
        setShareView()

        // With editMode 0 no listeners are set, so the name, icon and share targets all ignore
        // taps, not just the hidden arrows.
        if (MyApplication.modeManager.editMode == 0) {
            //不可编辑
            ivModeNameEnter.visibility = View.INVISIBLE
            ivModeIconEnter.visibility = View.INVISIBLE
        } else {
            ivModeNameEnter.visibility = View.VISIBLE
            ivModeIconEnter.visibility = View.VISIBLE
            // 设置点击监听器
            llModeName.setOnClickListener(this)
            llShareYes.setOnClickListener(this)
            btShareYes.setOnClickListener(this)
            llShareNo.setOnClickListener(this)
            btShareNo.setOnClickListener(this)
            rlModeIcon.setOnClickListener(this)
        }

    }

    //设置名字
    fun setName(){
        // Only the text is refreshed; listeners and the icon stay as setView left them.
        tvModeName.text = MyApplication.modeManager.name
    }

    //设置情景图标
    fun setIcon(){
        val iconSrc = MyApplication.modeManager.getIconUrl()
        if (iconSrc == "scene_default") {
            ivModeIcon.setImageResource(R.drawable.icon_mode_default)
        } else {
            val url = RetrofitFactory.baseUrl + "/assets/app/scene/" + iconSrc + ".png"
            val oldStr = MyApplication.modeManager.findModeIconUpdateAt(iconSrc)
            // The request is tied to this view rather than to the context as in setView; the URL
            // and signature rules are the same.
            Glide.with(this)
                .load(url)
                .signature(ObjectKey(url+oldStr))
                .placeholder(R.drawable.icon_mode_default)
                .error(R.drawable.icon_mode_default)
                .into(ivModeIcon)
        }
    }

    /**
     * Exactly one button is selected at a time, matching modeManager.share, the same rule onClick
     * keeps when it saves.
     */
    fun setShareView() {
        if (MyApplication.modeManager.share) {
            btShareYes.isSelected = true
            btShareNo.isSelected = false
        } else {
            btShareYes.isSelected = false
            btShareNo.isSelected = true
        }
    }

}
