// Stand-in for the JPush SDK (not served): setting and deleting the push alias. Push itself is a remote service that
// is not rebuilt; the alias is kept here and each result is broadcast, as the SDK does, to the app's receiver
// (action "cn.jpush.android.intent.RECEIVE_MESSAGE"), which hands it to onAliasOperatorResult.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import cn.jpush.android.service.JPushMessageReceiver

object JPushInterface {
    /** Error code of an alias operation without an alias (0 is success). */
    private const val ERROR_EMPTY_ALIAS = 1

    /** The alias currently bound to this device; null when none. */
    var alias: String? = null
        private set

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String?) {
        if (alias.isNullOrEmpty()) {
            sendAliasResult(context, sequence, null, ERROR_EMPTY_ALIAS)
            return
        }
        this.alias = alias
        sendAliasResult(context, sequence, alias, 0)
    }

    @JvmStatic
    fun deleteAlias(context: Context, sequence: Int) {
        val old = alias
        alias = null
        sendAliasResult(context, sequence, old, 0)
    }

    private fun sendAliasResult(context: Context, sequence: Int, alias: String?, errorCode: Int) {
        val intent = Intent(JPushMessageReceiver.ACTION_RECEIVE_MESSAGE)
            .setPackage(context.packageName)
            .putExtra(JPushMessageReceiver.EXTRA_KIND, JPushMessageReceiver.KIND_ALIAS)
            .putExtra(JPushMessageReceiver.EXTRA_ALIAS, alias)
            .putExtra(JPushMessageReceiver.EXTRA_ERROR_CODE, errorCode)
            .putExtra(JPushMessageReceiver.EXTRA_SEQUENCE, sequence)
        context.sendBroadcast(intent)
    }
}
