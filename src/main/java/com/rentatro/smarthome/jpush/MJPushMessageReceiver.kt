/*
 * Handles JPush callbacks. Most of them only log under the JIGUANG tag. Alias results are passed
 * on to TagAliasOperatorHelper. Custom messages have their extra JSON parsed, which either posts a
 * "join" event on EventBus or refreshes alarm status through MyApplication.alarmManager.
 */
package com.rentatro.smarthome.jpush

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.base.MessageWrap
import org.greenrobot.eventbus.EventBus

class MJPushMessageReceiver : JPushMessageReceiver() {
    companion object {
        const val TAG = "JIGUANG"
    }

    /**
     * A single Gson instance is reused to parse every custom message extra.
     */
    private val gson = Gson()

    override fun onConnected(context: Context?, isConnected: Boolean) {
        super.onConnected(context, isConnected)
        Log.e(TAG, "onConnected")
    }


    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        Log.e(TAG, "onRegister")
    }

    override fun onAliasOperatorResult(context: Context?, jpushMessage: JPushMessage?) {
        // The helper receives the result before the base class handles it. The helper's sequence
        // is also the one passed to setAlias at login.
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, jpushMessage)
        super.onAliasOperatorResult(context, jpushMessage)
        Log.e(TAG, "$jpushMessage")
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageArrived(context, message)
        Log.e(TAG, "$message")
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageOpened(context, message)
        Log.e(TAG, message?.notificationExtras)
    }

    override fun onMessage(context: Context?, customeMessage: CustomMessage?) {
        super.onMessage(context, customeMessage)
        Log.e(TAG, "$customeMessage")
        // Nothing is parsed when the message or its extra is null. The extra is read as one JSON
        // object.
        customeMessage?.extra?.let {
            val message = gson.fromJson(it, JsonObject::class.java)
            // The "type" and "deviceId" checks are independent, so one message can both post the
            // join event and refresh alarms.
            if (message.has("type")) {
                val type = message["type"]
                if (type.asString == "join") {
                    EventBus.getDefault().post(MessageWrap.getInstance("join"))
                }
            }
            // The deviceId value is not passed on. Its presence alone triggers a refresh of all
            // alarm status.
            if (message.has("deviceId")) {
                val deviceId = message["deviceId"]
                if (deviceId.asString != null) {
                    MyApplication.alarmManager.updateAlarmStatusByPush()
                }

            }
        }
    }

}
