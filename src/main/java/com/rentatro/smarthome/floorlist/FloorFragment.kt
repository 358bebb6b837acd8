/*
 * Hosts one floor's FloorWidgetView and keeps it in step with MQTT reports and alarm changes
 * received over EventBus. The floor must be supplied through updateData before the view is created
 * for setView to run at creation. A report event refreshes only the room widgets through
 * setWidgets, while an alarm-update event rebuilds the whole view with setView.
 */
package com.rentatro.smarthome.floorlist

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.floorlist.Floor
import com.rentatro.smarthome.mqtt.JJMqttService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FloorFragment : Fragment() {
    private var floor: Floor? = null
    private lateinit var mRootView: View
    private lateinit var mFloorWidgetView: FloorWidgetView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mRootView = inflater.inflate(R.layout.fragment_floor, container, false)

        mFloorWidgetView = mRootView.findViewById(R.id.floor_widget_view)
        // Guards against registering twice when the view is recreated, since EventBus rejects a
        // duplicate registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        floor?.let {
            mFloorWidgetView.setView(floor!!)
        }


        return mRootView
    }

    /**
     * Only stores the floor and does not refresh an existing view, which picks it up on the next
     * view creation or alarm-update event.
     */
    fun updateData(floor: Floor) {
        this.floor = floor
    }

    override fun onAttach(context: Context) {
        // Subscribed from view creation until the view is destroyed.
        super.onAttach(context)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * MAIN delivery lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMqttReport(messageWrap: MessageWrap) {

        if (messageWrap.message == JJMqttService.REPORT) {
            floor?.rooms?.let {
                mFloorWidgetView.setWidgets(it)
            }
        } else if (messageWrap.message == "all_device_alarm_update") {
            Log.e("bbbbbbb", "nnnnnnnnn")
            floor?.let {
                mFloorWidgetView.setView(floor!!)
            }
        }

    }
}
