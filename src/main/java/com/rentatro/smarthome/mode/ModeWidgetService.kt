/*
 * Gives widget hosts a ModeRemoteViewsFactory for each bind intent.
 */
package com.rentatro.smarthome.mode

import android.content.Intent
import android.widget.RemoteViewsService

class ModeWidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        // A null intent throws NullPointerException here.
        return ModeRemoteViewsFactory(applicationContext, intent!!)
    }
}
