/*
 * Supplies RemoteViews rows for a collection widget through the
 * RemoteViewsService.RemoteViewsFactory callbacks. ModeWidgetService creates it with the
 * application context and the intent it was bound with.
 */
package com.rentatro.smarthome.mode

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Only the context is kept as a property.
 */
class ModeRemoteViewsFactory(private val context: Context, intent: Intent) : RemoteViewsService.RemoteViewsFactory {
    override fun onCreate() {
        TODO("Not yet implemented")
    }

    override fun getLoadingView(): RemoteViews? {
        TODO("Not yet implemented")
    }

    override fun getItemId(position: Int): Long {
        TODO("Not yet implemented")
    }

    override fun onDataSetChanged() {
        TODO("Not yet implemented")
    }

    override fun hasStableIds(): Boolean {
        TODO("Not yet implemented")
    }

    override fun getViewAt(position: Int): RemoteViews? {
        TODO("Not yet implemented")
    }

    override fun getCount(): Int {
        TODO("Not yet implemented")
    }

    override fun getViewTypeCount(): Int {
        TODO("Not yet implemented")
    }

    override fun onDestroy() {
        TODO("Not yet implemented")
    }
}
