// Stand-in for the JPush SDK (not served): the receiver base class. It turns the push broadcasts (action
// ACTION_RECEIVE_MESSAGE, with EXTRA_KIND saying which event) into calls of the methods an app overrides.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != ACTION_RECEIVE_MESSAGE) return
        when (intent.getStringExtra(EXTRA_KIND)) {
            KIND_ALIAS -> onAliasOperatorResult(
                context, JPushMessage(
                    intent.getStringExtra(EXTRA_ALIAS),
                    intent.getIntExtra(EXTRA_ERROR_CODE, 0),
                    intent.getIntExtra(EXTRA_SEQUENCE, 0)
                )
            )
            KIND_MESSAGE -> onMessage(context, CustomMessage(intent.getStringExtra(EXTRA_EXTRA)))
            KIND_NOTIFICATION_ARRIVED ->
                onNotifyMessageArrived(context, NotificationMessage(intent.getStringExtra(EXTRA_EXTRA)))
            KIND_NOTIFICATION_OPENED ->
                onNotifyMessageOpened(context, NotificationMessage(intent.getStringExtra(EXTRA_EXTRA)))
            KIND_CONNECTED -> onConnected(context, intent.getBooleanExtra(EXTRA_CONNECTED, false))
            KIND_REGISTER -> onRegister(context, intent.getStringExtra(EXTRA_REGISTRATION_ID))
        }
    }

    open fun onConnected(context: Context?, isConnected: Boolean) {}
    open fun onRegister(context: Context?, registrationId: String?) {}
    open fun onAliasOperatorResult(context: Context?, jpushMessage: JPushMessage?) {}
    open fun onMessage(context: Context?, customMessage: CustomMessage?) {}
    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {}
    open fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {}

    companion object {
        const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
        const val EXTRA_KIND = "cn.jpush.android.KIND"
        const val KIND_ALIAS = "alias"
        const val KIND_MESSAGE = "message"
        const val KIND_NOTIFICATION_ARRIVED = "notification_arrived"
        const val KIND_NOTIFICATION_OPENED = "notification_opened"
        const val KIND_CONNECTED = "connected"
        const val KIND_REGISTER = "register"
        /** The JSON extras of a message or notification. */
        const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"
        const val EXTRA_ALIAS = "cn.jpush.android.ALIAS"
        const val EXTRA_ERROR_CODE = "cn.jpush.android.ERROR_CODE"
        const val EXTRA_SEQUENCE = "cn.jpush.android.SEQUENCE"
        const val EXTRA_CONNECTED = "cn.jpush.android.CONNECTED"
        const val EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID"
    }
}
