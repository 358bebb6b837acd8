/*
 * Runs an Android foreground service that keeps one MQTT connection for the hub whose ids are
 * stored in shared preferences. Start intents with the connect or disconnect action drive
 * connectToServer and disconnectFromServer, and bound callers reach the instance through
 * LocalBinder to call the publish methods. Those methods serialize a Message or ModeMessage to
 * JSON and send it to the up topic. The Paho callback subscribes to the down topic on each connect
 * or reconnect and feeds every arriving payload to mqttParse, which dispatches on its type to the
 * app managers and EventBus. connectToServer must run before any publish, because it sets the
 * client, the topics and userId.
 */
package com.rentatro.smarthome.mqtt

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.R
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.mqtt.CmdDetail
import com.rentatro.smarthome.beans.mqtt.Message
import com.rentatro.smarthome.beans.mqtt.ModeMessage
import com.rentatro.smarthome.beans.mqtt.ModePayload
import com.rentatro.smarthome.beans.mqtt.Payload
import com.rentatro.smarthome.beans.mqtt.down.AckCmdMessage
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.mqtt.down.DownMessage
import com.rentatro.smarthome.beans.mqtt.down.EventMessage
import com.rentatro.smarthome.beans.mqtt.down.LeaveMessage
import com.rentatro.smarthome.beans.mqtt.down.MemberMessage
import com.rentatro.smarthome.beans.mqtt.down.RefreshMessage
import com.rentatro.smarthome.beans.mqtt.down.ReportMessage
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.Util
import com.videogo.util.ConnectionDetector
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus
import java.util.Date

class JJMqttService : Service() {
    companion object{
        const val TAG = "JJMqttService"
        const val MQTT_CONNECT = "mqtt_connect"
        const val MQTT_DISCONNECT = "mqtt_disconnect"
        const val MSG_ARRIVE = "msg_arrive"
        const val CONNECTION_LOST = "CONNECTION_LOST"
        const val CONNECTION_FAILURE = "CONNECTION_FAILURE"
        const val CONNECTION_SUCCESS = "CONNECTION_SUCCESS"
        const val DISCONNECT_SUCCESS = "DISCONNECT_SUCCESS"
        const val DISCONNECT_FAIL = "DISCONNECT_FAIL"
        /*cmd类型*/
        const val CMD = "cmd"
        val REPORT = "report"
        const val REFRESH = "refresh"
        const val MODE = "mode"
        val ACK_CMD = "ack_cmd"
        val ACK_REFRESH = "ack_refresh"
        val ACK_MODE = "ack_mode"
        val ACK_MODE_RUN_SUCCESS = "ack_mode_run_success"//暂不用
        val ACK_MODE_RUN_FAIL = "ack_mode_run_fail"//暂不用
        val ACK_MODE_UPDATE_SUCCESS = "ack_mode_update_success"//暂不用
        val ACK_MODE_UPDATE_FAIL = "ack_mode_update_fail"//暂不用
        val ACK_SCAN_NETWORK = "ack_scan_network"//暂不用
        val DEVICE_CONNECTION = "device_connection"//暂不用
        val SECURITY = "security_report"//暂不用
        val MEMBER_JION = "join"//加入
        val MEMBER_LEAVE = "leave"
        val EVENT = "event"//事件

        /*cmd操作*/
        const val RUN = "run"
        const val UPDATE = "update"
        const val DELETE = "delete"
        /*用来校准*/
        var timeShift: Long = 0L
        /**
         * ver is sent as the version field of every outgoing message, and timeShift, declared just
         * above, is added to the local clock for its timestamp; timeShift stays 0 until something
         * assigns it.
         */
        var ver = 1
        const val SUCCESS = "命令执行成功"
        const val PART_SUCCESS = "部分命令执行成功"
        const val FAILED = "命令执行失败"
        const val INVALID = "命令无效，请检查设备是否连接"
        const val BUSY = "设备忙，稍后再试"
        const val TIMEROUT_HUB = "设置超时"
        const val PENDING = "等待中"
        const val TIMEOUT = "网络缓慢，请稍后再试"
        const val NONE = "内部错误"
    }
    /**
     * Empty until connectToServer loads it; it names both topics and is sent as the hub id in
     * every outgoing message.
     */
    var hubId = ""
    val gson = Gson()
    /**
     * Lazy, so the Context-dependent builder is created on the first onStartCommand; it supplies
     * the notification required by startForeground.
     */
    private val builder by lazy { NotificationCompat.Builder(this,"smart_home_push").setContentTitle(getString(R.string.app_name)) }
    private lateinit var userId: String
    private lateinit var token: String
    private lateinit var homeId: String
    /**
     * Set only by connectToServer, so publishing or subscribing before the first connect throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var TOPIC_UP: String
    private lateinit var TOPIC_DOWN: String
    private val mBinder = LocalBinder()
    /**
     * Replaced on every connect; the previous instance is disconnected and closed asynchronously.
     */
    private lateinit var mqttClient: MqttAndroidClient

    /**
     * Maps the numeric result code of ack messages to user-facing text, so a result of "3" becomes
     * the device-busy text; codes absent from the map fall back to a failure text at each lookup.
     */
    val ackResults = mutableMapOf(
        0 to "执行成功",
        1 to "命令无效，请检查设备是否连接",
        2 to "执行失败",
        3 to "设备忙，请稍后再试",
        4 to "部分命令执行成功",
        5 to "设置超时",
        6 to "等待中",
        10000 to "网络缓慢，请稍后再试",
        -10000 to "内部错误"
    )
    /**
     * startForeground runs before the null check, so every start, including a restart with no
     * intent, posts the notification first.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG,"onStartCommand")
        startForeground(1, builder.build())
        // A null intent arrives when the system restarts the service after killing it; the service
        // then stops instead of reconnecting.
        if (intent == null) {
            Log.e(TAG, "Null intent in onStartCommand, returning START_NOT_STICKY")
            stopSelf()
            return START_NOT_STICKY
        }

        // Any action other than connect or disconnect leaves the service running in the foreground
        // and changes nothing.
        val action = intent.action!!
        if (MQTT_CONNECT == action) {
            connectToServer()
        } else if (MQTT_DISCONNECT == intent.action) {
            disconnectFromServer()
        }
        // The base Service returns START_STICKY on current API levels, so a killed service comes
        // back with the null intent handled above.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onDestroy() {
        Log.e(TAG,"onDestroy")
        // Removes the foreground notification together with the service, but only on API 26 and
        // above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true)
        super.onDestroy()
    }

    /**
     * Lets in-process callers get the running service object directly and call its public publish
     * and disconnect methods.
     */
    inner class LocalBinder : Binder() {
        fun getService(): JJMqttService {
            return this@JJMqttService
        }
    }

    private fun connectToServer() {
        Log.e(TAG,"connectToServer")
        // Preferences are reread on each connect so a changed user, token or hub takes effect;
        // missing keys give empty strings.
        userId = SPUtils.get(this, "userId", "") as String
        token = SPUtils.get(this, "token", "") as String
        homeId = SPUtils.get(this,"homeId","") as String
        hubId = SPUtils.get(this,"hubId","") as String
        TOPIC_DOWN = "mdown/$hubId"
        TOPIC_UP = "mup/$hubId"

        val options = MqttConnectOptions()
        // A 30-second connect timeout and 50-second keep-alive; automatic reconnect plus a
        // non-clean session lets the broker keep this client's subscription and queued QoS 1 and 2
        // messages across reconnects.
        options.connectionTimeout = 30
        options.isAutomaticReconnect = true
        options.isCleanSession = false
        options.keepAliveInterval = 50
        // The broker login is the user id with a "usr:" prefix, and the stored token is the
        // password.
        options.userName = "usr:$userId"
        options.password = token.toCharArray()

        // The old client is captured before mqttClient is reassigned below; both listener branches
        // release and close it, so it is torn down whether or not its disconnect succeeds.
        if (::mqttClient.isInitialized) {
            val oldClient = mqttClient
            try {
                oldClient.disconnect(this, object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        oldClient.unregisterResources()
                        oldClient.close()
                    }
                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        oldClient.unregisterResources()
                        oldClient.close()
                    }
                })
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }
        // The client id is userId followed by the current epoch milliseconds, so each connect uses
        // a new id and does not take over the session of the client being closed.
        mqttClient = MqttAndroidClient(this, "wss://mqtt.example/", userId + Date().time)
        // The callback is set before connect so connectComplete fires for the first connection as
        // well as for automatic reconnects.
        mqttClient.setCallback(CustomMqttCallback())
        mqttClient.setTraceEnabled(true)
        mqttClient.setTraceCallback(CustomMqttLog())
        try {
            // The listener only reports the outcome over EventBus; subscribing is done in
            // connectComplete.
            mqttClient.connect(options, this,object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.e("mqtt","Success connecting to server...")
                    EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_SUCCESS))
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e("mqtt","Error on connecting to server... retry?: " + exception!!.toString())
                    EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_FAILURE))
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error connect:" + e.message)
        }
    }
    /**
     * 断开mqtt，释放资源
     * */
    fun disconnectFromServer() {
        // On success the client is released and the service stops itself; on failure the client
        // stays open and the service keeps running. Calling this before any connect throws on the
        // uninitialized client, which the catch below logs.
        Log.e(TAG,"disconnectFromServer")
        try {
            mqttClient.disconnect(this, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.e("mqtt","Disconnected from server attempt success...")
                    mqttClient.unregisterResources()
                    mqttClient.close()
                    EventBus.getDefault().post(MessageWrap.getInstance(DISCONNECT_SUCCESS))
                    this@JJMqttService.stopSelf()
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e("mqtt","Failure on triying to disconnect: $exception")
                    EventBus.getDefault().post(MessageWrap.getInstance(DISCONNECT_FAIL))
                }
            })
        } catch (e: Exception) {
            Log.e(TAG,e.toString())
        }
    }

    /**
     *订阅mdown/hubId
     * */
    private fun subscribeToTopic() {
        Log.e("mqtt","Subscribing to topic $TOPIC_DOWN")
        try {
            // QoS 0 asks the broker for at-most-once delivery of down-topic messages.
            mqttClient.subscribe(TOPIC_DOWN, 0)
        } catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error subscribe:" + e.message)
        }
    }
    /**
     * 发布单个mqtt命令
     * */
    fun publishSingleCmd(type: String, device: Device, key: String, value: Int, callback:()->Unit){
        // callback runs only on the two early exits, so the caller can reset its UI; when a
        // command is sent, its outcome arrives later as an ack_cmd message in mqttParse.
        if(!ConnectionDetector.isNetworkAvailable(this)){
            Toast.makeText(this,"当前网络不佳，请稍后再试",Toast.LENGTH_SHORT).show()
            callback()
            return
        }
        //设备未连接不允许控制
        if(device.connection != 1) {
            callback()
            return
        }
        // The single command is wrapped in a list so it has the same Payload shape that publishCmd
        // sends.
        val list = mutableListOf<CmdDetail>()
        val cmdDetail = CmdDetail(type,device._id,key,value)
        list.add(cmdDetail)
        val payload = Payload(list)
        publish(CMD,payload)
    }
    /**
     * 发布多命令
     * */
    fun publishCmd(cmdDetails: List<CmdDetail>, callback: () -> Unit){
        // Unlike publishSingleCmd, there is no per-device connection check here; every detail is
        // sent as given.
        if(!ConnectionDetector.isNetworkAvailable(this)){
            Toast.makeText(this,"当前网络不佳，请稍后再试",Toast.LENGTH_SHORT).show()
            callback()
            return
        }
        val payload = Payload(cmdDetails)
        publish(CMD,payload)
    }
    /**
     * 发布mqtt命令
     * */
    fun publish(type: String, payload:Payload) {
        // Date() is read twice: the timestamp field gets local time plus timeShift, while the
        // string field gets the unshifted milliseconds, so with timeShift 500 and a clock of 1000
        // the fields are 1500 and "1000".
        val message = Message(type,ver,Date().time + timeShift,hubId,userId,Date().time.toString(),payload)
        val sendMsg = gson.toJson(message)
        Log.e("mqtt","publish:$sendMsg")
        try{
            val encoded = MqttMessage()
            // Kotlin's toByteArray encodes UTF-8, and a new Paho MqttMessage defaults to QoS 1.
            val byte =  sendMsg.toByteArray()
            encoded.payload = byte
            mqttClient.publish(TOPIC_UP,encoded)
        }catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error Publishing:" + e.message)
        }
    }
    /**
     *向mup/hubId发布运行模式
     * @param modeId is mode _id
     * */
    fun publishMode(modeId: String, callback: () -> Unit){
        if(!ConnectionDetector.isNetworkAvailable(this)){
            Toast.makeText(this,"当前网络不佳，请稍后再试",Toast.LENGTH_SHORT).show()
            callback()
            return
        }

        // Uses the same envelope as publish but carries a ModePayload that asks the hub to run the
        // given mode.
        val message = ModeMessage(MODE,ver,Date().time + timeShift,hubId,userId,Date().time.toString(),ModePayload(modeId,RUN))
        val sendMsg = gson.toJson(message)
        Log.e("mqtt","publish:$sendMsg")
        try{
            val encoded = MqttMessage()
            val byte =  sendMsg.toByteArray()
            encoded.payload = byte
            mqttClient.publish(TOPIC_UP,encoded)
        }catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error Publishing:" + e.message)
        }
    }
    /**
     * 解析mqtt下发信息
     * */
    fun mqttParse(payload: String) {
        Log.e("mqttParse:",payload)
        // The first parse reads only the type; each branch then parses the payload again into its
        // specific class, and unknown types are ignored.
        val downMessage = gson.fromJson(payload, DownMessage::class.java)

        if (downMessage.type == REPORT) {
            /*设备状态上报，解析成对象*/
            val reportMessage = gson.fromJson(payload,ReportMessage::class.java)
            val reportPayload = reportMessage.payload
            if(reportPayload != null){
                val reportDevices = reportPayload.devices
                if(reportDevices != null){
                    MyApplication.deviceManager.updateByMqtt(reportDevices) {
                        EventBus.getDefault().post(MessageWrap.getInstance(REPORT))
                    }
                }
            }
        }else if (downMessage.type == ACK_CMD){
            val ackCmdMessage = gson.fromJson(payload,AckCmdMessage::class.java)
            if(ackCmdMessage.senderId == userId){
                // A missing result counts as 0 (success); the toast is shown only for this user's
                // own commands, while the ack event is posted for every sender.
                val result = ackCmdMessage.result?.toInt() ?: 0
                if (result != 0) {
                    Toast.makeText(this,ackResults[result] ?: "执行失败",Toast.LENGTH_SHORT).show()
                }
            }
            EventBus.getDefault().post(MessageWrap.getInstance(ACK_CMD, ackCmdMessage))
        }else if (downMessage.type == ACK_MODE){
            val ackModeMessage = gson.fromJson(payload, AckModeMessage::class.java)
            // A null result also differs from 0, so it gets the failure text; a result of 0 leaves
            // resultMsg as parsed.
            if (ackModeMessage.result?.toInt() != 0) {
                ackModeMessage.resultMsg = ackModeMessage.result?.let { ackResults[it.toInt()] } ?: "执行失败"
            }
            EventBus.getDefault().post(MessageWrap.getInstance(ACK_MODE, ackModeMessage))
        }else if (downMessage.type == REFRESH) {
            val refreshMessage = gson.fromJson(payload, RefreshMessage::class.java)
            // For a home target the home is refetched and REFRESH is posted only in the success
            // callback; an alarm update only marks alarms as unread.
            if (refreshMessage?.payload?.target == "home") {
                MyApplication.homeManager.getHome(Util.getAppInfo(this), userId, token, {
                    EventBus.getDefault().post(MessageWrap.getInstance(REFRESH))
                }, {})
            } else if (refreshMessage?.payload?.target == "alarm"){
                if (refreshMessage?.payload?.method == UPDATE) {
                    MyApplication.alarmManager.setUnReadAlarm()
                }
            }
        }else if (downMessage.type == MEMBER_LEAVE) {
            val leaveMessage = gson.fromJson(payload, LeaveMessage::class.java)
            // If the member who left is this user, subscribers are told through MEMBER_LEAVE;
            // otherwise the home is reloaded to pick up the new member list.
            if (userId == leaveMessage?.payload?._id) {
                EventBus.getDefault().post(MessageWrap.getInstance(MEMBER_LEAVE))
            } else {
                MyApplication.homeManager.getHome(Util.getAppInfo(this), userId, token, {}, {})
            }
        }else if (downMessage.type == MEMBER_JION) {
            val memberJoinMessage = gson.fromJson(payload, MemberMessage::class.java)
            // A join by this user is ignored; any other member's join triggers a home reload.
            if (memberJoinMessage != null && memberJoinMessage.payload?._id != userId) {
                MyApplication.homeManager.getHome(Util.getAppInfo(this), userId, token, {}, {})
            }
        }else if (downMessage.type == EVENT) {
            val eventMessage = gson.fromJson<EventMessage>(payload, EventMessage::class.java)
            EventBus.getDefault().post(MessageWrap.getInstance(EVENT,eventMessage))
        }
    }

    /**
     * Bridges Paho's connection and message events into this service's parsing and EventBus
     * messages.
     */
    inner class CustomMqttCallback : MqttCallbackExtended{
        override fun connectionLost(cause: Throwable?) {
            Log.e("mqtt","ConnectionLost $cause")
            EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_LOST))
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            Log.e("mqtt","Arrived message on topic $topic")
            // The payload bytes are decoded as UTF-8, and MSG_ARRIVE is posted only after
            // mqttParse has returned.
            val msg = String(message!!.payload)
            mqttParse(msg)
            EventBus.getDefault().post(MessageWrap.getInstance(MSG_ARRIVE))
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            Log.e("mqtt","deliveryComplete")
        }

        /**
         * Runs on the first connect and on every automatic reconnect, so the subscription is
         * redone and a refresh request with an empty Payload is sent each time.
         */
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            Log.e("mqtt","connectComplete")
            subscribeToTopic()
            publish(REFRESH, Payload())
        }
    }
}
