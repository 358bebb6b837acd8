/*
 * Shows a floor-plan image and lays one tappable box over it for each room that has devices,
 * placed by scaling the room's plan region to screen pixels. setView loads the plan bitmap, sizes
 * the image view to fit the root, and only then calls setWidgets, because every room size and
 * margin depends on the scale ratio computed there. Each room box is filled in a chain of posted
 * steps: name label, then an icon list, then a label and property container. Each step checks the
 * height left over before it adds the next. Every created view is cached in widgetIdMap under a
 * key built from the floor index and room id, so later setWidgets calls refresh adapters instead
 * of adding views again. Camera devices add a centred icon and turn the room's tap into a camera
 * lookup, and the hosting context must be a FloorListActivity.
 */
package com.rentatro.smarthome.floorlist

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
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
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig.Device_Type
import com.rentatro.smarthome.safe.CameraActivity
import com.rentatro.smarthome.safe.dialog.SelectCameraDialog
import com.videogo.exception.BaseException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import q.rorbin.badgeview.DisplayUtil

class FloorWidgetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * View.inflate with a non-null root attaches the layout to that root and returns the root, so
     * this holds this FloorWidgetView itself.
     */
    private lateinit var mView: View
    private lateinit var mConsRootView: ConstraintLayout
    /**
     * Set by setView. Its floorIndex starts every widgetIdMap key, so before setView the keys
     * begin with "null".
     */
    private var mFloor: Floor? = null
    /**
     * Screen pixels per plan pixel. It stays 0 until the first image has loaded, so a setWidgets
     * call made before that produces boxes of size 0 at the image's corner.
     */
    private var mScaleRatio = 0.0f
    private var mImgWidth = 0
    private var mImgHeight = 0
    private lateinit var ivFloor: ImageView
    /**
     * View cache shared by all the build steps. Keys are "<floorIndex>_<roomId>" for a room box,
     * with "_label", "_icon_list", "_label_pro_group", "_label_list", "_property_list" or
     * "_<deviceId>" (a camera icon) appended for its children. Entries are only ever added here.
     */
    private val widgetIdMap: MutableMap<String, View> = mutableMapOf()

    /**
     * Created on the first camera tap and reused for every later lookup.
     */
    private val mLoading by lazy {
        LoadingDialog(context)
    }

    init {
        initView()
    }

    private fun initView() {
        mView = View.inflate(context, R.layout.floor_widget, this)
        mConsRootView = mView.findViewById(R.id.cons_root)
        ivFloor = mView.findViewById(R.id.iv_floor_pan)
        // The size is read in a posted runnable, because during init the root has not been laid
        // out yet and both sizes would be 0.
        mConsRootView.post {
            mWidth = mConsRootView.width
            mHeight = mConsRootView.height
        }
    }

    fun setView(floor: Floor) {
        mFloor = floor
        // The plan is loaded as a Bitmap so that its pixel width and height are known in
        // onResourceReady. The URL comes from homeManager using floor.floorplan.
        Glide.with(context).asBitmap().load(MyApplication.homeManager.getImageUrl(floor.floorplan))
            .centerInside()
            .into(object : CustomViewTarget<ImageView, Bitmap>(ivFloor) {
                override fun onLoadFailed(errorDrawable: Drawable?) {

                }

                override fun onResourceCleared(placeholder: Drawable?) {

                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    mConsRootView.post {
                    this@FloorWidgetView.mImgWidth = resource.width
                    this@FloorWidgetView.mImgHeight = resource.height
                    // Fit-inside scale: the image is scaled by the smaller axis ratio so it fits
                    // the root. For example, a 1080x720 root and a 2160x1080 image give min(0.5,
                    // 0.667) = 0.5, so the image view becomes 1080x540. This reads this view's own
                    // root size in a runnable posted after the one in initView.
                    this@FloorWidgetView.mScaleRatio = minOf(
                        mConsRootView.width / (this@FloorWidgetView.mImgWidth * 1.0f),
                        mConsRootView.height / (this@FloorWidgetView.mImgHeight * 1.0f)
                    )
                    // The image view gets exactly the scaled size, so its top-left corner becomes
                    // the origin that the room boxes attach to through startToStart and topToTop.
                    val panImgParams = ivFloor.layoutParams
                    panImgParams.width =
                        (this@FloorWidgetView.mImgWidth * mScaleRatio).toInt()
                    panImgParams.height =
                        (this@FloorWidgetView.mImgHeight * mScaleRatio).toInt()
                    ivFloor.layoutParams = panImgParams
                    ivFloor.scaleType = ImageView.ScaleType.FIT_CENTER
                    ivFloor.setImageBitmap(resource)
                    // Only the room boxes use the reduced ratio; the image keeps the full one. For
                    // example, 0.5 becomes 0.4, so a room at plan (1000, 500) with size 400x300
                    // gets margins 400 and 200 and a 160x120 box. A ratio of 1 or more is left
                    // unchanged.
                    if (mScaleRatio < 1) {
                        mScaleRatio -= 0.1f
                    }
                    // The rooms come from the floor passed to this setView call, and they are
                    // built only once the ratio is known.
                    setWidgets(floor.rooms)
                    }
                }
            })
    }

    /**
     * A value starting with "http" is returned as it is. Anything else is put into a fixed URL as
     * the id query value, and a null becomes the text "null" there.
     */
    private fun floorImgUrl(res: String?): String {
        if (res == null || !res.startsWith("http")) {
            return "https://admin.floorplan.example/api/v1/scenes/floor2d.png?id=$res"
        }
        return res
    }

    /**
     * Can be called again for the same floor. A room whose key already exists reuses its box and
     * only has its contents refreshed. Rooms with an empty device list get no box at all.
     */
    fun setWidgets(widgetList: List<Room>) {
        widgetList.forEachIndexed { index, widget ->
            val groupId = widget._id
            // Plan region scaled to screen size, for example 400x300 at ratio 0.4 gives 160x120.
            val groupWidth = (widget.region.width * this@FloorWidgetView.mScaleRatio).toInt()
            val groupHeight = (widget.region.height * this@FloorWidgetView.mScaleRatio).toInt()
            //没有设备, 不添加组件
            if (widget.devices.size > 0) {
                val rlayout: RelativeLayout
                // A reused box keeps the size, margins and click listener it was given when it was
                // created.
                if (widgetIdMap["${mFloor?.floorIndex}_${groupId}"] == null) {
                    rlayout = RelativeLayout(context)
                    val rlayoutParams = LayoutParams(groupWidth, groupHeight)
                    rlayout.setId(index * 10)
                    rlayout.setBackgroundResource(R.drawable.widget_select)
                    // Starts disabled. It is enabled further down only when there is something to
                    // show or when a camera is present.
                    rlayout.isEnabled = false
                    // Opens WidgetActivity for this room with request code 200, so the result goes
                    // back to FloorListActivity. The cast fails if the context is any other type.
                    // addCamera later replaces this listener.
                    rlayout.setOnClickListener {
                        val intent = Intent(context, WidgetActivity::class.java)
                        intent.putExtra("widget", widget as Parcelable)
                        (context as FloorListActivity).startActivityForResult(intent, 200)
                    }
                    rlayoutParams.leftMargin =
                        (widget.region.left * this@FloorWidgetView.mScaleRatio).toInt()
                    rlayoutParams.topMargin =
                        (widget.region.top * this@FloorWidgetView.mScaleRatio).toInt()
                    // The margins are measured from the image's top-left corner, not from the
                    // root's.
                    rlayoutParams.startToStart = R.id.iv_floor_pan
                    rlayoutParams.topToTop = R.id.iv_floor_pan
                    rlayout.layoutParams = rlayoutParams
                    mConsRootView.addView(rlayout)
                    widgetIdMap["${mFloor?.floorIndex}_${groupId}"] = rlayout
                }else{
                    rlayout = widgetIdMap["${mFloor?.floorIndex}_${groupId}"] as RelativeLayout
                }
                // Keyed by device type, or "roomtemp" in the property map. The insertion order
                // follows the first device of each kind in room.devices, and it sets both the
                // display order and which entries prepareList cuts off.
                var deviceIconMap = LinkedHashMap<String, Device?>()
                var devicePropertyMap = LinkedHashMap<String, Device?>()
                var deviceLabelMap = LinkedHashMap<String, Device?>()
                var hasSensor = false
                var hasCamera = false
                widget.devices.forEach { deviceId ->
                    val device =
                        MyApplication.deviceManager.deviceMap[deviceId] ?: return@forEach
                    val deviceType = device.type ?: return@forEach
                    // Missing switch values count as 0, and only a value of exactly 1 counts as
                    // on.
                    val deviceState = device.properties?.get("switch")?.value ?: 0
                    if (deviceType == Device_Type.AIR_COND.value ||
                        deviceType == Device_Type.FLOOR_HEAT.value
                    ) {
                        // One slot per type: the first device is kept unless a later one is on, so
                        // the last device that is on wins. For example, bulbs A off, B on, C off
                        // leave B in the slot.
                        if (deviceLabelMap[deviceType] == null) {
                            deviceLabelMap[deviceType] = device
                        } else if (deviceState == 1) {
                            deviceLabelMap[deviceType] = device
                        }
                        //多个空调或地暖,只显示
                        if(devicePropertyMap["roomtemp"] == null){
                            // Only the first air conditioner or floor-heating device fills the
                            // single "roomtemp" slot, whatever its switch state.
                            devicePropertyMap["roomtemp"] = device
                        }
                    } else if (deviceType == Device_Type.BULB.value ||
                        deviceType == Device_Type.FRESH_AIR.value ||
                        deviceType == Device_Type.CURTAIN.value ||
                        deviceType == Device_Type.DEHUMIDIFIER.value ||
                        deviceType == Device_Type.SPEAKER.value
                    ) {
                        if (deviceIconMap[deviceType] == null) {
                            deviceIconMap[deviceType] = device
                        } else if (deviceState == 1) {
                            deviceIconMap[deviceType] = device
                        }
                        //多个灯或排风电机同类型只显示
                    } else if (deviceType == Device_Type.ZIGBEE_SENSOR.value) {
                        val hasAlarm = MyApplication.alarmManager.checkLastUnhandledAlarm(device._id)
                        // All sensors share one icon slot. A later sensor replaces the current one
                        // only if it has an unhandled alarm, so the last alarming sensor wins.
                        if (deviceIconMap[deviceType] == null) {
                            deviceIconMap[deviceType] = device
                        } else if (hasAlarm) {
                            deviceIconMap[deviceType] = device
                        }
                        hasSensor = true
                    } else if(deviceType == Device_Type.CAMERA.value){
                        // The key includes the device id, so each camera gets exactly one icon,
                        // added the first time it is seen.
                        val cameraViewId = "${mFloor?.floorIndex}_${groupId}_${device._id}"
                        hasCamera = true
                        if(widgetIdMap[cameraViewId] == null){
                            addCamera(device, rlayout, cameraViewId)
                        }
                    }
                }
                // Cameras do not count here. A room with only cameras keeps the enabled state that
                // addCamera set.
                if(deviceIconMap.size > 0 || deviceLabelMap.size > 0 || devicePropertyMap.size > 0){
                    rlayout.isEnabled = true
                    if(hasSensor){
                        // With a sensor present, an icon map size above 1 means another icon type
                        // sits beside the sensor, so the room is shown normally.
                        if(deviceIconMap.size > 1 || deviceLabelMap.size > 0 || devicePropertyMap.size > 0){
                            setWidgetContent(rlayout, widget, index, groupId, groupWidth, groupHeight, deviceIconMap, deviceLabelMap, devicePropertyMap)
                        }else{
                            //只有sensor时, 有未处理报警才显示
                            val sensor = deviceIconMap[Device_Type.ZIGBEE_SENSOR.value]
                            // A sensor shown on its own appears only if its hasAlarm is set and
                            // the alarm manager still reports an unhandled alarm for that sensor.
                            if(sensor != null && sensor.hasAlarm != null && MyApplication.alarmManager.checkLastUnhandledAlarm(sensor._id)){
                                setWidgetContent(rlayout, widget, index, groupId, groupWidth, groupHeight, deviceIconMap, deviceLabelMap, devicePropertyMap)
                            }else{
                                //不能操作
                                rlayout.isEnabled = hasCamera
                            }
                        }
                    }else{
                        setWidgetContent(rlayout, widget, index, groupId, groupWidth, groupHeight, deviceIconMap, deviceLabelMap, devicePropertyMap)
                    }


                }


            }

        }


    }
    /**
     * Creates or reuses the room's name label at the bottom of the box, then starts the chain that
     * fills the space above it.
     */
    private fun setWidgetContent(
        rlayout: RelativeLayout, widget: Room, index: Int, groupId: String,
        groupWidth: Int, groupHeight: Int,
        deviceIconMap: LinkedHashMap<String, Device?>,
        deviceLabelMap: LinkedHashMap<String, Device?>,
        devicePropertyMap: LinkedHashMap<String, Device?>
    ) {
        val tv: TextView
        val name = widget.name
        if (widgetIdMap["${mFloor?.floorIndex}_${groupId}_label"] == null) {
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(
                RelativeLayout.ALIGN_PARENT_BOTTOM
            )
            // These 10 px margins match the 10 subtracted from the remaining height in the prepare
            // steps.
            layoutParams.leftMargin = 10
            layoutParams.bottomMargin = 10
            tv = TextView(context)
            // Set so that getLabelPropertyView's ABOVE rule can refer to this label.
            tv.setId(index + 1)
            tv.setTextColor(Color.parseColor("#ffffff"))
            tv.isSingleLine = true
            tv.ellipsize = TextUtils.TruncateAt.END
            // The text size is picked from the preset list in R.array.auto_size_text_sizes_code,
            // so the name shrinks to fit the box.
            TextViewCompat.setAutoSizeTextTypeUniformWithPresetSizes(
                tv,
                context.getResources().getIntArray(R.array.auto_size_text_sizes_code),
                TypedValue.COMPLEX_UNIT_SP
            )
            tv.layoutParams = layoutParams
            rlayout.addView(tv)
            widgetIdMap["${mFloor?.floorIndex}_${groupId}_label"] = tv
        }else{
            tv = widgetIdMap["${mFloor?.floorIndex}_${groupId}_label"] as TextView
        }
        // The size decisions are posted so that they run after the label has had a chance to be
        // measured. A new label reports a height of 0 before its first layout.
        tv.post {
            prepareAddDeviceIconList(rlayout, widget, index, tv, groupId, groupWidth, groupHeight, deviceIconMap, deviceLabelMap, devicePropertyMap)
        }
        // A reused label gets its name updated here as well.
        tv.text = name
    }

    /**
     * Decides what fits in the box. Icons come first when a 30 dp icon fits both across the width
     * and in the height left after the label. Otherwise labels or properties are used on their
     * own.
     */
    fun prepareAddDeviceIconList(
        rlayout: RelativeLayout, widget: Room, index: Int, label: TextView, groupId: String,
        groupWidth: Int, groupHeight: Int,
        deviceIconMap: LinkedHashMap<String, Device?>,
        deviceLabelMap: LinkedHashMap<String, Device?>,
        devicePropertyMap: LinkedHashMap<String, Device?>) {
        val HEIGHT_LABEL = label.height
        val ITEM_ICON_WIDTH = DisplayUtil.dp2px(context, 30f)
        val ITEM_ICON_HEIGHT = DisplayUtil.dp2px(context, 30f)
        if(groupWidth > ITEM_ICON_WIDTH){
            // Box height minus the label and its 10 px bottom margin. For example, 200 - 40 - 10 =
            // 150.
            val restGroupHeight = groupHeight - HEIGHT_LABEL - 10
            if(restGroupHeight > ITEM_ICON_HEIGHT){
                if(deviceIconMap.size > 0){
                    // Passes on the height left after one icon row, and caps the icons at one row.
                    // For example, a width of 400 with an icon width of 90 gives 400 / 90 = 4
                    // icons.
                    addDeviceIconList(rlayout, index, label, groupId, groupWidth, restGroupHeight - ITEM_ICON_HEIGHT, prepareList(deviceIconMap, groupWidth / ITEM_ICON_WIDTH), deviceLabelMap, devicePropertyMap)
                    // Once icons are shown, labels and properties are handled by the posted
                    // prepareAddLabelList, not by the path below.
                    return
                }
            }
        }
        //不添加图标设备
        val GROUP_MIN_WIDTH = DisplayUtil.dp2px(context, 45f)
        val GROUP_MIN_HEIGHT = DisplayUtil.dp2px(context, 22f)
        // Fallback with no icons: each label or property slot needs more than 45 dp of width and
        // 22 dp of height.
        if(groupWidth > GROUP_MIN_WIDTH){
            //room group最小高度
            val restGroupHeight = groupHeight - HEIGHT_LABEL - 10
            if(restGroupHeight > GROUP_MIN_HEIGHT){
                if(deviceLabelMap.size > 0 || devicePropertyMap.size > 0){
                    // Passing null for the icon list leaves the container with no BELOW rule, so
                    // it fills the box above the name label.
                    val labelPropertyView = getLabelPropertyView("${mFloor?.floorIndex}_${groupId}_label_pro_group", rlayout, label, null)
                    // Slots per row and the height left after one label row, for example 400 / 135
                    // = 2 labels.
                    val deviceLabelCount = groupWidth / GROUP_MIN_WIDTH
                    val deviceHeight = restGroupHeight - GROUP_MIN_HEIGHT
                    // Labels take priority. Properties then follow through addLabelList's posted
                    // step when room is left, or they are shown alone when there are no labels.
                    if(deviceLabelMap.size > 0) {
                        addLabelList(labelPropertyView, index, groupId, groupWidth, deviceHeight, prepareList(deviceLabelMap, deviceLabelCount), devicePropertyMap)
                    }else if(devicePropertyMap.size > 0){
                        addPropertyList(labelPropertyView, index, groupId, groupWidth, prepareList(devicePropertyMap, deviceLabelCount))
                    }
                }
            }

        }

    }

    /**
     * Creates or reuses the room's icon RecyclerView at the top of the box, hands it the capped
     * list, and queues the label step.
     */
    private fun addDeviceIconList(
        rlayout: RelativeLayout,
        index: Int,
        tv: TextView,
        groupId: String,
        groupWidth: Int,
        groupRestHeight: Int,
        deviceIconList: List<Device?>,
        deviceLabelMap: LinkedHashMap<String, Device?>,
        devicePropertyMap: LinkedHashMap<String, Device?>
    ) {
        val recyclerView: MyRecyclerView
        if(widgetIdMap["${mFloor?.floorIndex}_${groupId}_icon_list"] == null){
            recyclerView = MyRecyclerView(context)
            recyclerView.overScrollMode = OVER_SCROLL_NEVER
            // Set so that the label container can be placed BELOW this list.
            recyclerView.id = index + 2
            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            val deviceIconAdapter: DeviceIconAdapter = DeviceIconAdapter(context)
            // ChipsLayoutManager wraps items into rows, the same as in the label and property
            // lists.
            recyclerView.layoutManager = ChipsLayoutManager.newBuilder(context).build()
            recyclerView.adapter = deviceIconAdapter
            recyclerView.layoutParams = layoutParams
            rlayout.addView(recyclerView)
            widgetIdMap["${mFloor?.floorIndex}_${groupId}_icon_list"] = recyclerView
        }else{
            recyclerView = widgetIdMap["${mFloor?.floorIndex}_${groupId}_icon_list"] as MyRecyclerView
        }

        // Posted, so the label container is added after this list is in place. The setData call
        // just below runs before the runnable does.
        recyclerView.post {
            prepareAddLabelList(rlayout, index, tv, recyclerView, groupId, groupWidth, groupRestHeight, deviceLabelMap, devicePropertyMap)
        }
        (recyclerView.adapter as DeviceIconAdapter).setData(deviceIconList)
    }
    /**
     * groupRestHeight has already had the icon row removed, so labels get only what is left under
     * the icons.
     */
    private fun prepareAddLabelList(rlayout: RelativeLayout, index: Int, tv: TextView,
                                    deviceIconViewGroup: RecyclerView,
                                    groupId: String, groupWidth: Int, groupRestHeight: Int,
                                    deviceLabelMap: LinkedHashMap<String, Device?>,
                                    devicePropertyMap: LinkedHashMap<String, Device?>){
        val GROUP_MIN_WIDTH = DisplayUtil.dp2px(context, 45f)
        val GROUP_MIN_HEIGHT = DisplayUtil.dp2px(context, 22f)
        // Both the width check and the height check must pass, otherwise nothing more is added
        // below the icons.
        if (groupWidth > GROUP_MIN_WIDTH && groupRestHeight > GROUP_MIN_HEIGHT){
            if(deviceLabelMap.size > 0 || devicePropertyMap.size > 0){
                val labelPropertyView = getLabelPropertyView("${mFloor?.floorIndex}_${groupId}_label_pro_group", rlayout, tv, deviceIconViewGroup)
                val deviceLabelCount = groupWidth / GROUP_MIN_WIDTH
                val deviceHeight = groupRestHeight - GROUP_MIN_HEIGHT
                if(deviceLabelMap.size > 0) {
                    addLabelList(labelPropertyView, index, groupId, groupWidth, deviceHeight, prepareList(deviceLabelMap, deviceLabelCount), devicePropertyMap)
                }else if(devicePropertyMap.size > 0){
                    addPropertyList(labelPropertyView, index, groupId, groupWidth, prepareList(devicePropertyMap, deviceLabelCount))
                }
            }
        }
    }

    /**
     * Returns the single vertical, centred container that holds the label and property lists for a
     * room. Its position rules are fixed when it is created, so a container first made without an
     * icon list never gains a BELOW rule.
     */
    private fun getLabelPropertyView(
        viewId: String,
        rlayout: RelativeLayout,
        tv: TextView,
        deviceIconViewGroup: RecyclerView?
    ): LinearLayout {
        val llayout: LinearLayout
        if(widgetIdMap[viewId] == null){
            llayout = LinearLayout(context)
            val rlayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            deviceIconViewGroup?.let { rlayoutParams.addRule(RelativeLayout.BELOW, it.id) }
            // Keeps the container above the name label, between it and the icon list when there is
            // one.
            rlayoutParams.addRule(RelativeLayout.ABOVE, tv.id)
            llayout.orientation = LinearLayout.VERTICAL
            llayout.gravity = Gravity.CENTER
            llayout.layoutParams = rlayoutParams
            rlayout.addView(llayout)
            widgetIdMap[viewId] = llayout
        }else{
            llayout = widgetIdMap[viewId] as LinearLayout
        }

        return llayout
    }

    /**
     * Creates or reuses the room's label list inside the container, fills it, and queues the
     * property step.
     */
    private fun addLabelList(
        llayout: LinearLayout,
        index: Int,
        groupId: String,
        groupWidth: Int,
        deviceHeight: Int,
        deviceLabelList: List<Device?>,
        devicePropertyMap: LinkedHashMap<String, Device?>
    ) {
        val recyclerView: MyRecyclerView
        if (widgetIdMap["${mFloor?.floorIndex}_${groupId}_label_list"] == null) {
            recyclerView = MyRecyclerView(context)
            recyclerView.overScrollMode = OVER_SCROLL_NEVER
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            val deviceLabelAdapter = DeviceLabelAdapter(context)

            recyclerView.layoutManager = ChipsLayoutManager.newBuilder(context).build()
            recyclerView.adapter = deviceLabelAdapter
            recyclerView.layoutParams = layoutParams
            llayout.addView(recyclerView)
            widgetIdMap["${mFloor?.floorIndex}_${groupId}_label_list"] = recyclerView
        }else{
            recyclerView = widgetIdMap["${mFloor?.floorIndex}_${groupId}_label_list"] as MyRecyclerView
        }
        // The property list is added after the label list, so it appears below it in the vertical
        // container.
        recyclerView.post {
            prepareAddPropertyList(llayout, index, groupId, groupWidth, deviceHeight, devicePropertyMap)
        }
        (recyclerView.adapter as DeviceLabelAdapter).setData(deviceLabelList)

    }

    /**
     * deviceHeight has already had the label row removed, so properties need another 22 dp row.
     * For example, with 22 dp equal to 66 px and 100 px remaining, 100 - 66 = 34, which is not
     * above 66, so no property row is added.
     */
    private fun prepareAddPropertyList(
        llayout: LinearLayout,
        index: Int,
        groupId: String,
        groupWidth: Int,
        deviceHeight: Int,
        devicePropertyMap: LinkedHashMap<String, Device?>
    ) {
        val GROUP_MIN_WIDTH = DisplayUtil.dp2px(context, 45f)
        val GROUP_MIN_HEIGHT = DisplayUtil.dp2px(context, 22f)
        if (groupWidth > GROUP_MIN_WIDTH && deviceHeight > GROUP_MIN_HEIGHT) {

            if (devicePropertyMap.size > 0) {
                // The cap has no practical effect here, because the property map holds at most the
                // one "roomtemp" entry.
                val maxItem = groupWidth / GROUP_MIN_WIDTH
                addPropertyList(llayout, index, groupId, groupWidth, prepareList(devicePropertyMap, maxItem))

            }
        }

    }
    /**
     * Creates or reuses the room's property list in the container and gives it the list.
     */
    private fun addPropertyList(
        llayout: LinearLayout, index: Int,
        groupId: String,
        groupWidth: Int,
        devicePropertyList: List<Device?>
    ) {
        val recyclerView: MyRecyclerView
        if(widgetIdMap["${mFloor?.floorIndex}_${groupId}_property_list"] == null){
            recyclerView = MyRecyclerView(context)
            recyclerView.overScrollMode = OVER_SCROLL_NEVER
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            )
            val devicePropertyAdapter = DevicePropertyAdapter(context)
            recyclerView.layoutManager = ChipsLayoutManager.newBuilder(context).build()
            recyclerView.adapter = devicePropertyAdapter
            recyclerView.layoutParams = layoutParams
            llayout.addView(recyclerView)
            widgetIdMap["${mFloor?.floorIndex}_${groupId}_property_list"] = recyclerView
        }else{
            recyclerView = widgetIdMap["${mFloor?.floorIndex}_${groupId}_property_list"] as MyRecyclerView
        }
        (recyclerView.adapter as DevicePropertyAdapter).setData(devicePropertyList)
    }
    /**
     * Returns the map's values in insertion order, stopping at maxItem. For example, 3 entries
     * with maxItem 2 gives the first two. Callers check that the width exceeds one slot, so
     * maxItem is at least 1; with 0 the size check would never match and every value would be
     * returned.
     */
    private fun prepareList(map: LinkedHashMap<String, Device?>, maxItem: Int): List<Device?>{
        val deviceList = ArrayList<Device?>()
        for (pair in map.toList()) {
            deviceList.add(pair.second)
            if(deviceList.size == maxItem){
                break
            }
        }
        return deviceList
    }
    /**
     * Enables the box, makes a tap look up the camera device, and adds a centred camera icon that
     * is cached under cameraViewId.
     */
    private fun addCamera(device: Device, rlayout: RelativeLayout, cameraViewId: String){
        // Replaces the WidgetActivity listener set in setWidgets, so a room with a camera opens
        // the camera flow when tapped.
        rlayout.isEnabled = true
        rlayout.setOnClickListener(object : OnClickListener{
            override fun onClick(v: View?) {
                mLoading.show()
                // The lookup runs on the IO dispatcher. GlobalScope is not cancelled when this
                // view is detached.
                GlobalScope.launch(Dispatchers.IO){

                    try {
                        // Blocking SDK query using the device's deviceParams.address.
                        val cameraInfo = MyApplication.mEZOpenSDK.getDeviceInfo(device.deviceParams.address)
                        Log.e("camera device info", cameraInfo.toString())
                        // let returns the Unit from withContext, so the elvis branch below runs
                        // only when the query returns null.
                        cameraInfo?.let {

                            withContext(Dispatchers.Main){
                                mLoading.dismiss()
                                // With no attached camera, the loading dialog closes and nothing
                                // else happens.
                                if(cameraInfo.cameraNum <= 0 || cameraInfo.cameraInfoList == null ||cameraInfo.cameraInfoList.size <= 0){
                                    //该设备没有附加摄像头不可用
                                    return@withContext
                                }
                                // Exactly one camera opens CameraActivity directly. Any other case
                                // with a non-empty list, such as two cameras, opens the selection
                                // dialog.
                                if(cameraInfo.cameraNum == 1 && cameraInfo.cameraInfoList != null && cameraInfo.cameraInfoList.size == 1) {
                                    val cameraInfoData = cameraInfo.cameraInfoList.get(0)
                                    cameraInfoData?.let {
                                        // The stream client's tokens are cleared before the camera
                                        // screen opens.
                                        EZStreamClientManager.create(MyApplication.application)
                                            .clearTokens()
                                        val intent = Intent(
                                            this@FloorWidgetView.context,
                                            CameraActivity::class.java
                                        )
                                        intent.putExtra(
                                            "com.videogo.EXTRA_CAMERA_INFO",
                                            cameraInfoData as Parcelable
                                        )
                                        intent.putExtra(
                                            "com.videogo.EXTRA_DEVICE_INFO",
                                            cameraInfo as Parcelable
                                        )
                                        this@FloorWidgetView.context.startActivity(intent)
                                    }
                                }else{
                                    //有多个摄像头
                                    val activity = this@FloorWidgetView.context as FloorListActivity
                                    // Any earlier dialog with the tag "Dialog" is removed first,
                                    // so repeated taps do not stack dialogs.
                                    removeFragmentByTag("Dialog")
                                    val bundle = Bundle()
                                    bundle.putParcelable(
                                        "deviceInfo",
                                        cameraInfo as Parcelable
                                    )
                                    // The dialog receives the whole device info and lets the user
                                    // pick one of its cameras.
                                    val dialog = SelectCameraDialog()
                                    dialog.arguments = bundle
                                    dialog.show(
                                        activity.supportFragmentManager,
                                        "Dialog"
                                    )
                                }


                            }
                        }?:withContext(Dispatchers.Main){
                            // A null device info closes the loading dialog and shows a short
                            // toast.
                            mLoading.dismiss()
                            Toast.makeText(this@FloorWidgetView.context,"get device info null", Toast.LENGTH_SHORT).show()
                        }
                    }catch (e: BaseException){
                        // A BaseException from the query is logged and the loading dialog closed.
                        Log.e("get camera device fail", e.toString())
                        withContext(Dispatchers.Main){
                            mLoading.dismiss()
                            Toast.makeText(this@FloorWidgetView.context,"get device info fail", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

        })
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The camera icon sits in the centre of the room box, on top of any lists added there.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        val cameraView = ImageView(context)
        cameraView.setImageResource(R.drawable.floor_list_camera_connected)
        cameraView.layoutParams = layoutParams
        rlayout.addView(cameraView)
        // Cached so that later setWidgets calls see the key and do not add the icon again.
        widgetIdMap[cameraViewId] = cameraView
    }
    /**
     * Finds a fragment by tag in the host FloorListActivity and removes it. commit schedules the
     * removal instead of running it at once.
     */
    fun removeFragmentByTag(tag: String) {
        val activity = context as FloorListActivity
        val fragmentManager = activity.supportFragmentManager
        // 通过tag查找Fragment
        val fragment = fragmentManager.findFragmentByTag(tag)
        // 如果Fragment存在，则移除
        if (fragment != null) {
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.remove(fragment)
            fragmentTransaction.commit()
        }
    }
    companion object {
        /**
         * Companion fields, so every FloorWidgetView instance writes to the same pair, and the
         * last root measured sets the values.
         */
        private var mWidth = 0
        private var mHeight = 0
    }
}
