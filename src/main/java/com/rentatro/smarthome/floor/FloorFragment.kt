/*
 * Hosts one floor's widget view: newInstance puts a type string and a Floor into the arguments,
 * onCreate reads them back, and onCreateView passes them to FloorWidgetView. While attached, the
 * fragment listens on the default EventBus and refreshes the view on the main thread, except when
 * the type is "edit_room".
 */
package com.rentatro.smarthome.floor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.floorlist.Floor
import com.rentatro.smarthome.mqtt.MQTTHelper

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FloorFragment : Fragment() {
    private var mType: String? = null
    private var floor: Floor? = null
    private lateinit var mRootView: View
    private lateinit var mFloorWidgetView: FloorWidgetView
    /**
     * Gives read-only access to the floor taken from the arguments; it is null if none was
     * supplied.
     */
    val floorData: Floor?
        get() = floor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mType = it.getString("type")
            floor = it.getParcelable("floor")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        mRootView = inflater.inflate(R.layout.fragment_floor, container, false)
        mFloorWidgetView = mRootView.findViewById(R.id.floor_widget_view)
        // Without a floor argument the widget view is left unconfigured.
        floor?.let { mFloorWidgetView.setView(it, mType) }
        return mRootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This is paired with unregister in onDetach, so the bus keeps no reference to a detached
        // fragment.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {
        // A report message redraws only the room widgets, while an alarm update runs setView again
        // with the floor alone and no type.
        if (messageWrap.message == MQTTHelper.REPORT && mType != "edit_room") {
            floor?.rooms?.let { mFloorWidgetView.setWidgets(it) }
        } else if (messageWrap.message == "all_device_alarm_update" && mType != "edit_room") {
            floor?.let { mFloorWidgetView.setView(it) }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(type: String? = null, floor: Floor): FloorFragment {
            val fragment = FloorFragment()
            val args = Bundle()
            args.putString("type", type)
            args.putParcelable("floor", floor)
            fragment.arguments = args
            return fragment
        }
    }
}
