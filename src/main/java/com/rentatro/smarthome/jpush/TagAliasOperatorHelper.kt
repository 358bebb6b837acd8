package com.rentatro.smarthome.jpush

import android.content.Context
import cn.jpush.android.api.JPushMessage
import com.rentatro.smarthome.util.LogUtil

/**
 * Holds the sequence passed with the push alias calls (set at login, removed at logout) and logs
 * their results, which MJPushMessageReceiver hands on.
 */
class TagAliasOperatorHelper private constructor() {

    fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        val message = jPushMessage ?: return
        if (message.errorCode == 0) {
            LogUtil.debug(TAG, "alias ${message.alias} done, sequence ${message.sequence}")
        } else {
            LogUtil.error(TAG, "alias ${message.alias} failed, error ${message.errorCode}")
        }
    }

    companion object {
        const val TAG = "TagAliasOperatorHelper"
        var sequence = 1
        private val instance = TagAliasOperatorHelper()
        fun getInstance() = instance
    }
}
