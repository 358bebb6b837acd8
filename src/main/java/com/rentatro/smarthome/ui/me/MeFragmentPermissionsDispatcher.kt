/*
 * Lets call run only while CALL_PHONE is held. callWithPermissionCheck calls at once or asks for
 * the permission, and the result handler calls if request code 4 comes back granted. A denial does
 * nothing.
 */
package com.rentatro.smarthome.ui.me

import permissions.dispatcher.PermissionUtils

private const val REQUEST_CALL = 4
private val PERMISSION_CALL = arrayOf("android.permission.CALL_PHONE")

fun MeFragment.callWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_CALL)) {
        call()
    } else {
        requestPermissions(PERMISSION_CALL, REQUEST_CALL)
    }
}

fun MeFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
		  REQUEST_CALL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                call()
            }
        }
    }
}
