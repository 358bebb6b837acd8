/*
 * A header view for the scene edit screen. It shows the scene's name, icon, timer, share switch
 * and security (infrared) mode, reading them from MyApplication.sceneManager and deviceManager.
 * setView must run first: it picks the content by sceneManager.editMode, builds infraredStatusList
 * and attaches the click listeners. A click either opens a SceneEditActivity child screen for a
 * result, or toggles a value in sceneManager and redraws the row. setName, setIcon and setTimer
 * then re-read the create or edit info to refresh their rows.
 */
package com.rentatro.smarthome.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.InfraredStatus
import com.rentatro.smarthome.beans.scene.ModeRepeat
import com.rentatro.smarthome.beans.scene.server.ModeTimerInfo
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.safe.dialog.InfraredSettingDialog
import com.rentatro.smarthome.util.TimeUtil

import java.io.Serializable

/**
 * The host context is cast to SceneEditActivity on every click, so this view only works inside
 * that activity.
 */
class SceneEditView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    private lateinit var mView: View
    private lateinit var llSceneName: LinearLayout
    private lateinit var tvSceneName: TextView
    private lateinit var ivSceneNameEnter: ImageView
    private lateinit var rlTimer: RelativeLayout
    private lateinit var tvTimerDes: TextView
    private lateinit var ivTimerEnable: ImageView
    private lateinit var tvTimerTime: TextView
    private lateinit var tvTimerDay: TextView
    private lateinit var tvShareDes: TextView
    private lateinit var ivShareEnable: ImageView
    private lateinit var rlSceneIcon: RelativeLayout
    private lateinit var ivSceneIcon: ImageView
    private lateinit var ivSceneIconEnter: ImageView
    private lateinit var llSecurity: LinearLayout
    private lateinit var tvSecurity: TextView
    private lateinit var ivSecurityEnter: ImageView
    /**
     * An index into infraredStatusList. 0 is the "follow current" entry, and guard translate entry
     * i sits at i + 1. It stays null until setView finds a match or the dialog confirms.
     */
    var selectPosition: Int? = null
    /**
     * Rebuilt by setView. It holds the "follow current" entry with a null value first, then one
     * entry per translate item of the device's "guard" property. onClick passes it to
     * InfraredSettingDialog.
     */
    private var infraredStatusList: MutableList<InfraredStatus> = mutableListOf()
    /**
     * The first device listed under the "security" type, or null, which hides the security row.
     */
    private var infraredDevice: Device? = null

    /**
     * The child views are bound here, at construction, because every other method uses the
     * lateinit fields. Touching one before binding throws UninitializedPropertyAccessException.
     */
    init {
        initView()
    }

    private fun initView() {
        // Because this view is passed as the root, the layout is attached inside this FrameLayout.
        // The returned view is this view, so the lookups below search the inflated children.
        mView = View.inflate(context, R.layout.head_scene_edit, this)
        llSceneName = mView.findViewById(R.id.ll_scene_name)
        tvSceneName = mView.findViewById(R.id.tv_scene_name)
        ivSceneNameEnter = mView.findViewById(R.id.iv_scene_name_enter)
        rlTimer = mView.findViewById(R.id.rl_timer)
        tvTimerDes = mView.findViewById(R.id.tv_timer_des)
        ivTimerEnable = mView.findViewById(R.id.iv_timer_enable)
        tvTimerTime = mView.findViewById(R.id.tv_timer_time)
        tvTimerDay = mView.findViewById(R.id.tv_timer_day)
        tvShareDes = mView.findViewById(R.id.tv_share_des)
        ivShareEnable = mView.findViewById(R.id.iv_share_enable)
        rlSceneIcon = mView.findViewById(R.id.rl_scene_icon)
        ivSceneIcon = mView.findViewById(R.id.iv_scene_icon)
        ivSceneIconEnter = mView.findViewById(R.id.iv_scene_icon_enter)
        llSecurity = mView.findViewById(R.id.ll_security)
        tvSecurity = mView.findViewById(R.id.tv_security)
        ivSecurityEnter = mView.findViewById(R.id.iv_security_enter)
    }

    fun setView() {
        val sceneDetail = MyApplication.sceneManager.currentMode
        val manageType = MyApplication.sceneManager.editMode
        // In mode 1, only the name and default icon are set; the timer and share rows keep their
        // layout defaults. Any mode other than 1 shows currentMode, and mode 2 first runs
        // initSceneEditInfo.
        if (manageType == 1) {
            // 创建
            val info = MyApplication.sceneManager.initSceneCreateInfo()
            tvSceneName.text = info.name
            ivSceneIcon.setImageResource(R.drawable.scene_default_icon)
        } else {
            if (manageType == 2) {
                // 编辑
                MyApplication.sceneManager.initSceneEditInfo()
            }
            // sceneDetail was read before initSceneEditInfo ran. A null scene leaves the name
            // empty and the icon untouched.
            tvSceneName.text = sceneDetail?.name
            val iconUrl = sceneDetail?.iconUrl
            if (iconUrl != null) {
                ivSceneIcon.setImageResource(MyApplication.sceneManager.getIcon(iconUrl))
            }
            // Here a timer counts as on when enabled is null or anything but false. setTimer, on
            // the edit or create info, instead tests against 0.
            val timer = MyApplication.sceneManager.currentMode?.timer
            // 定时器
            if (timer != null && timer.enabled != false) {
                updateTimerView(true, timer.start, timer.repeat)
            } else {
                updateTimerView(false)
            }
            // 分享
            if (sceneDetail?.shared == true) {
                tvShareDes.setTextColor(ContextCompat.getColor(context, R.color.white))
                ivShareEnable.setImageResource(R.drawable.device_list_switch_open)
            } else {
                tvShareDes.setTextColor(ContextCompat.getColor(context, R.color.color_575757))
                ivShareEnable.setImageResource(R.drawable.device_list_switch_off)
            }
        }
        // infrared
        val infraredDeviceList =
            MyApplication.deviceManager.deviceTypeMap["security"]
        // Only the first device of the "security" type is used.
        val infraredDeviceId = infraredDeviceList?.get(0)
        infraredDevice =
            if (infraredDeviceList != null && infraredDeviceId != null) MyApplication.deviceManager.deviceMap[infraredDeviceId] else null
        if (infraredDevice == null) {
            llSecurity.visibility = View.GONE
        } else {
            llSecurity.visibility = View.VISIBLE
            // 取出原状态
            val infraredStatus = MyApplication.sceneManager.getInfraredStatus(infraredDevice!!)
            if (infraredStatus == null) {
                // 跟随当前
                tvSecurity.text = context.getString(R.string.infrared_status_current)
                selectPosition = 0
            }
            // Clearing first stops repeated setView calls from stacking duplicate options.
            infraredStatusList.clear()
            infraredStatusList.add(
                InfraredStatus(
                    context.getString(R.string.infrared_status_current),
                    null,
                    infraredStatus == null
                )
            )
            if (infraredDevice != null) {
                val guardProperty = infraredDevice!!.properties?.get("guard")
                val translateList = guardProperty?.translate
                if (translateList != null) {
                    // Example: translate items with values "a" and "b" and a saved status "b" give
                    // the list [current, a, b] and selectPosition 2. tvSecurity shows b's zh_CN
                    // text, and only entry 2 is flagged as chosen.
                    for (i in translateList.indices) {
                        val value = translateList[i].value
                        if (infraredStatus != null) {
                            if (value == infraredStatus) {
                                tvSecurity.text = translateList[i].zh_CN
                                selectPosition = i + 1
                            }
                        }
                        infraredStatusList.add(
                            InfraredStatus(
                                translateList[i].zh_CN,
                                translateList[i].value,
                                infraredStatus != null && translateList[i].value == infraredStatus
                            )
                        )
                    }
                }
            }
        }
        // 条目
        if (manageType == 0) {
            // In mode 0 the arrows are hidden and no listener is attached below, so no row
            // responds to taps.
            ivSceneNameEnter.visibility = View.INVISIBLE
            ivSceneIconEnter.visibility = View.INVISIBLE
            ivSecurityEnter.visibility = View.INVISIBLE
        } else {
            ivSceneNameEnter.visibility = View.VISIBLE
            ivSceneIconEnter.visibility = View.VISIBLE
            ivSecurityEnter.visibility = View.VISIBLE

            // Listeners are attached only in this branch, so a view whose setView never ran reacts
            // to nothing.
            llSceneName.setOnClickListener(this)
            rlTimer.setOnClickListener(this)
            ivTimerEnable.setOnClickListener(this)
            ivShareEnable.setOnClickListener(this)
            rlSceneIcon.setOnClickListener(this)
            llSecurity.setOnClickListener(this)
        }
    }

    /**
     * Reads the name from the edit info in mode 2 or the create info in mode 1. Any other mode
     * leaves the current text.
     */
    fun setName() {
        val manageType = MyApplication.sceneManager.editMode

        if (2 == manageType) {
            val currentSceneEditInfo = MyApplication.sceneManager.currentSceneEditInfo
            tvSceneName.text = currentSceneEditInfo.name
        } else if (manageType == 1) {
            val currentSceneCreateInfo = MyApplication.sceneManager.currentSceneCreateInfo
            tvSceneName.text = currentSceneCreateInfo.name
        }
    }

    /**
     * Resolves the icon from the edit or create info's iconUrl through getIcon. Any other mode
     * falls back to the default icon.
     */
    fun setIcon() {
        val manageType = MyApplication.sceneManager.editMode
        val iconId: Int

        if (2 == manageType) {
            val currentSceneEditInfo = MyApplication.sceneManager.currentSceneEditInfo
            iconId = MyApplication.sceneManager.getIcon(currentSceneEditInfo.iconUrl)
        } else if (manageType == 1) {
            val currentSceneCreateInfo = MyApplication.sceneManager.currentSceneCreateInfo
            iconId = MyApplication.sceneManager.getIcon(currentSceneCreateInfo.iconUrl)
        } else {
            iconId = R.drawable.scene_default_icon
        }

        ivSceneIcon.setImageResource(iconId)
    }

    /**
     * Reads the timer from the edit or create info. The timer is shown as on when enabled is null
     * or non-zero. A 0, a missing timer, or a mode other than 1 or 2 shows it as off.
     */
    fun setTimer() {
        val manageType = MyApplication.sceneManager.editMode
        var timerInfo: ModeTimerInfo? = null
        if (2 == manageType) {
            timerInfo = MyApplication.sceneManager.currentSceneEditInfo.timer
        } else if (manageType == 1) {
            timerInfo = MyApplication.sceneManager.currentSceneCreateInfo.timer
        }
        if (timerInfo != null) {
            val enable = timerInfo.enabled
            if (enable == null || enable != 0) {
                updateTimerView(true, timerInfo.start, timerInfo.repeat)
            } else {
                updateTimerView(false)
            }
        } else {
            updateTimerView(false)
        }
    }

    /**
     * When off, the time and day lines are hidden. When on, a "weekly" repeat shows a shortened
     * time and a list of weekdays. Any other frequency, including a null repeatInfo, shows the
     * full local time and the single-run label.
     */
    private fun updateTimerView(enable: Boolean, start: String? = null, repeatInfo: ModeRepeat? = null) {
        if (!enable) {
            tvTimerDes.text = context.getString(R.string.scene_edit_timer_null)
            tvTimerDes.setTextColor(ContextCompat.getColor(context, R.color.color_575757))
            ivTimerEnable.setImageResource(R.drawable.device_list_switch_off)
            tvTimerTime.visibility = View.GONE
            tvTimerDay.visibility = View.GONE
        } else {
            tvTimerDes.text = context.getString(R.string.scene_edit_timer)
            tvTimerDes.setTextColor(ContextCompat.getColor(context, R.color.white))
            ivTimerEnable.setImageResource(R.drawable.device_list_switch_open)
            // The nullable String equals extension returns false for a null frequency, so a
            // missing repeat goes to the single-run branch.
            if (repeatInfo?.frequency.equals("weekly")) {
                tvTimerDay.text = "定时执行"
                tvTimerTime.text = TimeUtil.getLocalDateTime(start ?: "", 11, 16)
                val sb = StringBuilder()
                val extra = repeatInfo?.extra
                if (extra != null) {
                    for (obj in extra) {
                        // Each extra entry is converted to an int and mapped through getWeekDay.
                        // Days with no name are skipped. For example, entries 1 and 3 give "<day
                        // 1> <day 3> ", with a trailing space.
                        val intValue = obj.toInt()
                        val weekDay = MyApplication.sceneManager.getWeekDay(intValue)
                        if (weekDay != null) {
                            sb.append(weekDay)
                            sb.append(" ")
                        }
                    }
                }
                tvTimerDay.text = sb
            } else {
                tvTimerDay.text = "单次执行"
                tvTimerTime.text = TimeUtil.getLocalDateTime(start ?: "")
            }
            tvTimerTime.visibility = View.VISIBLE
            tvTimerDay.visibility = View.VISIBLE
        }
    }

    /**
     * Each branch that opens a screen uses a request code that SceneEditActivity handles in its
     * result callback.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ll_scene_name -> {
                // The host context must be a SceneEditActivity, or this cast throws. It receives
                // results under MODIFY_NAME, SET_TIMER and SET_ICON.
                val intent = Intent(context, SceneNameActivity::class.java)
                (context as SceneEditActivity).startActivityForResult(intent, SceneEditActivity.MODIFY_NAME)
            }

            R.id.rl_timer -> {
                // A tap on the row opens the timer editor only while the timer is enabled (1).
                // While it is off, the tap does nothing.
                if (MyApplication.sceneManager.getTimerEnable() == 1) {
                    val intent = Intent(context, SceneEditTimerActivity::class.java)
                    (context as SceneEditActivity).startActivityForResult(intent, SceneEditActivity.SET_TIMER)
                }
            }

            // Switching off stores 0 and redraws through setTimer. Switching on never stores the
            // flag here; it opens the timer editor instead.
            R.id.iv_timer_enable -> {
                if (MyApplication.sceneManager.getTimerEnable() == 1) {
                    MyApplication.sceneManager.saveTimerEnable(0)
                    setTimer()
                } else {
                    val intent = Intent(context, SceneEditTimerActivity::class.java)
                    (context as SceneEditActivity).startActivityForResult(intent, SceneEditActivity.SET_TIMER)
                }
            }

            // The share state is read from sceneManager rather than from the icon, so the UI and
            // the saved value flip together. hasChanged marks the scene as edited.
            R.id.iv_share_enable -> {
                if (MyApplication.sceneManager.getShare()) {
                    tvShareDes.setTextColor(ContextCompat.getColor(context, R.color.color_575757))
                    ivShareEnable.setImageResource(R.drawable.device_list_switch_off)
                    MyApplication.sceneManager.saveShare(false)
                } else {
                    tvShareDes.setTextColor(ContextCompat.getColor(context, R.color.white))
                    ivShareEnable.setImageResource(R.drawable.device_list_switch_open)
                    MyApplication.sceneManager.saveShare(true)
                }
                (context as SceneEditActivity).hasChanged = true
            }

            R.id.rl_scene_icon -> {
                val intent = Intent(context, SceneIconActivity::class.java)
                (context as SceneEditActivity).startActivityForResult(intent, SceneEditActivity.SET_ICON)
            }

            // Any dialog left under the same tag is removed first, so only one security dialog is
            // shown.
            R.id.ll_security -> {
                (context as SceneEditActivity).removeFragmentByTag("InfraredSettingDialog")
                val bundle = Bundle()
                // mutableListOf returns a java.util.ArrayList, which implements Serializable, so
                // this cast succeeds.
                bundle.putSerializable("status", infraredStatusList as Serializable)
                val infraredSetDialog = InfraredSettingDialog()
                infraredSetDialog.arguments = bundle
                infraredSetDialog.setConfirmListener(
                    object : InfraredSettingDialog.OnConfirmListener {
                        // A null position leaves the text and saved status unchanged but still
                        // closes the dialog. Position 0 saves a null value, the "follow current"
                        // option.
                        override fun onConfirm(position: Int?) {
                            selectPosition = position
                            selectPosition?.let { position ->
                                tvSecurity.text = infraredStatusList[position].key
                                MyApplication.sceneManager.saveInfraredStatus(
                                    infraredDevice,
                                    infraredStatusList[position].value
                                )
                                (context as SceneEditActivity).hasChanged = true
                            }
                            infraredSetDialog.dismiss()
                        }
                    })
                infraredSetDialog.show(
                    (context as SceneEditActivity).supportFragmentManager,
                    "InfraredSettingDialog"
                )
            }
        }
    }
}
