/*
 * Extension functions that open the album for RepairActivity only after both storage read and
 * write permissions are granted. If either is missing, they request both, and the activity must
 * forward its permission result to onRequestPermissionsResult here. JvmName exposes these
 * functions to Java under this class name.
 */
@file:JvmName("RepairActivityPermissionsDispatcher")

package com.rentatro.smarthome.repair

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_OPENALBUM = 5

private val PERMISSION_OPENALBUM = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

fun RepairActivity.openAlbumWithPermissionCheck() {
    // If both permissions are already held, the album opens at once with no dialog.
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENALBUM)) {
        openAlbum()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_OPENALBUM, REQUEST_OPENALBUM)
    }
}

fun RepairActivity.onRequestPermissionsResult(
    requestCode: Int,
    grantResults: IntArray
) {
    // Results for any other request code are ignored.
    when (requestCode) {
        REQUEST_OPENALBUM -> {
            // Every entry must be granted, so a single denial leads to onAlbumDenied.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAlbum()
            } else {
                onAlbumDenied()
            }
        }
    }
}
