/*
 * Gates opening the album behind READ_EXTERNAL_STORAGE. It opens the album at once when the
 * permission is held; otherwise it requests it under code 6. When ScanActivity forwards the
 * answer, it opens the album or shows the denial toast.
 */
@file:JvmName("ScanActivityPermissionsDispatcher")

package com.rentatro.smarthome.login

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private const val REQUEST_OPENALBUM = 6
private val PERMISSION_OPENALBUM = arrayOf("android.permission.READ_EXTERNAL_STORAGE")

fun ScanActivity.openAlbumWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENALBUM)) {
        openAlbum()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_OPENALBUM,
                REQUEST_OPENALBUM)
    }
}

fun ScanActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_OPENALBUM -> {
            // Passes only when every result is granted.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAlbum()
            } else {
                onAlbumDenied()
            }
        }
    }
}
