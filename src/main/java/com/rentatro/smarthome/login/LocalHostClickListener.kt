/*
 * Shows a chooser of three fixed server hosts when clicked and, for the chosen one, points the
 * shared network layer at it, saves it and restarts the app. For each choice the REST base URL,
 * the host used by the request interceptor and the MQTT WebSocket URL are set in memory. The host
 * and MQTT URL are then written to preferences, and LoginActivity restarts the app.
 */
package com.rentatro.smarthome.login

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.rentatro.smarthome.R
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.SPUtils

// Lets the user pick the server host, stores it and restarts the app
internal class LocalHostClickListener(private val activity: LoginActivity) : View.OnClickListener {
    /**
     * The dialog title shows the base URL currently in effect, so the user sees the active host
     * before picking another.
     */
    override fun onClick(v: View?) {
        AlertDialog.Builder(activity, R.style.MyAlterDialog)
            .setTitle(RetrofitFactory.baseUrl)
            .setItems(arrayOf("demo.vendor.example", "staging.vendor.example","admin.vendor.example")) { dialog, which ->
                when (which) {
                    // The item index follows the order of the array passed to setItems, so index 1
                    // is the second listed host; an index outside 0 to 2 matches no branch and
                    // changes nothing.
                    0 -> {
                        RetrofitFactory.baseUrl = "https://demo.vendor.example"
                        RetrofitFactory.instance.hostSelectionInterceptor
                            .host = "demo.vendor.example"
                        RetrofitFactory.mqttServerUrl = "wss://demo.vendor.example/wss/"
                        // Saved under the keys host and mqtt_host after the in-memory values are
                        // set, so code that reads these keys after the restart sees the same host
                        // that the running network layer now uses.
                        SPUtils.put(activity, "host", "demo.vendor.example")
                        SPUtils.put(activity, "mqtt_host","wss://demo.vendor.example/wss/")
                        // Restart runs before dismiss; it starts SplashActivity in a fresh task
                        // that clears the task holding this dialog's activity.
                        activity.restart()
                        dialog.dismiss()
                    }
                    1 -> {
                        RetrofitFactory.baseUrl = "https://staging.vendor.example"
                        RetrofitFactory.instance.hostSelectionInterceptor
                            .host = "staging.vendor.example"
                        RetrofitFactory.mqttServerUrl = "wss://staging.vendor.example/wss/"
                        SPUtils.put(activity, "host", "staging.vendor.example")
                        SPUtils.put(activity, "mqtt_host","wss://staging.vendor.example/wss/")
                        activity.restart()
                        dialog.dismiss()
                    }

                    2-> {
                        RetrofitFactory.baseUrl = "https://admin.vendor.example"
                        RetrofitFactory.instance.hostSelectionInterceptor
                            .host = "admin.vendor.example"
                        RetrofitFactory.mqttServerUrl = "wss://admin.vendor.example/wss/"
                        SPUtils.put(activity, "host", "admin.vendor.example")
                        SPUtils.put(activity, "mqtt_host","wss://admin.vendor.example/wss/")
                        activity.restart()
                        dialog.dismiss()
                    }
                }
            }
            .show()
    }
}
