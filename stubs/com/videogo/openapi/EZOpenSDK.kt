// Stand-in for the EZVIZ camera SDK (not served). Cameras are devices: the device list comes from the open platform
// (POST <server>/api/lapp/device/list with the access token; the server is the system property ezviz.apiServer, which
// the cloud stand-in sets, else EZVIZ's own) and is kept in the registry `devices` (with `verifyCodes` for encrypted
// devices), which snapshots and the player use. Cloud calls need an access token (setAccessToken) and throw
// BaseException otherwise.
package com.videogo.openapi

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.gson.JsonParser
import com.videogo.errorlayer.ErrorInfo
import com.videogo.exception.BaseException
import com.videogo.openapi.bean.EZCameraInfo
import com.videogo.openapi.bean.EZDeviceInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EZOpenSDK private constructor(internal val application: Application) {
    /** The camera devices of the account, in list order. */
    val devices: MutableList<EZDeviceInfo> = CopyOnWriteArrayList()
    /** Verify codes of encrypted devices, by device serial. */
    val verifyCodes: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile
    private var accessToken: String? = null

    fun setAccessToken(accessToken: String?) {
        this.accessToken = accessToken
    }

    /** Page [page] (from 0) of [pageSize] devices. */
    fun getDeviceList(page: Int, pageSize: Int): List<EZDeviceInfo> {
        requireToken()
        return fetchDevices(page, pageSize)
    }

    fun getDeviceInfo(deviceSerial: String?): EZDeviceInfo {
        requireToken()
        return fetchDevices(0, 1000).firstOrNull { it.deviceSerial == deviceSerial }
            ?: throw BaseException("no device $deviceSerial", ERROR_NO_DEVICE)
    }

    /** One page of the account's devices from the open platform; the registry learns them. */
    private fun fetchDevices(page: Int, pageSize: Int): List<EZDeviceInfo> {
        val server = System.getProperty("ezviz.apiServer") ?: "https://open.ys7.com"
        val answer = try {
            val conn = URL("$server/api/lapp/device/list").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val form = "accessToken=${URLEncoder.encode(accessToken, "UTF-8")}&pageStart=$page&pageSize=$pageSize"
            conn.outputStream.use { it.write(form.toByteArray()) }
            conn.inputStream.use { JsonParser.parseString(String(it.readBytes(), Charsets.UTF_8)).asJsonObject }
        } catch (e: Exception) {
            throw BaseException("open platform unreachable: $e", ERROR_NETWORK)
        }
        if (answer.get("code")?.asString != "200") throw BaseException(answer.get("msg")?.asString, ERROR_NO_TOKEN)
        return answer.getAsJsonArray("data").map { it.asJsonObject }.map { d ->
            val serial = d.get("deviceSerial").asString
            val name = d.get("deviceName").asString
            val channels = d.get("channels").asInt
            val cameras = (1..channels).map { EZCameraInfo(serial, it, if (channels == 1) name else "通道$it") }
            val device = EZDeviceInfo(serial, name, d.get("status").asInt, cameras)
            devices.removeAll { it.deviceSerial == serial }
            devices.add(device)
            d.get("verifyCode")?.takeIf { it.isJsonPrimitive }?.let { verifyCodes[serial] = it.asString } ?: verifyCodes.remove(serial)
            device
        }
    }

    /** Takes a snapshot of the camera and returns the path of the picture file. */
    fun captureCamera(deviceSerial: String?, cameraNo: Int): String {
        requireToken()
        val device = findDevice(deviceSerial) ?: throw BaseException("no device $deviceSerial", ERROR_NO_DEVICE)
        if (device.status != 1) throw BaseException("device $deviceSerial offline", ERROR_OFFLINE)
        // The camera has no picture here: the snapshot is a dark frame with the device name and the time.
        val bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.DKGRAY)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 18f }
        canvas.drawText(device.deviceName ?: device.deviceSerial, 12f, 30f, paint)
        canvas.drawText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()), 12f, 168f, paint)
        val dir = File(application.cacheDir, "ezviz").apply { mkdirs() }
        val file = File(dir, "${device.deviceSerial}_$cameraNo.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bitmap.recycle()
        return file.absolutePath
    }

    fun createPlayer(deviceSerial: String?, cameraNo: Int?): EZPlayer? {
        if (deviceSerial == null || cameraNo == null) return null
        return EZPlayer(this, deviceSerial, cameraNo)
    }

    /** Why this camera can't be played with this verify code, or null if it can. */
    internal fun checkPlay(deviceSerial: String, cameraNo: Int, verifyCode: String?): ErrorInfo? {
        if (accessToken.isNullOrEmpty()) return ErrorInfo(ERROR_NO_TOKEN, "no access token")
        val device = findDevice(deviceSerial) ?: return ErrorInfo(ERROR_NO_DEVICE, "no device $deviceSerial")
        if (device.status != 1) return ErrorInfo(ERROR_OFFLINE, "device $deviceSerial offline")
        if (device.cameraInfoList.none { it.cameraNo == cameraNo }) {
            return ErrorInfo(ERROR_NO_CAMERA, "no camera $cameraNo on $deviceSerial")
        }
        val code = verifyCodes[deviceSerial] ?: return null
        if (verifyCode.isNullOrEmpty()) return ErrorInfo(ERROR_VERIFY_CODE_NEEDED, "verify code needed")
        if (verifyCode != code) return ErrorInfo(ERROR_VERIFY_CODE_WRONG, "verify code wrong")
        return null
    }

    private fun findDevice(deviceSerial: String?) = devices.firstOrNull { it.deviceSerial == deviceSerial }

    private fun requireToken() {
        if (accessToken.isNullOrEmpty()) throw BaseException("no access token", ERROR_NO_TOKEN)
    }

    companion object {
        // Error codes of this stand-in; the two verify-code ones are those the app's CameraActivity acts on.
        private const val ERROR_NO_TOKEN = 1
        private const val ERROR_NO_DEVICE = 2
        private const val ERROR_OFFLINE = 3
        private const val ERROR_NO_CAMERA = 4
        private const val ERROR_NETWORK = 5
        private const val ERROR_VERIFY_CODE_NEEDED = 400035
        private const val ERROR_VERIFY_CODE_WRONG = 400036

        @Volatile
        private var instance: EZOpenSDK? = null

        /** Sets the SDK up for [application]; the first call makes the instance. */
        @JvmStatic
        @Synchronized
        fun initLib(application: Application, @Suppress("UNUSED_PARAMETER") appKey: String): Boolean {
            if (instance == null) instance = EZOpenSDK(application)
            return true
        }

        @JvmStatic
        fun getInstance(): EZOpenSDK = instance ?: throw IllegalStateException("EZOpenSDK.initLib has not been called")
    }
}
