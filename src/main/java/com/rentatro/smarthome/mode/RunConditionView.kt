/*
 * Shows and edits what triggers a mode inside ModeEditActivity: a manual trigger, a timer, or a
 * list of device conditions. All of this state lives in MyApplication.modeManager. setView reads
 * runType there and either adds a matching header row or fills the RecyclerView with modeInputs.
 * Taps write back through modeManager, redraw the affected part and set the host activity's
 * hasChanged flag. Editing controls are wired only when editMode is non-zero, and pickers are
 * started for result on the host activity with request codes 308 and 302.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.beans.mode.InputProperty
import com.rentatro.smarthome.beans.mode.ModeInput
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.customview.DividerItemDecorator
import com.rentatro.smarthome.util.TimeUtil

/**
 * The view must be created with a ModeEditActivity as its context, because several handlers cast
 * context to that class to start pickers, reach basicInfoView and set hasChanged.
 */
class RunConditionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Inflating with this as the root attaches the layout and returns the root, so mView is this
     * FrameLayout itself and is used only to find child views.
     */
    private var mView: View
    private var mRunConditionsList: RecyclerView
    private var mRunConditionAdapter: RunConditionAdapter
    private lateinit var mFootView: View
    private var mHeadView: View
    private var tvOperand: TextView

    private var mManualView: View? = null
    private var mTimerView: View? = null

    /**
     * The child-click handler reads rows by position from this list. setConditionView assigns it
     * and passes the same list to the adapter, so the handler and the displayed rows stay in step.
     */
    private var modeInputs: List<ModeInput>? = arrayListOf()

    init {
        mView = View.inflate(context, R.layout.mode_run_condition, this)

        mRunConditionsList = mView.findViewById(R.id.rl_run_conditions)
        mRunConditionsList.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecorator(
            ContextCompat.getDrawable(
                context,
                R.drawable.list_divider_bf_1
            )
        )
        mRunConditionsList.addItemDecoration(dividerItemDecoration)

        // The row layout is picked once, at construction, from editMode. Changing editMode
        // afterwards does not switch existing rows between the delete and no-delete layouts.
        mRunConditionAdapter = if (MyApplication.modeManager.editMode == 0){
            RunConditionAdapter(R.layout.item_mode_run_condition_no_delete)
        } else {
            RunConditionAdapter(R.layout.item_mode_run_condition)
        }
        //列表项子控件的点击事件在此处理
        mRunConditionAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // When editMode is 0 the view is read-only, so every child tap is ignored, even
                // though the no-delete rows may still contain the same clickable ids.
                if (MyApplication.modeManager.editMode != 0) {
                    val modeInput: ModeInput? = modeInputs?.get(position)
                    if (modeInput != null) {
                        when (view.id) {
                            R.id.bt_close, R.id.ll_close -> {
                                // Both the button and its surrounding layout count as the same
                                // action. saveStates decides which property and value "close" or
                                // "open" means for this device's type.
                                saveStates(modeInput, "close")
                            }
                            R.id.bt_open, R.id.ll_open -> {
                                saveStates(modeInput, "open")
                            }
                            R.id.tv_delete_device -> {
                                // After the delete, setConditionView reloads the list from
                                // modeManager. When the last condition is gone, that also resets
                                // runType to the empty string.
                                MyApplication.modeManager.deleteModeInput(modeInput)
                                setConditionView()
                                (context as ModeEditActivity).hasChanged = true
                            }
                            R.id.ll_input_device_room_state -> {
                                if (MyApplication.modeManager.editMode != 0 && modeInput.inputType == "roomState") {
                                    // The threshold picker returns its result on request code 308,
                                    // the same code used for adding a new condition.
                                    val intent = Intent(context, SelectThredholdActivity::class.java)
                                    intent.putExtra("type", 314)
                                    intent.putExtra("deviceId", modeInput.deviceId)
                                    // Only the first property is read. It must be a JsonObject
                                    // holding property, condition and an integer threshold;
                                    // otherwise the cast or the getter throws.
                                    val property = (modeInput.properties[0] as JsonObject).get("property").asString
                                    intent.putExtra("propName", property)
                                    val condition = (modeInput.properties[0] as JsonObject).get("condition").asString
                                    intent.putExtra("condition", condition)
                                    val threshold = (modeInput.properties[0] as JsonObject).get("threshold").asInt
                                    intent.putExtra("threshold", threshold)
                                    (context as ModeEditActivity).startActivityForResult(
                                        intent,
                                        308
                                    )
                                }
                            }
                        }
                    }
                }
            }

        })
        mRunConditionsList.adapter = mRunConditionAdapter


        mHeadView = View.inflate(context, R.layout.mode_run_condition_head, null)
        tvOperand = mHeadView.findViewById(R.id.tv_operand)
        // The operand header is added before any manual or timer row, so it comes first in the
        // header area.
        mRunConditionAdapter.addHeaderView(mHeadView)

        // The footer and the operand toggle exist only in edit mode, so mFootView stays
        // uninitialised when editMode is 0 and must not be read then.
        if (MyApplication.modeManager.editMode != 0) {
            tvOperand.setOnClickListener(this)
            mFootView = View.inflate(context, R.layout.mode_run_condition_foot, null)
            mRunConditionAdapter.addFooterView(mFootView)
            mFootView.findViewById<LinearLayout>(R.id.ll_add_condition)
                .setOnClickListener(this)
        }
    }

    /**
     * Converts an open or close tap into a state condition for the row's device, chosen by the
     * device type found in deviceMap. If the device is missing or its type matches no branch,
     * nothing is saved and the list is not redrawn.
     */
    private fun saveStates(modeInput: ModeInput, type: String) {
        val device = MyApplication.deviceManager.deviceMap[modeInput.deviceId]
        when (device?.type) {
            DeviceConfig.Device_Type.AIR_COND.value,
            DeviceConfig.Device_Type.FRESH_AIR.value,
            DeviceConfig.Device_Type.FLOOR_HEAT.value,
            DeviceConfig.Device_Type.DEHUMIDIFIER.value,
            DeviceConfig.Device_Type.AIR_HUMIDIFIER.value,
            DeviceConfig.Device_Type.BULB.value,
            DeviceConfig.Device_Type.MISCELLANEOUS.value -> {
                // For switchable devices, open stores switch = 1 and close stores switch = 0.
                when (type) {
                    "open" -> {
                        MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "switch",
                                "=", "1"
                            )
                        )
                    }
                    "close" -> {
                        MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "switch",
                                "=", "0"
                            )
                        )
                    }
                }

                mRunConditionAdapter.notifyDataSetChanged()
            }
            DeviceConfig.Device_Type.SPEAKER.value -> {
                // Both values come from the device's play translation table. If an entry is
                // missing, the saved value falls back to 1 for open and 0 for close; for example,
                // a missing ba_pause saves play = 0.
                val ba_play = device?.properties?.get("play")?.translate?.firstOrNull { element -> element.key == "ba_play" }?.value
                val ba_pause = device?.properties?.get("play")?.translate?.firstOrNull { element -> element.key == "ba_pause" }?.value

                when (type) {
                    "open" -> {
                        MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "play",
                                "=", "${ba_play ?: 1}"
                            )
                        )
                    }
                    "close" -> {
                        MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "play",
                                "=", "${ba_pause ?: 0}"
                            )
                        )
                    }
                }

                mRunConditionAdapter.notifyDataSetChanged()
            }
            DeviceConfig.Device_Type.ZIGBEE_SENSOR.value -> {
                when (type) {
                    "open" -> {
                        // Open prefers gasAlarm when the device reports it, and falls back to
                        // waterLeakAlarm otherwise. A sensor with neither property saves nothing,
                        // yet the list below is still refreshed.
                        if (device?.properties?.get("gasAlarm") != null) {
                            MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                                modeInput, InputProperty(
                                    "gasAlarm",
                                    "=", "1"
                                )
                            )
                        } else if (device?.properties?.get("waterLeakAlarm") != null) {
                            MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                                modeInput, InputProperty(
                                    "waterLeakAlarm",
                                    "=", "1"
                                )
                            )
                        }
                    }
                    "close" -> {
                        // Close is stored as batteryAlarm = 1, not as a zero value, and only for
                        // sensors that report batteryAlarm.
                        if (device?.properties?.get("batteryAlarm") != null) {
                            MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                                modeInput, InputProperty(
                                    "batteryAlarm",
                                    "=", "1"
                                )
                            )
                        }
                    }
                }

                mRunConditionAdapter.notifyDataSetChanged()
            }
            DeviceConfig.Device_Type.LOCK.value -> {
                when (type) {
                    "open" -> {
                        // Lock conditions store the translated value rather than a literal.
                        // Without an lck_open entry, open saves nothing.
                        val open = device?.properties?.get("open_lock")?.translate?.firstOrNull { element -> element.key == "lck_open" }?.value
                        if (open != null) MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "open_lock",
                                "=", "$open"
                            )
                        )
                    }
                    "close" -> {
                        // Close is stored as the intruder alarm value. Without an lck_alarm
                        // translation entry, nothing is saved.
                        val alarm = device?.properties?.get("intruder_alarm")?.translate?.firstOrNull { element -> element.key == "lck_alarm" }?.value
                        if (alarm != null) MyApplication.modeManager.saveModeInputOfDeviceStateProperty(
                            modeInput, InputProperty(
                                "intruder_alarm",
                                "=", "$alarm"
                            )
                        )
                    }
                }

                mRunConditionAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds the display for the current runType. Any other value, such as the empty string left
     * after the last condition is removed, adds nothing. The operand label is set only in
     * condition mode, and only when modeManager returns an operand.
     */
    fun setView() {
        val runType = MyApplication.modeManager.runType
        if (runType == "manual") {
            setManualView()
        } else if (runType == "timer") {
            setTimerView()
        } else if (runType == "condition") {
            setConditionView()
            MyApplication.modeManager.getInputOperand()?.let { setOperandView(it) }
        }
    }

    /**
     * Any operand other than "and" or "or" leaves the label's current text unchanged.
     */
    private fun setOperandView(operand: String) {
        if (operand == "and") {
            tvOperand.text = "全部满足"
        } else if (operand == "or") {
            tvOperand.text = "任意满足"
        }
    }

    /**
     * The null check ensures repeated calls add the manual row only once. The delete handler
     * removes the row and clears the field, so a later call inflates a fresh one.
     */
    fun setManualView() {
        if (mManualView == null) {
            mManualView = if (MyApplication.modeManager.editMode == 0) {
                View.inflate(context, R.layout.item_mode_run_condition_manual_no_delete,null)
            } else {
                View.inflate(context, R.layout.item_mode_run_condition_manual,null).apply {
                    findViewById<TextView>(R.id.tv_delete_manual)?.setOnClickListener(object : OnClickListener{
                        override fun onClick(v: View?) {
                            MyApplication.modeManager.deleteManual()
                            // The row is removed while the field still holds the instance that was
                            // added, and only then is the field cleared.
                            mRunConditionAdapter.removeHeaderView(mManualView!!)
                            mManualView = null
                            (this@RunConditionView.context as ModeEditActivity).hasChanged = true
                        }
                    })
                }
            }

            mRunConditionAdapter.addHeaderView(mManualView!!)
        }
    }

    fun setTimerView() {
        // Works like setManualView: the row is added once and cleared on delete. Only the
        // edit-mode layout gets delete and tap listeners.
        if (mTimerView == null) {
            if (MyApplication.modeManager.editMode == 0) {
                mTimerView = View.inflate(context, R.layout.item_mode_run_condition_timer_no_delete,null)
            } else {
                mTimerView = View.inflate(context, R.layout.item_mode_run_condition_timer,null).apply {
                    findViewById<TextView>(R.id.tv_delete_timer)?.setOnClickListener(object : OnClickListener{
                        override fun onClick(v: View?) {
                            MyApplication.modeManager.deleteTimer()
                            mRunConditionAdapter.removeHeaderView(mTimerView!!)
                            mTimerView = null
                            (this@RunConditionView.context as ModeEditActivity).hasChanged = true
                        }
                    })
                    // Tapping the timer row goes through onClick, which opens TimerActivity with
                    // request code 302.
                    findViewById<LinearLayout>(R.id.ll_timer)?.setOnClickListener(this@RunConditionView)
                }
            }
            mRunConditionAdapter.addHeaderView(mTimerView!!)
        }

        // This part runs on every call, not only on first inflation, so calling setTimerView again
        // refreshes the text from the current timerStart and timerRepeat.
        val tvTimer: TextView? = mTimerView?.findViewById(R.id.tv_timer)

        ///定时的重复方式
        val timerRepeatUI = MyApplication.modeManager.getTimerRepeatUIData(MyApplication.modeManager.timerRepeat)

        ///按重复方式截取时间的显示部分
        var time = MyApplication.modeManager.timerStart
        // If timerStart is null, time stays null and the label shows the repeat text followed by a
        // single space. Otherwise the start argument passed to TimeUtil is 5 for a one-off timer
        // and 11 for a repeating one, and the end argument is 16 in both cases.
        if (time != null) {
            time = if (MyApplication.modeManager.timerRepeat?.frequency == "once") {
                TimeUtil.getLocalDateTime(time, 5, 16)
            } else {
                TimeUtil.getLocalDateTime(time, 11, 16)
            }
        }

        val monthDay =
            "${MyApplication.modeManager.getTimerRepeatStr(timerRepeatUI)} ${time ?: ""}"
        tvTimer?.text = monthDay
    }


    /**
     * If there is at least one condition, runType is forced to condition, sharing is turned off,
     * and the host's basicInfoView redraws its share row. An empty or null list clears runType
     * instead. In both cases the adapter gets the list held in modeInputs.
     */
    fun setConditionView() {
        modeInputs = MyApplication.modeManager.modeInputs
        val size = modeInputs?.size ?: 0
        if (size > 0) {
            MyApplication.modeManager.saveRunType("condition")
            MyApplication.modeManager.saveShare(false)
            (context as ModeEditActivity).basicInfoView.setShareView()
        } else {
            MyApplication.modeManager.saveRunType("")
        }
        mRunConditionAdapter.setList(modeInputs)
    }

    /**
     * Conditions cannot be combined with a manual or timer trigger, so a toast refuses the request
     * while either is set. An empty or condition runType goes on to the picker.
     */
    fun startAddCondition() {
        if (MyApplication.modeManager.runType == "manual") {
            Toast.makeText(context, "条件为手动执行，不能再添加其他条件", Toast.LENGTH_SHORT).show()
            return
        } else if (MyApplication.modeManager.runType == "timer") {
            Toast.makeText(context, "条件为定时，不能再添加其他条件", Toast.LENGTH_SHORT).show()
            return
        }

        // The chosen condition comes back to the host activity on request code 308.
        val addRunCondition = Intent(context, SelectRunConditionActivity::class.java)
        (context as ModeEditActivity).startActivityForResult(
            addRunCondition,
            308
        )
    }


    /**
     * Handles the footer's add button, the timer row and the operand label. All three listeners
     * are attached only when editMode is non-zero.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_add_condition -> {
                startAddCondition()
            }
            R.id.ll_timer -> {
                val intent = Intent(context, TimerActivity::class.java)
                (context as ModeEditActivity).startActivityForResult(
                    intent,
                    302
                )
            }
            R.id.tv_operand -> {
                // saveInputOperand returns the operand now stored, and the label is updated to
                // show it.
                val operand = MyApplication.modeManager.saveInputOperand()
                setOperandView(operand)
                (context as ModeEditActivity).hasChanged = true
            }
        }
    }
}
