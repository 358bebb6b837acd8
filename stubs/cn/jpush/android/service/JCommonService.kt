// Stand-in for the JPush SDK (not served): the push service base class an app subclasses. Push itself is a remote
// service that is not rebuilt, so this is a plain Service that binds to nothing.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
