/*
 * Provides extension functions that gate MainActivity.call() behind the CALL_PHONE permission.
 * callWithPermissionCheck calls at once if the permission is held; otherwise it asks the system.
 * onRequestPermissionsResult then calls only on this request code with all permissions granted.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.rentatro.smarthome.home

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

private val PERMISSION_CALL = arrayOf(Manifest.permission.CALL_PHONE)

private const val REQUEST_CALL = 2

fun MainActivity.callWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CALL)) {
        call()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_CALL, REQUEST_CALL)
    }
}

/**
 * This acts only if the activity forwards its result here. Other request codes are ignored, and a
 * denial leaves call() unrun.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CALL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                call()
            }
        }
    }
}
