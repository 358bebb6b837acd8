/*
 * Checks the camera or storage read permission before opening the scanner or the album picker, and
 * requests it when missing. Each request carries its own code. The activity forwards the grant
 * results to onRequestPermissionsResult here, which runs the pending action if granted or shows a
 * denial toast otherwise.
 */
@file:JvmName("JoinHomeActivityPermissionsDispatcher")

package com.rentatro.smarthome.login

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * These codes only need to match the when branches below; any other request code is ignored there.
 */
private const val REQUEST_JUMPTOSCAN: Int = 0

private const val REQUEST_OPENALBUM: Int = 1

private val PERMISSION_JUMPTOSCAN: Array<String> = arrayOf("android.permission.CAMERA")

private val PERMISSION_OPENALBUM: Array<String> = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun JoinHomeActivity.jumpToScanWithPermissionCheck() {
    // The spread passes the array elements as the function's vararg permissions.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_JUMPTOSCAN)) {
        this.jumpToScan()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_JUMPTOSCAN, REQUEST_JUMPTOSCAN)
    }
}

fun JoinHomeActivity.openAlbumWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENALBUM)) {
        this.openAlbum()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_OPENALBUM, REQUEST_OPENALBUM)
    }
}

// Runs the pending action if the permission was granted, otherwise reports the denial
fun JoinHomeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Each branch repeats the action that triggered the request, so the user does not have to tap
    // again after granting.
    when (requestCode) {
        REQUEST_JUMPTOSCAN -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                this.jumpToScan()
            } else {
                this.onCameraDenied()
            }
        }
        REQUEST_OPENALBUM -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                this.openAlbum()
            } else {
                this.onAlbumDenied()
            }
        }
    }
}
