/*
 * Wraps MeActivity's camera and album actions in runtime permission checks. Each
 * WithPermissionCheck function runs its action at once if every listed permission is held, and
 * otherwise asks the system. onRequestPermissionsResult then uses the request code to run the
 * action or its denied handler, so the activity must forward its permission results here.
 */
package com.rentatro.smarthome.me

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Codes 2 and 3 must stay distinct, or the result handler cannot tell the camera flow from the
 * album flow.
 */
private const val REQUEST_DISPATCHTAKEPICTUREINTENT = 2

private val PERMISSION_DISPATCHTAKEPICTUREINTENT = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.READ_EXTERNAL_STORAGE)

fun MeActivity.dispatchTakePictureIntentWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_DISPATCHTAKEPICTUREINTENT)) {
        dispatchTakePictureIntent()
    } else {
        ActivityCompat.requestPermissions(this,
            PERMISSION_DISPATCHTAKEPICTUREINTENT, REQUEST_DISPATCHTAKEPICTUREINTENT)
    }
}

private const val REQUEST_OPENALBUM = 3

private val PERMISSION_OPENALBUM = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

fun MeActivity.openAlbumWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPENALBUM)) {
        openAlbum()
    } else {
        ActivityCompat.requestPermissions(this,
            PERMISSION_OPENALBUM, REQUEST_OPENALBUM)
    }
}

fun MeActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // A request code not listed here does nothing.
    when (requestCode) {
        REQUEST_DISPATCHTAKEPICTUREINTENT -> {
            // The action runs only if every entry in grantResults is granted; otherwise the denied
            // handler runs.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                dispatchTakePictureIntent()
            } else {
                onCameraDenied()
            }
        }
        REQUEST_OPENALBUM -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAlbum()
            } else {
                onAlbumDenied()
            }
        }
    }
}
