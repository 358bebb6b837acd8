/*
 * Forwards the Paho Android service's trace callbacks to Android's log at debug level under one
 * fixed "MQTT" tag, prefixing the caller's tag and adding any exception on a new line.
 */
package com.rentatro.smarthome.mqtt

import android.util.Log

import org.eclipse.paho.android.service.MqttTraceHandler

class CustomMqttLog:MqttTraceHandler {

    private val TAG = "MQTT"

    override fun traceDebug(tag: String?, message: String?) {
        Log.d(TAG, "$tag - $message")
    }

    override fun traceException(tag: String?, message: String?, e: Exception?) {
        Log.d(TAG, "$tag - $message \n$e")
    }

    override fun traceError(tag: String?, message: String?) {
        Log.d(TAG, "$tag - $message")
    }

}
