// Stand-in for the EZVIZ camera SDK (not served): the live-view player of one camera. Cameras are devices, so no
// video is decoded: starting play checks the camera against EZOpenSDK's device registry (access token, device,
// online, camera number, verify code) and reports success (message 102) or failure (103, obj ErrorInfo) to the
// Handler, as the SDK's player does.
package com.videogo.openapi

import android.os.Handler
import android.view.SurfaceHolder
import com.ezviz.stream.EZStreamClientManager

class EZPlayer internal constructor(
    private val sdk: EZOpenSDK,
    private val deviceSerial: String,
    private val cameraNo: Int
) {
    private var handler: Handler? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var verifyCode: String? = null
    private var playing = false
    private var soundOpen = false

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    fun setSurfaceHold(holder: SurfaceHolder?) {
        surfaceHolder = holder
    }

    fun setPlayVerifyCode(verifyCode: String?) {
        this.verifyCode = verifyCode
    }

    fun startRealPlay(): Boolean {
        val error = sdk.checkPlay(deviceSerial, cameraNo, verifyCode)
        playing = error == null
        if (playing) {
            EZStreamClientManager.create(sdk.application).addToken("$deviceSerial/$cameraNo")
        }
        handler?.let {
            it.sendMessage(
                if (error == null) it.obtainMessage(MSG_REALPLAY_PLAY_SUCCESS)
                else it.obtainMessage(MSG_REALPLAY_PLAY_FAIL, error)
            )
        }
        return playing
    }

    fun stopRealPlay(): Boolean {
        val wasPlaying = playing
        playing = false
        return wasPlaying
    }

    /** There is no audio here; the player only keeps whether sound is on. */
    fun openSound(): Boolean {
        soundOpen = true
        return true
    }

    fun closeSound(): Boolean {
        soundOpen = false
        return true
    }

    fun release() {
        stopRealPlay()
        handler = null
        surfaceHolder = null
    }

    private companion object {
        const val MSG_REALPLAY_PLAY_SUCCESS = 102
        const val MSG_REALPLAY_PLAY_FAIL = 103
    }
}
