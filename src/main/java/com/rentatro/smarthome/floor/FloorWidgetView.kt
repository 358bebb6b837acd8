/*
 * Draws a floor-plan image and lays a clickable box over each room, filled with a summary of that
 * room's devices. setView loads the plan with Glide, computes one scale factor that fits the image
 * in the container, and then builds either the edit overlay or the normal overlay. In normal mode,
 * setWidgets sorts each room's devices into icon, label and property maps. setWidgetContent then
 * starts a chain of posted steps, each measuring the view placed before it to decide whether the
 * next list still fits. Every view it creates is cached in widgetIdMap under a floor/room key, so
 * later calls update views instead of adding duplicates.
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.ezviz.stream.EZStreamClientManager
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.LoadingDialog
import com.rentatro.smarthome.beans.floorlist.Floor
import com.rentatro.smarthome.beans.floorlist.Room
import com.rentatro.smarthome.beans.home.MyRoom
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig.Device_Type
import com.rentatro.smarthome.safe.CameraActivity
import com.rentatro.smarthome.safe.dialog.SelectCameraDialog
import com.videogo.exception.BaseException

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import q.rorbin.badgeview.DisplayUtil

/**
 * The hosting Context must be a FloorListActivity for the camera flow, because addCamera and
 * removeFragmentByTag cast to it to reach its fragment manager.
 */
class FloorWidgetView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Holds every view this widget creates, keyed by floorIndex, room id and a suffix, for example
     * "2_r1", "2_r1_label" or "2_r1_icon_list". Each builder looks here first and creates and adds
     * a view only when the key is missing. Nothing is ever removed, so a view made on one call
     * stays attached for later calls.
     */
    private val widgetIdMap = mutableMapOf<String, View>()

    private lateinit var mView: View
    private lateinit var mConsRootView: ConstraintLayout
    private lateinit var ivFloor: ImageView
    /**
     * Set at the start of setView. Every widget key and the floorId extra read floorIndex from it,
     * so it has to be assigned before any room views are built.
     */
    var mFloor: Floor? = null

    /**
     * Stays 0 until the floor image has loaded. Every room size and margin is multiplied by it, so
     * building rooms before the image arrives gives zero-sized boxes.
     */
    private var mScaleRatio = 0f
    private var mImgWidth = 0
    private var mImgHeight = 0
    /**
     * Created on the first camera tap. addCamera shows it before the device lookup and dismisses
     * it on each of its result paths.
     */
    private val mLoading by lazy {
        LoadingDialog(context)
    }

    companion object {
        private var mWidth = 0
        private var mHeight = 0
    }

    init {
        initView()
    }

    private fun initView() {
        // Inflating with this as the root attaches the layout directly to this ConstraintLayout.
        // cons_root and iv_floor_pan are then looked up inside it.
        mView = View.inflate(context, R.layout.floor_widget, this)
        mConsRootView = mView.findViewById(R.id.cons_root)
        ivFloor = mView.findViewById(R.id.iv_floor_pan)

        // mWidth and mHeight live in the companion object, so every instance shares them and the
        // most recently laid-out view sets them. They stay 0 until this post runs after the first
        // layout pass. setView reads the container size itself when the image arrives.
        mConsRootView.post {
            mWidth = mConsRootView.width
            mHeight = mConsRootView.height
        }
    }

    /**
     * The type "edit_room" switches to the room-selection overlay; any other value, null included,
     * builds the device overlay. Rooms are placed only after the bitmap arrives and the container
     * has a size, so calling setWidgets before that runs with a scale of 0.
     */
    fun setView(floor: Floor, type: String? = null) {
        mFloor = floor
        // The image URL comes from the floor's floorplan field. centerInside stops Glide from
        // enlarging the bitmap beyond its own size before it is measured here.
        Glide.with(this.context).asBitmap()
            .load(MyApplication.homeManager.getImageUrl(floor.floorplan)).centerInside()
            .into(object : CustomViewTarget<ImageView, Bitmap>(ivFloor) {
                override fun onLoadFailed(errorDrawable: Drawable?) {

                }

                override fun onResourceReady(
                    resource: Bitmap, transition: Transition<in Bitmap>?
                ) {
                    // Keeps the bitmap's pixel size so the fit ratio and the room regions, which
                    // are in image pixels, can be scaled together.
                    mImgWidth = resource.width
                    mImgHeight = resource.height
                    // Posting waits until the container has been laid out, so its width and height
                    // are real values rather than 0.
                    mConsRootView.post {
                    // Uses the smaller of the two ratios so the whole image fits. Example: a
                    // 1000x500 image in an 800x800 container gives 0.8 and 1.6, so 0.8 is chosen
                    // and the image view becomes 800x400.
                    mScaleRatio = min(
                        mConsRootView.width / ((mImgWidth * 1.0f)), mConsRootView.height / ((mImgHeight * 1.0f))
                    )

                    // The image view is resized to exactly the scaled bitmap. Room boxes are
                    // constrained to its top-left corner, so their scaled margins land on the
                    // matching spots in the picture.
                    val layoutParams = ivFloor.layoutParams
                    layoutParams.width = (mImgWidth * mScaleRatio).toInt()
                    layoutParams.height = (mImgHeight * mScaleRatio).toInt();
                    ivFloor.layoutParams = layoutParams
                    ivFloor.scaleType = ImageView.ScaleType.FIT_CENTER
                    ivFloor.setImageBitmap(resource)

                    // Edit mode passes every room. Display mode keeps only rooms that have devices
                    // and are not marked as device rooms; setWidgets checks the same condition
                    // again.
                    if (type == "edit_room") {
                        setWidgetsForEdit(floor.rooms)
                    } else {
                        setWidgets(floor.rooms.filter { it.devices.size > 0 && it.isDeviceRoom != true }
                            .toMutableList())
                    }
                    }
                }

                override fun onResourceCleared(placeholder: Drawable?) {

                }
            })
    }

    /**
     * For each room, gets or creates its box, sorts the room's devices into three maps, adds
     * camera icons, and then decides whether setWidgetContent should draw the content. The list
     * index is reused for view ids and passed as the "position" extra when the room is opened.
     */
    fun setWidgets(widgetList: List<Room>) {
        widgetList.forEachIndexed { index, room ->
            val groupId = room._id
            // Converts the room region from image pixels to screen pixels. Example: a region 200
            // wide and 100 high at scale 0.8 becomes 160x80.
            val groupWidth = (room.region.width * mScaleRatio).toInt()
            val groupHeight = (room.region.height * mScaleRatio).toInt()
            if (room.isDeviceRoom != true && room.devices.size > 0) {
                // Keys do not include the list index. A room keeps its box across calls even if
                // its position in the list changes, but the click listener still sends the index
                // captured when the box was first made.
                val groupKey = "${mFloor?.floorIndex}_$groupId"
                val rlayout = if (widgetIdMap[groupKey] == null) {
                    val rlayout = RelativeLayout(this.context)
                    // The label and icon list below derive their ids as index+1 and index+2.
                    // getLabelPropertyView depends on these ids for its RelativeLayout rules.
                    rlayout.id = index * 10
                    rlayout.setBackgroundResource(R.drawable.widget_select)
                    rlayout.isEnabled = false
                    // Opens the room list for this position and floor. addCamera later replaces
                    // this listener, so a room that has a camera opens the camera flow instead.
                    rlayout.setOnClickListener {
                        val intent =
                            Intent(this.context, RoomListActivity::class.java)
                        intent.putExtra("type", "room")
                        intent.putExtra("position", index)
                        intent.putExtra("floorId", mFloor?.floorIndex)
                        this.context.startActivity(intent)
                    }
                    val params = LayoutParams(groupWidth, groupHeight);
                    // The margins place the box at its scaled position from the image's top-left
                    // corner. Example: left 100, top 50 at scale 0.8 gives margins of 80 and 40.
                    val l = (room.region.left * mScaleRatio).toInt()
                    val t = (room.region.top * mScaleRatio).toInt()
                    params.leftMargin = l
                    params.topMargin = t
                    params.startToStart = R.id.iv_floor_pan
                    params.topToTop = R.id.iv_floor_pan
                    rlayout.layoutParams = params
                    mConsRootView.addView(rlayout)
                    // Registering the box lets later calls reuse it. This also keeps addCamera
                    // from adding a second icon for the same device.
                    widgetIdMap[groupKey] = rlayout
                    rlayout
                } else {
                    // Reuse path. The box keeps its original size, position and listener; only its
                    // content and enabled state are refreshed below.
                    widgetIdMap[groupKey] as RelativeLayout
                }

                // LinkedHashMap keeps the order in which devices were first inserted, and getList
                // relies on that order. A key that is overwritten keeps its original slot.
                val deviceIconMap = LinkedHashMap<String, Device>()
                val deviceLabelMap = LinkedHashMap<String, Device>()
                val devicePropertyMap = LinkedHashMap<String, Device>()
                // isAdded records that a non-airsense sensor was placed among the icons. hasCamera
                // records that at least one camera was seen, so the box can stay clickable even
                // when nothing else is drawn.
                var isAdded = false
                var hasCamera = false

                // Device ids with no entry in deviceManager.deviceMap are skipped without any
                // effect.
                room.devices.forEach {
                    val deviceInfo = MyApplication.deviceManager.deviceMap[it]
                    if (deviceInfo != null) {
                        val deviceType = deviceInfo.type
                        // A missing switch property, or one with a null value, counts as off
                        // ("0").
                        var deviceSwitch: String = "0"
                        val property = deviceInfo.properties?.get("switch")
                        if (property != null) {
                            deviceSwitch = property.value ?: "0"
                        }
                        // Keeps one label per type. A later device replaces the stored one only
                        // when it is switched on, so with air conditioners A off, B on and C on, C
                        // is the one shown.
                        if (deviceType == Device_Type.AIR_COND.value) {
                            if (deviceLabelMap[deviceType] == null) {
                                deviceLabelMap[deviceType] = deviceInfo
                            } else {
                                //优先把开着的空调作为label显示
                                if (deviceSwitch == "1") {
                                    deviceLabelMap[deviceType] = deviceInfo
                                }
                            }
                            // The first climate device found, whether an air conditioner or floor
                            // heating, is stored under "roomtemp". That key is the single entry
                            // the property list can show.
                            if (devicePropertyMap["roomtemp"] == null) {
                                devicePropertyMap["roomtemp"] = deviceInfo
                            }
                        } else if (deviceType == Device_Type.FLOOR_HEAT.value) {
                            if (deviceLabelMap[deviceType] == null) {
                                deviceLabelMap[deviceType] = deviceInfo
                            } else {
                                //优先把开着的地暖作为label显示
                                if (deviceSwitch == "1") {
                                    deviceLabelMap[deviceType] = deviceInfo
                                }
                            }
                            if (devicePropertyMap["roomtemp"] == null) {
                                devicePropertyMap["roomtemp"] = deviceInfo
                            }
                        } else if (deviceType == Device_Type.BULB.value || deviceType == Device_Type.FRESH_AIR.value
                            || deviceType == Device_Type.CURTAIN.value || deviceType == Device_Type.DEHUMIDIFIER.value
                            || deviceType == Device_Type.AIR_HUMIDIFIER.value || deviceType == Device_Type.SPEAKER.value
                        ) {
                            // Only one icon is shown per device type. A later device of the same
                            // type replaces the stored one only when its switch is "1".
                            if (deviceIconMap[deviceType] == null) {
                                deviceIconMap[deviceType] = deviceInfo
                            } else {
                                //优先把开着的设备的图标显示出来
                                if (deviceSwitch == "1") {
                                    deviceIconMap[deviceType] = deviceInfo
                                }
                            }
                        } else if (deviceType == Device_Type.ZIGBEE_SENSOR.value) {
                            // Sensors with the airsense ability get their own key, so they can
                            // appear next to an ordinary sensor icon. For these, the first one
                            // found is kept.
                            val abilities = deviceInfo.abilities
                            if (abilities != null && abilities.contains("airsense")) {
                                if (deviceIconMap[deviceType + "airsense"] == null) {
                                    deviceIconMap[deviceType + "airsense"] = deviceInfo
                                }
                            } else {
                                // Asks alarmManager whether this sensor has an unhandled alarm. A
                                // later sensor with an alarm replaces the stored one.
                                val hasAlarm = MyApplication.alarmManager.checkDeviceUnhandledAlarm(deviceInfo._id)
                                if (deviceIconMap[deviceType] == null) {
                                    deviceIconMap[deviceType] = deviceInfo
                                } else {
                                    //优先把有提示的图标显示出来
                                    if (hasAlarm) {
                                        deviceIconMap[deviceType] = deviceInfo
                                    }
                                }
                                // This flag is set for every non-airsense sensor. It sends the
                                // decision below into the sensor-only check.
                                isAdded = true
                            }
                        } else if (deviceType == Device_Type.CAMERA.value) {
                            // Each camera gets its own key that includes its device id. Cameras
                            // add an icon to the box but are left out of all three maps.
                            hasCamera = true
                            val key = "${mFloor?.floorIndex}_${groupId}_${deviceInfo._id}"
                            if (widgetIdMap[key] == null) {
                                addCamera(
                                    deviceInfo, rlayout, key
                                )
                            }
                        }
                    }
                }
                // When all three maps are empty, no label or lists are drawn. The enabled state
                // then stays false from creation, or true if addCamera ran.
                if (deviceIconMap.size > 0 || deviceLabelMap.size > 0 || devicePropertyMap.size > 0) {
                    rlayout.isEnabled = true
                    // Example: a room with one ordinary sensor and no alarm has one icon and no
                    // labels or properties. The box then gets no content and is enabled only when
                    // hasCamera is true.
                    if (isAdded) {
                        // With isAdded set, one of the icons is a non-airsense sensor. If that
                        // sensor is the only thing to show, the room is drawn only when the
                        // sensor's hasAlarm flag is true. Otherwise the room stays blank and is
                        // clickable only when it has a camera.
                        if (deviceIconMap.size <= 1 && deviceLabelMap.size <= 0 && devicePropertyMap.size <= 0) {
                            if (deviceIconMap[Device_Type.ZIGBEE_SENSOR.value]?.hasAlarm == true) {
                                setWidgetContent(
                                    rlayout,
                                    room,
                                    index,
                                    groupId,
                                    groupWidth,
                                    groupHeight,
                                    deviceIconMap,
                                    deviceLabelMap,
                                    devicePropertyMap, null
                                )
                            } else {
                                rlayout.isEnabled = hasCamera
                            }
                        } else {
                            setWidgetContent(
                                rlayout,
                                room,
                                index,
                                groupId,
                                groupWidth,
                                groupHeight,
                                deviceIconMap,
                                deviceLabelMap,
                                devicePropertyMap, null
                            )
                        }
                    } else {
                        // Rooms without a plain sensor always draw their content once any map has
                        // an entry.
                        setWidgetContent(
                            rlayout,
                            room,
                            index,
                            groupId,
                            groupWidth,
                            groupHeight,
                            deviceIconMap,
                            deviceLabelMap,
                            devicePropertyMap, null
                        )
                    }
                }
            }
        }
    }

    /**
     * Gets or creates the room-name label at the bottom left and sets its text. It then starts the
     * fitting chain, which continues only after the label has been laid out.
     */
    private fun setWidgetContent(
        rlayout: RelativeLayout,
        widget: Room,
        index: Int,
        groupId: String,
        groupWidth: Int,
        groupHeight: Int,
        deviceIconMap: LinkedHashMap<String, Device>,
        deviceLabelMap: LinkedHashMap<String, Device>,
        devicePropertyMap: LinkedHashMap<String, Device>,
        auto: Int? = null
    ) {
        val text = widget.name
        // The label key is scoped by floor and room id, so each room's box gets exactly one name
        // label.
        val labelKey = "${mFloor?.floorIndex}_${groupId}_label"
        val label = if (widgetIdMap[labelKey] == null) {
            val params = RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            // The label is pinned to the bottom of the box with 10px margins. The 10 subtracted in
            // prepareAddDeviceIconList accounts for this bottom margin.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.leftMargin = 10
            params.bottomMargin = 10

            val label = TextView(this.context)
            // getLabelPropertyView uses this id to place the label/property group above the name.
            label.id = index + 1
            label.setTextColor(Color.parseColor("#444444"))

            label.isSingleLine = true
            label.ellipsize = TextUtils.TruncateAt.END

            // Uniform auto-size picks from the preset sizes in the resource array, so long room
            // names shrink to fit before they are cut off with an ellipsis.
            val autoSizeTextSizesArr: IntArray =
                this.context.resources.getIntArray(R.array.auto_size_text_sizes_code)
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(
                label, autoSizeTextSizesArr, TypedValue.COMPLEX_UNIT_SP
            )

            label.layoutParams = params
            rlayout.addView(label)
            widgetIdMap[labelKey] = label
            label
        } else {
            widgetIdMap[labelKey] as TextView
        }
        // The post runs after the text below is set and the label is laid out, so
        // prepareAddDeviceIconList reads the label's real height.
        label.post {
            prepareAddDeviceIconList(
                rlayout,
                widget,
                index,
                label,
                groupId,
                groupWidth,
                groupHeight,
                deviceIconMap,
                deviceLabelMap,
                devicePropertyMap, auto
            )
        }
        label.text = text
    }

    /**
     * Decides how much of the room box the lists may use. Icons are tried first; if they do not
     * fit or there are none, the label/property group is placed directly above the name.
     * setWidgetContent passes null for auto on every call in setWidgets.
     */
    fun prepareAddDeviceIconList(
        rlayout: RelativeLayout,
        widget: Room,
        index: Int,
        label: TextView,
        groupId: String,
        groupWidth: Int,
        groupHeight: Int,
        deviceIconMap: LinkedHashMap<String, Device>,
        deviceLabelMap: LinkedHashMap<String, Device>,
        devicePropertyMap: LinkedHashMap<String, Device>,
        auto: Int? = null
    ) {
        val labelHeight = label.height
        // This is the space above the name label. Example: a box 250 high with a 50px label leaves
        // 250-50-10 = 190.
        val restHeight = groupHeight - labelHeight - 10
        val deviceIconMinSize = DisplayUtil.dp2px(this.context, 24.0f)
        // Both the box width and the remaining height must exceed one icon size. Example: at 72px
        // per 24dp, a 300x190 area qualifies.
        if (groupWidth > deviceIconMinSize && restHeight > deviceIconMinSize) {
            // A non-null auto lets the icon list be built even when there are no device icons.
            if (deviceIconMap.size > 0 || auto != null) {
                // Passes the height left after one row of icons, for example 190-72 = 118. The
                // icon count is capped at groupWidth / icon size, for example 300/72 = 4.
                addDeviceIconList(
                    rlayout,
                    index,
                    label,
                    groupId,
                    groupWidth,
                    restHeight - deviceIconMinSize,
                    getList(deviceIconMap, groupWidth / deviceIconMinSize),
                    deviceLabelMap,
                    devicePropertyMap,
                    auto
                )
                // Once the icon list is started, labels and properties are handled by its posted
                // step, so the direct path below is skipped.
                return
            }
        }
        // 45dp by 22dp is the smallest space a label or property row is given. The same thresholds
        // are used in prepareAddLabelList and prepareAddPropertyList.
        val labelMinWidth = DisplayUtil.dp2px(this.context, 45.0f)
        val labelMinHeight = DisplayUtil.dp2px(this.context, 22.0f)
        if (groupWidth > labelMinWidth && restHeight > labelMinHeight) {
            if (deviceLabelMap.size > 0 || devicePropertyMap.size > 0) {
                // The group key is the same whether or not an icon list exists. Whichever path
                // creates the group first sets its BELOW/ABOVE rules; later calls reuse it
                // unchanged.
                val gLayout =
                    getLabelPropertyView(
                        "${mFloor?.floorIndex}_${groupId}_label_pro_group",
                        rlayout,
                        label,
                        null
                    )
                // Labels take priority. When labels exist, properties are considered only after
                // the label list has been laid out.
                if (deviceLabelMap.size > 0) {
                    addLabelList(
                        gLayout,
                        index,
                        groupId,
                        groupWidth,
                        restHeight - labelMinHeight,
                        getLabelListUIData(deviceLabelMap, groupWidth / labelMinWidth),
                        devicePropertyMap
                    )
                } else if (devicePropertyMap.size > 0) {
                    // With no labels, properties go directly into the group, up to groupWidth /
                    // labelMinWidth entries.
                    addPropertyList(
                        gLayout,
                        index,
                        groupId,
                        groupWidth,
                        getList(devicePropertyMap, groupWidth / labelMinWidth)
                    )
                }
            }
        }
    }

    /**
     * Gets or creates the room's centered icon list, loads it with the selected devices, and posts
     * the label step so it runs after the icon list has a size and position.
     */
    private fun addDeviceIconList(
        rlayout: RelativeLayout,
        index: Int,
        label: TextView,
        groupId: String,
        groupWidth: Int,
        groupRestHeight: Int,
        deviceIconList: List<Device>,
        deviceLabelMap: LinkedHashMap<String, Device>,
        devicePropertyMap: LinkedHashMap<String, Device>,
        auto: Int? = null
    ) {
        // There is one icon list per room. Later calls only replace its data.
        val icListViewGroupKey = "${mFloor?.floorIndex}_${groupId}_icon_list"
        val deviceIconViewGroup = if (widgetIdMap[icListViewGroupKey] == null) {
            // OVER_SCROLL_NEVER removes the overscroll glow inside the small room box. The chips
            // layout manager wraps icons onto rows.
            val deviceIconViewGroup = MyRecyclerView(this.context)
            deviceIconViewGroup.overScrollMode = View.OVER_SCROLL_NEVER

            deviceIconViewGroup.id = index + 2

            val layoutParams = RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            // Only horizontal centering is set, so the list sits at the top of the box; the label
            // group is placed below it by id.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)

            val deviceIconAdapter: DeviceIconAdapter = DeviceIconAdapter(this.context)
            deviceIconViewGroup.layoutManager =
                ChipsLayoutManager.newBuilder(this.context).build()
            deviceIconViewGroup.adapter = deviceIconAdapter;
            deviceIconViewGroup.layoutParams = layoutParams

            rlayout.addView(deviceIconViewGroup)
            widgetIdMap[icListViewGroupKey] = deviceIconViewGroup
            deviceIconViewGroup
        } else {
            widgetIdMap[icListViewGroupKey] as MyRecyclerView
        }
        // The post is queued before setData, and it runs after the adapter change has been laid
        // out.
        deviceIconViewGroup.post {
            prepareAddLabelList(
                rlayout,
                index,
                label,
                deviceIconViewGroup,
                groupId,
                groupWidth,
                groupRestHeight,
                deviceLabelMap,
                devicePropertyMap
            )
        }
        (deviceIconViewGroup.adapter as DeviceIconAdapter).setData(deviceIconList, auto)
    }

    /**
     * The same label/property placement as the direct path in prepareAddDeviceIconList. It uses
     * the height left after the icon row, and it places the group below the icon list.
     */
    private fun prepareAddLabelList(
        rlayout: RelativeLayout,
        index: Int,
        label: TextView,
        deviceIconViewGroup: RecyclerView,
        groupId: String,
        groupWidth: Int,
        groupRestHeight: Int,
        deviceLabelMap: LinkedHashMap<String, Device>,
        devicePropertyMap: LinkedHashMap<String, Device>
    ) {
        val labelMinWidth = DisplayUtil.dp2px(this.context, 45.0f)
        val labelMinHeight = DisplayUtil.dp2px(this.context, 22.0f)
        // Example: 300 wide with 118 left and thresholds of 135x66 passes. Up to 300/135 = 2
        // labels are shown, and 118-66 = 52 is passed on.
        if (groupWidth > labelMinWidth && groupRestHeight > labelMinHeight) {
            if (deviceLabelMap.size > 0 || devicePropertyMap.size > 0) {
                val gLayout =
                    getLabelPropertyView(
                        "${mFloor?.floorIndex}_${groupId}_label_pro_group",
                        rlayout,
                        label,
                        deviceIconViewGroup
                    )
                if (deviceLabelMap.size > 0) {
                    addLabelList(
                        gLayout,
                        index,
                        groupId,
                        groupWidth,
                        groupRestHeight - labelMinHeight,
                        getLabelListUIData(deviceLabelMap, groupWidth / labelMinWidth),
                        devicePropertyMap
                    )
                } else if (devicePropertyMap.size > 0) {
                    addPropertyList(
                        gLayout,
                        index,
                        groupId,
                        groupWidth,
                        getList(devicePropertyMap, groupWidth / labelMinWidth)
                    )
                }
            }
        }
    }

    /**
     * Returns the room's vertical, centered container for label and property lists. On first
     * creation it is placed between the icon list, when one is given, and the name label.
     */
    private fun getLabelPropertyView(
        gLayoutKey: String,
        rlayout: RelativeLayout,
        label: TextView,
        iconListView: RecyclerView?
    ): LinearLayout {
        val gLayout = if (widgetIdMap[gLayoutKey] == null) {
            val gLayout = LinearLayout(this.context)
            val layoutParams = RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            // Without an icon list, the group fills from the top of the box down to the name
            // label.
            if (iconListView != null) {
                layoutParams.addRule(RelativeLayout.BELOW, iconListView.id)
            }
            // The group ends above the name label's id, so it never covers the room name.
            layoutParams.addRule(RelativeLayout.ABOVE, label.id)
            gLayout.orientation = LinearLayout.VERTICAL
            gLayout.gravity = Gravity.CENTER
            gLayout.layoutParams = layoutParams
            rlayout.addView(gLayout)
            widgetIdMap[gLayoutKey] = gLayout
            gLayout
        } else {
            widgetIdMap[gLayoutKey] as LinearLayout
        }
        return gLayout
    }

    /**
     * Gets or creates the label list inside the group and replaces its data. It then posts the
     * property step so that step runs after the label list is laid out.
     */
    private fun addLabelList(
        llayout: LinearLayout,
        index: Int,
        groupId: String,
        groupWidth: Int,
        groupRestHeight: Int,
        deviceLabelList: List<Device>,
        devicePropertyMap: LinkedHashMap<String, Device>
    ) {
        // There is one label list per room. Repeat calls only change its data.
        val labelListViewGroupKey = "${mFloor?.floorIndex}_${groupId}_label_list"
        val deviceLabelViewGroup = if (widgetIdMap[labelListViewGroupKey] == null) {
            val deviceLabelViewGroup = MyRecyclerView(this.context)
            deviceLabelViewGroup.overScrollMode = View.OVER_SCROLL_NEVER

            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )

            val deviceLabelAdapter: DeviceLabelAdapter = DeviceLabelAdapter(this.context)
            deviceLabelViewGroup.layoutManager =
                ChipsLayoutManager.newBuilder(this.context).build()
            deviceLabelViewGroup.adapter = deviceLabelAdapter
            deviceLabelViewGroup.layoutParams = layoutParams

            llayout.addView(deviceLabelViewGroup)
            widgetIdMap[labelListViewGroupKey] = deviceLabelViewGroup
            deviceLabelViewGroup
        } else {
            widgetIdMap[labelListViewGroupKey] as MyRecyclerView
        }
        // The post is queued before setData, so the property check runs only after the new labels
        // have been laid out.
        deviceLabelViewGroup.post {
            prepareAddPropertyList(
                llayout,
                index,
                groupId,
                groupWidth,
                groupRestHeight,
                devicePropertyMap
            )
        }
        (deviceLabelViewGroup.adapter as DeviceLabelAdapter).setData(deviceLabelList)
    }

    /**
     * Adds properties below the labels only if the height passed down still exceeds one row.
     * Example: the 52 left over from the label step is below 66, so no property row is added.
     */
    private fun prepareAddPropertyList(
        llayout: LinearLayout,
        index: Int,
        groupId: String,
        groupWidth: Int,
        groupRestHeight: Int,
        devicePropertyMap: LinkedHashMap<String, Device>
    ) {
        val labelMinWidth = DisplayUtil.dp2px(this.context, 45.0f)
        val labelMinHeight = DisplayUtil.dp2px(this.context, 22.0f)
        // groupRestHeight is the number computed earlier; the label list's measured height is not
        // read here.
        if (groupWidth > labelMinWidth && groupRestHeight > labelMinHeight) {
            if (devicePropertyMap.size > 0) {
                addPropertyList(
                    llayout,
                    index,
                    groupId,
                    groupWidth,
                    getList(devicePropertyMap, groupWidth / labelMinWidth)
                )
            }
        }
    }

    /**
     * Gets or creates the room's property list as the last child of the group and replaces its
     * data. Nothing is chained after this step.
     */
    private fun addPropertyList(llayout: LinearLayout,
                                index: Int,
                                groupId: String,
                                groupWidth: Int,
                                devicePropertyList: List<Device>
    ) {
        // The key is the same for both callers, so the direct path and the label path share one
        // property list per room.
        val propertyListViewGroupKey = "${mFloor?.floorIndex}_${groupId}_property_list"
        val devicePropertyViewGroup = if (widgetIdMap[propertyListViewGroupKey] == null) {
            val devicePropertyViewGroup = MyRecyclerView(this.context)
            devicePropertyViewGroup.overScrollMode = View.OVER_SCROLL_NEVER

            val layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )

            val devicePropertyAdapter: DevicePropertyAdapter = DevicePropertyAdapter(this.context)
            devicePropertyViewGroup.layoutManager =
                ChipsLayoutManager.newBuilder(this.context).build()
            devicePropertyViewGroup.adapter = devicePropertyAdapter
            devicePropertyViewGroup.layoutParams = layoutParams

            llayout.addView(devicePropertyViewGroup)
            widgetIdMap[propertyListViewGroupKey] = devicePropertyViewGroup
            devicePropertyViewGroup
        } else {
            widgetIdMap[propertyListViewGroupKey] as MyRecyclerView
        }
        (devicePropertyViewGroup.adapter as DevicePropertyAdapter).setData(devicePropertyList)
    }

    /**
     * Returns up to num devices from the map in insertion order. Every caller checks that the
     * width exceeds the per-item size first, so num is at least 1.
     */
    private fun getList(icMap: LinkedHashMap<String, Device>, num: Int): List<Device> {
        val returnList: MutableList<Device> = mutableListOf<Device>()
        val icArray = icMap.toList()
        for (pair in icArray) {
            val deviceInfo = pair.second
            returnList.add(deviceInfo)
            // The size is checked after each add, so the loop stops exactly when num entries have
            // been collected.
            if (returnList.size == num) {
                break
            }
        }
        return returnList
    }

    //空调的优先级最高
    //暖气次之
    private fun getLabelListUIData(devicePropertyMap: LinkedHashMap<String, Device>, num: Int) : List<Device> {
        // The map passed in is the label map, keyed by device type. Example: with both types
        // present and num 1, only the air conditioner is returned.
        val returnList: MutableList<Device> = mutableListOf<Device>()
        val deviceInfo = devicePropertyMap[Device_Type.AIR_COND.value]
        if (deviceInfo != null) {
            returnList.add(deviceInfo)
        }
        // Once num is reached, floor heating is left out even if it is present.
        if (returnList.size == num) {
            return returnList
        }
        val deviceInfo1 = devicePropertyMap[Device_Type.FLOOR_HEAT.value]
        if (deviceInfo1 != null) {
            returnList.add(deviceInfo1)
        }
        return returnList
    }

    /**
     * Makes the room box open this camera when clicked, replacing the room-list listener, and adds
     * a centered camera icon. The icon is registered under the per-device key, so setWidgets adds
     * it only once.
     */
    private fun addCamera(
        device: Device, rlayout: RelativeLayout, key: String
    ) {
        rlayout.isEnabled = true
        // With several cameras in one room, each call replaces this listener. Only the last camera
        // processed handles clicks, while every camera still adds its own icon.
        rlayout.setOnClickListener {
            mLoading.show()
            // The device lookup runs on the IO dispatcher. All dialog, toast and activity work
            // returns to Main through withContext.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // The camera is looked up by the address in the device's deviceParams.
                    val deviceInfo =
                        MyApplication.mEZOpenSDK.getDeviceInfo(device.deviceParams.address)
                    Log.e("camera device info", "$deviceInfo")
                    if (deviceInfo != null) {
                        withContext(Dispatchers.Main) {
                            mLoading.dismiss()
                            // When the camera count is 0 or the list is empty, only the loading
                            // dialog is dismissed and nothing opens.
                            if (deviceInfo.cameraNum > 0 && deviceInfo.cameraInfoList != null && deviceInfo.cameraInfoList.size > 0) {
                                // Exactly one camera, with a matching one-item list, opens it
                                // directly. Any other positive count shows the selection dialog.
                                if (deviceInfo.cameraNum == 1 && deviceInfo.cameraInfoList != null && deviceInfo.cameraInfoList.size == 1) {
                                    val cameraInfo = deviceInfo.cameraInfoList.get(0)
                                    cameraInfo?.let {
                                        // Stream tokens are cleared before a new CameraActivity
                                        // starts. The camera and device info are passed under the
                                        // videogo extra keys.
                                        EZStreamClientManager.create(MyApplication.application)
                                            .clearTokens()
                                        val cameraIntent = Intent(
                                            this@FloorWidgetView.context,
                                            CameraActivity::class.java
                                        )
                                        cameraIntent.putExtra("com.videogo.EXTRA_CAMERA_INFO", it)
                                        cameraIntent.putExtra(
                                            "com.videogo.EXTRA_DEVICE_INFO", deviceInfo
                                        )
                                        this@FloorWidgetView.context.startActivity(cameraIntent)
                                    }
                                } else {
                                    // The context must be a FloorListActivity here, because the
                                    // dialog needs its supportFragmentManager.
                                    val activity = this@FloorWidgetView.context as FloorListActivity
                                    // Any dialog already tagged "Dialog" is removed first, so
                                    // repeated taps do not stack two selection dialogs.
                                    removeFragmentByTag("Dialog")
                                    val fragmentBundle = Bundle()
                                    fragmentBundle.putParcelable("deviceInfo", deviceInfo)

                                    val dialog = SelectCameraDialog()
                                    dialog.arguments = fragmentBundle
                                    dialog.show(activity.supportFragmentManager, "Dialog")
                                }
                            }
                        }
                    } else {
                        // A null result from the lookup closes the loader and shows a short toast.
                        withContext(Dispatchers.Main) {
                            mLoading.dismiss()
                            Toast.makeText(this@FloorWidgetView.context, "get device info null", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (exception: BaseException) {
                    // Only BaseException is caught here. The loader is dismissed on Main, and the
                    // error is also logged.
                    withContext(Dispatchers.Main) {
                        mLoading.dismiss()
                        Toast.makeText(this@FloorWidgetView.context, "get device info fail", Toast.LENGTH_SHORT).show()
                    }
                    Log.e("get camera device fail", "$exception")
                }
            }
        }
        // The camera icon is centered in the room box.
        val params = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        val deviceCameraIcon = ImageView(this.context)
        deviceCameraIcon.setImageResource(R.drawable.icon_floor_camera)
        deviceCameraIcon.layoutParams = params
        rlayout.addView(deviceCameraIcon)
        // Storing the icon under the device key is what makes the check in setWidgets skip this
        // camera on later calls.
        widgetIdMap[key] = deviceCameraIcon
    }

    /**
     * Removes a fragment by tag from the FloorListActivity's manager, if one is found. Nothing
     * happens when no fragment has that tag.
     */
    fun removeFragmentByTag(tag: String) {
        val activity = this.context as FloorListActivity
        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentByTag(tag)
        fragment?.let {
            val beginTransaction = fm.beginTransaction()
            // commit schedules the removal; it does not run at once.
            beginTransaction.remove(it)
            beginTransaction.commit()
        }
    }

    /**
     * Edit mode shows every room and lets the user pick rooms for homeManager.myRoomList, which
     * holds at most three entries. The selected state shows membership.
     */
    private fun setWidgetsForEdit(widgetList: List<Room>) {
        widgetList.forEachIndexed { index, room ->
            val groupId = room._id

            val groupWidth = (room.region.width * mScaleRatio).toInt()
            val groupHeight = (room.region.height * mScaleRatio).toInt()

            // The "_edit" suffix gives edit boxes their own keys, separate from display boxes, so
            // both can exist in widgetIdMap at the same time.
            val groupKey = "${mFloor?.floorIndex}_${groupId}_edit"
            val rlayout = if (widgetIdMap[groupKey] == null) {
                val rlayout = RelativeLayout(this.context)
                rlayout.id = index * 10
                rlayout.setBackgroundResource(R.drawable.selector_widget_edit)
                // Edit boxes are always clickable, whatever devices the room has.
                rlayout.isEnabled = true
                // Tapping adds the room to the list or removes it from the list.
                rlayout.setOnClickListener {
                    val roomList = MyApplication.homeManager.myRoomList
                    val myRoom = roomList.find { mr -> mr._id == room._id }
                    when {
                        // Example: with three rooms already in the list, tapping a fourth room
                        // shows a toast and changes nothing. Tapping a room already in the list
                        // removes it through the next branch.
                        roomList.size >= 3 && myRoom == null -> {
                            Toast.makeText(this.context, this.context.getString(R.string.max_my_room, 3), Toast.LENGTH_SHORT).show()
                        }
                        myRoom != null -> {
                            rlayout.isSelected = false
                            roomList.remove(myRoom)
                        }
                        else -> {
                            // The new entry stores the room id and the floor index as a string.
                            rlayout.isSelected = true
                            roomList.add(MyRoom(room._id, mFloor?.floorIndex.toString()))
                        }
                    }
                }
                val params = LayoutParams(groupWidth, groupHeight);
                val l = (room.region.left * mScaleRatio).toInt()
                val t = (room.region.top * mScaleRatio).toInt()
                params.leftMargin = l
                params.topMargin = t
                params.startToStart = R.id.iv_floor_pan
                params.topToTop = R.id.iv_floor_pan
                rlayout.layoutParams = params
                mConsRootView.addView(rlayout)
                widgetIdMap[groupKey] = rlayout
                rlayout
            } else {
                widgetIdMap[groupKey] as RelativeLayout
            }
            // The selected state is recomputed on every call, so boxes reused from widgetIdMap
            // match the current list even after it changed elsewhere.
            rlayout.isSelected = MyApplication.homeManager.myRoomList.find { mr -> mr._id == room._id } != null
            setWidgetName(rlayout, room, groupId, index)
        }
    }

    /**
     * Gets or creates the centered name label inside an edit box and sets its text.
     */
    private fun setWidgetName(
        rlayout: RelativeLayout,
        widget: Room,
        groupId: String,
        index: Int
    ) {
        val text = widget.name
        // The "_label_edit" key keeps this label separate from the display-mode label of the same
        // room.
        val labelKey = "${mFloor?.floorIndex}_${groupId}_label_edit"
        val label = if (widgetIdMap[labelKey] == null) {
            val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // Unlike the display label, this one is centered because edit boxes show only the
            // name.
            params.addRule(RelativeLayout.CENTER_IN_PARENT)

            val label = TextView(this.context)
            label.id = index + 1
            label.setTextColor(Color.parseColor("#444444"))

            label.isSingleLine = true
            label.ellipsize = TextUtils.TruncateAt.END

            val autoSizeTextSizesArr: IntArray = this.context.resources.getIntArray(R.array.auto_size_text_sizes_code)
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(
                label, autoSizeTextSizesArr,
                TypedValue.COMPLEX_UNIT_SP
            )

            label.layoutParams = params
            rlayout.addView(label)
            widgetIdMap[labelKey] = label
            label
        } else {
            widgetIdMap[labelKey] as TextView
        }
        // The text is set on every call, so renamed rooms update on reused labels.
        label.text = text
    }
}
