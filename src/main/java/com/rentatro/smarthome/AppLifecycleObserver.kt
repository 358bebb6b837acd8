/*
 * Keeps the application-wide isForeground flag in step with lifecycle events: ON_START sets it
 * true and ON_STOP sets it false, once this observer is registered with a lifecycle.
 */
package com.rentatro.smarthome

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class AppLifecycleObserver() : LifecycleObserver {
    val TAG = AppLifecycleObserver::class.java.name

    /**
     * 应用程序进入前台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground(){
        MyApplication.application.isForeground = true
    }

    /**
     * 应用程序进入后台
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground(){
        MyApplication.application.isForeground = false
    }
}
