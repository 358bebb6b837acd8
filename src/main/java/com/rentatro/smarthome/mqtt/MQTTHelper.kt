/*
 * Connects the app to a cloud MQTT broker and, when available, to a local hub broker, sends JSON
 * commands to them, and turns incoming JSON into app state updates and EventBus events. initData
 * has to run first: it loads the user id, token, hub id and home id from SPUtils and builds the
 * topic strings that every connect, subscribe and publish call uses. Device and mode commands go
 * to the local client whenever its status field is 1. Otherwise they pass a network check and a
 * hub status check before using the server client. Messages from both clients go through
 * mqttParse, which updates hubConnectStatus, shows toasts for the user's own command results,
 * refreshes the device, home and alarm managers, and posts events for the UI.
 */
package com.rentatro.smarthome.mqtt

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.base.MessageWrap
import com.rentatro.smarthome.beans.home.OperateRecord
import com.rentatro.smarthome.beans.mqtt.CmdDetail
import com.rentatro.smarthome.beans.mqtt.CmdProperty
import com.rentatro.smarthome.beans.mqtt.HomeUpMsg
import com.rentatro.smarthome.beans.mqtt.Message
import com.rentatro.smarthome.beans.mqtt.ModeMessage
import com.rentatro.smarthome.beans.mqtt.ModePayload
import com.rentatro.smarthome.beans.mqtt.Payload
import com.rentatro.smarthome.beans.mqtt.RoomMessage
import com.rentatro.smarthome.beans.mqtt.RoomPayload
import com.rentatro.smarthome.beans.mqtt.down.AckCmdMessage
import com.rentatro.smarthome.beans.mqtt.down.AckModeMessage
import com.rentatro.smarthome.beans.mqtt.down.AckRoomMessage
import com.rentatro.smarthome.beans.mqtt.down.ConnectionMessage
import com.rentatro.smarthome.beans.mqtt.down.DownMessage
import com.rentatro.smarthome.beans.mqtt.down.EventMessage
import com.rentatro.smarthome.beans.mqtt.down.LeaveMessage
import com.rentatro.smarthome.beans.mqtt.down.MemberMessage
import com.rentatro.smarthome.beans.mqtt.down.RefreshMessage
import com.rentatro.smarthome.beans.mqtt.down.ReportMessage
import com.rentatro.smarthome.beans.template.Device
import com.rentatro.smarthome.config.DeviceConfig
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.splash.SplashActivity
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.SPUtils
import com.rentatro.smarthome.util.TimeUtil
import com.rentatro.smarthome.util.Util
import com.videogo.util.ConnectionDetector

import java.util.ArrayList
import java.util.Date

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.greenrobot.eventbus.EventBus

/**
 * Uses one Context to create clients, to subscribe and publish, to show toasts and to start
 * activities. Each client field is replaced whenever its connect method runs.
 */
class MQTTHelper(private val context: Context) {

    /**
     * Builds outgoing messages and parses incoming ones, including the two passes that mqttParse
     * makes over each payload.
     */
    private val gson = Gson()

    /**
     * Stays null until connect runs. While it is null, publish and subscribe calls on it do
     * nothing.
     */
    private var mqttClient: MqttAndroidClient? = null
    /**
     * These four values stay empty strings until initData copies them from preferences. They are
     * used as the login name and password and to build the topics.
     */
    private var mUserId = ""
    private var mToken = ""
    private var mHubId = ""
    private var mHomeId = ""
    /**
     * Incoming messages arrive on topicDown and topicHome, and outgoing messages go to topicUp and
     * topicHomeUp. For example, hub id H1 gives topicDown "mdown/H1" and topicUp "mup/H1".
     */
    private var topicDown = ""
    private var topicHome = ""
    private var topicUp = ""
    private var topicHomeUp = ""
    /**
     * Added to the local milliseconds in each outgoing timestamp. It stays 0 until other code
     * assigns it, and mqttLocalHubTimeShift does the same for the local client.
     */
    var mqttTimeShift = 0L
    var mqttLocalHubTimeShift = 0L
    /**
     * Starts at 1, so server commands are allowed until a device_connection report sets it to 0.
     * Only the value 0 blocks the server path in the three send methods.
     */
    var hubConnectStatus = 1 //1为连接，0为断开
    /**
     * -1 means no connect attempt has finished yet. Initial success or an automatic reconnect sets
     * it to 1, and a failed connect sets it to 0.
     */
    var mqttConnectStatus = -1 //1为连接，0为断开
    /**
     * Only the value 1 sends device and mode commands to the local client. A failed local connect
     * or a lost local connection sets it to 0.
     */
    var mqttConnectStatusForLocalHub = -1 //1为连接，0为断开
    /**
     * Set by connectionLost and cleared by connectComplete or by any arriving message on the
     * server client.
     */
    var connnectLost = false
    /**
     * Overwritten by every device command. A later ack with result 0 then shows a success toast
     * only when this is false. Room command acks read whatever the last device command left here.
     */
    private var hasStatus = true// 控制是否进行Toast提示
    /**
     * Holds the token from the last "connected" hub report. setHubStatus compares it against later
     * "disconnected" reports.
     */
    private var deviceConnectToken = "" //用于判断网关是否切换

    /**
     * Maps ack result codes to user messages. mqttParse uses a generic failure text for codes not
     * listed here. For example, -97 selects the offline-device text, while -11 falls back to the
     * generic text.
     */
    val ackResults = mutableMapOf(
        0 to "执行成功",
        -1 to "命令解析失败",
        -2 to "命令执行失败",
        -3 to "中控正忙，稍后重试",
        -4 to "部分命令执行成功",
        -5 to "命令执行超时无回复",
        -6 to "命令参数无效",
        -7 to " 目标情景模式不存在（执行情景模式操作）",
        -8 to "情景模式正在被执行中（执行情景模式操作）",
        -10 to "没有播放列表",
        -96 to "命令被其他操作终止",
        -97 to "目标设备离线",
        -98 to "中控设定进程未启动",
        -99 to "目标设备不支持当前命令",
        10000 to "网络缓慢，请稍后再试",
        -10000 to "内部错误"
    )


    companion object {
        const val TAG = "MQTTHelper"
        // Passed as the second constructor argument of every outgoing message built here.
        const val ver = 1
        const val CMD = "cmd"
        const val MODE = "mode"
        const val REFRESH = "refresh"
        const val ROOM_CMD = "room_cmd"
        // Sent inside ModePayload with each mode command.
        const val RUN = "run"//情景模式开始运行标志

        val ACK_MODE_RUN_SUCCESS = "ack_mode_run_success"//情景模式运行成功
        val ACK_MODE_RUN_FAIL = "ack_mode_run_fail"//情景模式运行失败
        val ACK_MODE_UPDATE_SUCCESS = "ack_mode_update_success"//情景模式更新成功
        val ACK_MODE_UPDATE_FAIL = "ack_mode_update_fail"//情景模式更新失败
        val ACK_SCAN_NETWORK = "ack_scan_network"
        // These strings are matched against the incoming type field in mqttParse. Several of them
        // are also reused as EventBus keys for the matching events.
        val REPORT = "report"
        val ACK_CMD = "ack_cmd"
        val ACK_REFRESH = "ack_refresh"
        val ACK_MODE = "ack_mode"
        val ACK_ROOM_CMD = "ack_room_cmd"
        val DEVICE_CONNECTION = "device_connection"
        val SECURITY = "security_report"
        val MEMBER_JION = "join"
        val MEMBER_LEAVE = "leave"
        val EVENT = "event"
        val ALARM_UPDATE = "alarm_update"

        // Event names posted through MessageWrap so other components can react to connection and
        // message changes.
        const val CONNECTION_COMPLETE = "CONNECTION_COMPLETE"
        const val HUB_CONNECTED = "HUB_CONNECTED"
        const val HUB_DISCONNECTED = "HUB_DISCONNECTED"
        const val MSG_ARRIVE = "MSG_ARRIVE"
        const val CONNECTION_SUCCESS = "CONNECTION_SUCCESS" // 连接成功事件
        const val CONNECTION_SUCCESS_LOCAL = "CONNECTION_SUCCESS_LOCAL"
        const val CONNECTION_FAILURE = "CONNECTION_FAILURE" // 连接失败事件
        const val CONNECTION_FAILURE_LOCAL = "CONNECTION_FAILURE_LOCAL"
        const val CONNECTION_LOST = "CONNECTION_LOST" // 连接丢失事件

        const val DISCONNECT_SUCCESS = "DISCONNECT_SUCCESS"// 断开连接成功事件
        const val DISCONNECT_FAIL = "DISCONNECT_FAIL" // 断开连接失败事件
        const val DISCONNECT_COMPLETE = "DISCONNECT_COMPLETE" // 断开连接完成事件

    }

    /**
     * Call this before connect, connectLocalHub or any send. If a preference is missing, its value
     * becomes an empty string, so a topic ends right after its slash, for example "mdown/".
     */
    fun initData() {
        mUserId = SPUtils.get(context, "userId", "") as String
        mToken = SPUtils.get(context, "token", "") as String
        mHubId = SPUtils.get(context, "hubId", "") as String
        mHomeId = SPUtils.get(context, "homeId", "") as String
        // 拼接主题
        topicDown = "mdown/${mHubId}"
        topicHome = "mhome/${mHomeId}"
        topicUp = "mup/${mHubId}"
        topicHomeUp = "mhomeup/${mHomeId}"
    }

    // 连接MQTT
    fun connect() {
        // With automatic reconnect, Paho reconnects by itself and reports it through
        // connectComplete with reconnect = true. The session is kept across connections, and
        // keep-alive is 30 seconds.
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = true // 启用自动重连
            isCleanSession = false
            keepAliveInterval = 30
            userName = "usr:${mUserId}"
            password = mToken.toCharArray()
        }

        // The client id is the user id followed by the current milliseconds, so every call to
        // connect uses a new id.
        mqttClient = MqttAndroidClient(
            context,
            RetrofitFactory.mqttServerUrl,
            "${mUserId}${System.currentTimeMillis()}"
        )
        mqttClient?.setCallback(object : MqttCallbackExtended {
            // The connect action listener below reports only the first connection, so a reconnect
            // sets the status to 1 here.
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                connnectLost = false
                if (reconnect) {
                    Log.e(TAG, "reconnect at ${TimeUtil.timeStamp2Date(System.currentTimeMillis())}")
                    mqttConnectStatus = 1
                }
                // Subscriptions are repeated after every completed connection, both the first one
                // and automatic reconnects.
                subscribeAllTopic(mqttClient, "server")
                //首次连接且在前台时同步数据
                if (!reconnect && MyApplication.application.isForeground) {
                    refresh(mqttClient, mqttTimeShift)
                }
                EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_COMPLETE))
            }

            // Messages from every subscribed topic go to the same parser, and the topic itself is
            // ignored. The payload text is parsed as JSON.
            override fun messageArrived(topic: String?, message: MqttMessage?) {
                connnectLost = false
                // 收消息
                mqttParse(message.toString(), "server")
                EventBus.getDefault().post(MessageWrap.getInstance(MSG_ARRIVE))
            }

            // Does not change mqttConnectStatus. Recovery comes from automatic reconnect, which
            // ends in connectComplete.
            override fun connectionLost(cause: Throwable?) {
                Log.e(TAG, "ConnectionLost ${cause}")
                EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_LOST))
                connnectLost = true
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })

        // Sends Paho's internal trace output to CustomMqttLog.
        mqttClient?.setTraceEnabled(true) // 启用MQTT跟踪
        mqttClient?.setTraceCallback(CustomMqttLog())
        try {
            // Connect runs asynchronously and its result arrives in this listener. The catch only
            // sees an MqttException thrown at the moment of the call.
            mqttClient?.connect(options, this, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Success connecting to server...")
                    mqttConnectStatus = 1
                    EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_SUCCESS))
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e(TAG, "Error on connecting to server... retry?: ${exception!!}")
                    mqttConnectStatus = 0
                    EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_FAILURE))
                }

            })
        } catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error connect:${e.message}")
        }
    }

    // 断开连接
    fun disconnect() {
        // The client is unregistered and closed only after a successful disconnect. If the
        // disconnect fails, the failure is only logged and the client stays registered.
        Log.d(TAG, "disconnectFromServer")
        try {
            mqttClient?.disconnect(context, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected from server attempt success...")
                    mqttClient?.unregisterResources()
                    mqttClient?.close()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.error(TAG, "Failure on triying to disconnect: $exception")
                }
            })
        } catch (e: Exception) {
            LogUtil.error(TAG, e.toString())
        }
    }

    /**
     * Works like disconnect but for the local client. The local connectionLost handler calls it
     * before asking the caller to reconnect.
     */
    fun disconnectFromLocal() {
        Log.d(TAG, "disconnectFromLocal")
        try {
            mqttClientForLocalHub?.disconnect(context, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Disconnected from local hub attempt success...")
                    mqttClientForLocalHub?.unregisterResources()
                    mqttClientForLocalHub?.close()
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.error(TAG, "Failure on triying to disconnect from local hub: $exception")
                }
            })
        } catch (e: Exception) {
            LogUtil.error(TAG, e.toString())
        }
    }

    // 订阅主题的方法
    private fun subscribeToTopic(
        client: MqttAndroidClient?,
        topicName: String,
        qos: Int,
        subscriptionListener: IMqttActionListener,
        messageListener: IMqttMessageListener?
    ) {
        // Does nothing if the client is null, because of the safe call. Callers pass a null
        // message listener, so messages reach the messageArrived callback set on the client.
        Log.d(TAG, "Subscribing to topic $topicName")
        // 在连接成功后订阅主题
        try {
            client?.subscribe(topicName, qos, context, subscriptionListener, messageListener)
        } catch (e: MqttException) {
            e.printStackTrace()
            LogUtil.error(TAG, "Error subscribe:${e.message}")
        }

    }

    //订阅topic
    private fun subscribeAllTopic(client: MqttAndroidClient?, source: String) {
        subscribeToTopic(client, topicDown, 0, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                Log.d(TAG, "Success subscribing to topic $topicDown")
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                LogUtil.debug(TAG, "Failure on topic ${topicDown}subscription")
            }
        }, null)
        if (source == "server") {
            subscribeToTopic(client, topicHome, 0, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Success subscribing to topic $topicHome")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.debug(TAG, "Failure on topic ${topicHome}subscription")
                }

            }, null)
        }
    }

    // 发布消息的方法
    fun publish(client: MqttAndroidClient?, topicName: String, message: MqttMessage) {
        try {
            client?.publish(topicName, message, context, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Message was sent to topic $topicName")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    LogUtil.error(TAG, "Fail on sending message to topic $topicName")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
            LogUtil.error(TAG, e.toString())
        }

    }

    //mqtt刷新消息
    private fun refresh(client: MqttAndroidClient?, timeShift: Long) {
        val refreshMessage = Message(
            "refresh", ver, (Date().time + timeShift).toLong(), mHubId, mUserId,
            Date().time.toString(), Payload()
        )

        val refreshJson: String = gson.toJson(refreshMessage)
        Log.d(TAG, "publish refresh:$refreshJson")
        val refreshMqtt = MqttMessage()
        refreshMqtt.payload = refreshJson.toByteArray()
        publish(client, topicUp, refreshMqtt)

        val hs = HomeUpMsg(
            mHomeId, "refresh", ver, (Date().time + timeShift).toLong(), mHubId, mUserId,
            Date().time.toString(), Payload()
        )
        val homeRefreshJson: String = gson.toJson(hs)
        Log.d(TAG, "publish home refresh:$hs")
        val homeRefreshMqtt = MqttMessage()
        homeRefreshMqtt.payload = homeRefreshJson.toByteArray()
        publish(client, topicHomeUp, homeRefreshMqtt)
    }

    //mqtt发送命令 device
    fun sendDeviceCommand(
        device: Device,
        cmdPropertyList: List<CmdProperty>,
        callback: (errorMsg: String) -> Unit
    ) {
        // Any connection value other than 1, including 0, gives the offline error and nothing is
        // sent.
        if (device.connection != 1) {
            callback("设备已离线")
        } else {
            if (mqttConnectStatusForLocalHub == 1) {
                sendDeviceCommand(
                    mqttClientForLocalHub,
                    mqttLocalHubTimeShift,
                    device,
                    cmdPropertyList,
                    callback,
                    "local"
                )
            } else {
                //先判断网络再判断mqtt
                if (!ConnectionDetector.isNetworkAvailable(context)) {
                    callback("当前网络不佳，请稍后再试")
                } else {
                    // The value of hubConnectStatus comes from device_connection reports handled
                    // in setHubStatus.
                    if (hubConnectStatus == 0) {
                        callback("中控异常或断开连接")
                    } else {
                        sendDeviceCommand(
                            mqttClient,
                            mqttTimeShift,
                            device,
                            cmdPropertyList,
                            callback,
                            "server"
                        )
                    }

                }
            }
        }
    }

    /**
     * @param shift 本地时间戳和服务端的时间差
     */
    fun sendDeviceCommand(
        client: MqttAndroidClient?,
        shift: Long,
        device: Device,
        cmdPropertyList: List<CmdProperty>,
        callback: (errorMsg: String) -> Unit,
        type: String
    ) {
        // A null abilities list counts as false, so a later successful ack for this command shows
        // the success toast.
        hasStatus = device.abilities?.contains("status") == true

        val cmdDetails = ArrayList<CmdDetail>()
        for (cmdProperty in cmdPropertyList) {
            cmdDetails.add(
                CmdDetail(
                    device.type ?: "",
                    device._id,
                    cmdProperty.name,
                    cmdProperty.value
                )
            )
        }
        val mqttPayload = Payload(cmdDetails)
        // The timestamp is the local time plus the shift, and the string field after the user id
        // holds the unshifted local time.
        val mqttMessage = Message(
            "cmd",
            ver,
            (Date().time + shift).toLong(),
            mHubId,
            mUserId,
            Date().time.toString(),
            mqttPayload
        )
        val json: String = gson.toJson(mqttMessage)
        Log.d(TAG, "publish device cmd from $type:$json")
        // Every device type except security is added to the recent operation records, before the
        // message is published.
        if (device.type != DeviceConfig.Device_Type.SECURITY.value) {
            //保存近期设备操作
            MyApplication.deviceManager.addRecentOperateRecord(
                OperateRecord(
                    "device",
                    device._id
                )
            )
        }
        val mqttMsg = MqttMessage()
        mqttMsg.payload = json.toByteArray()
        publish(client, topicUp, mqttMsg)
    }

    //mqtt发送命令 mode
    fun sendModeCommand(
        modeId: String,
        callback: () -> Unit,
        errorCallback: (errorMsg: String) -> Unit
    ) {
        if (mqttConnectStatusForLocalHub == 1) {
            sendModeCommand(
                mqttClientForLocalHub,
                mqttLocalHubTimeShift,
                modeId,
                callback,
                errorCallback,
                "local"
            )
        } else {
            //先判断网络再判断mqtt
            if (!ConnectionDetector.isNetworkAvailable(context)) {
                errorCallback("当前网络不佳，请稍后再试")
            } else {
                if (hubConnectStatus == 0) {
                    errorCallback("中控异常或断开连接")
                } else {
                    sendModeCommand(
                        mqttClient,
                        mqttTimeShift,
                        modeId,
                        callback,
                        errorCallback,
                        "server"
                    )
                }
            }
        }

    }

    /**
     * Calls callback as soon as publish returns, before the broker delivers the message or the hub
     * answers. The real outcome arrives later as an ack_mode message.
     */
    fun sendModeCommand(
        client: MqttAndroidClient?,
        shift: Long,
        modeId: String,
        callback: () -> Unit,
        errorCallback: (errorMsg: String) -> Unit,
        type: String
    ) {
        val mqttMessage = ModeMessage(
            MODE,
            ver,
            (Date().time + shift).toLong(),
            mHubId,
            mUserId,
            Date().time.toString(),
            ModePayload(modeId, RUN)
        )
        val json: String = gson.toJson(mqttMessage)
        Log.d(TAG, "publish mode cmd from $type:$json")
        val mqttMsg = MqttMessage()
        mqttMsg.payload = json.toByteArray()
        publish(client, topicUp, mqttMsg)
        callback()
    }

    //mqtt发送命令 room_cmd
    fun sendRoomCommand(
        roomId: String,
        cmd: String,
        value: Int,
        errorCallback: (errorMsg: String) -> Unit
    ) {
        if (!ConnectionDetector.isNetworkAvailable(context)) {
            errorCallback("当前网络不佳，请稍后再试")
        } else {
            if (hubConnectStatus == 0) {
                errorCallback("中控异常或断开连接")
            } else {
                val mqttMessage = RoomMessage(
                    ROOM_CMD,
                    ver,
                    (Date().time + mqttTimeShift).toLong(),
                    mHubId,
                    mUserId,
                    Date().time.toString(),
                    RoomPayload(roomId, cmd, value)
                )
                val json: String = gson.toJson(mqttMessage)
                Log.d(TAG, "publish room cmd:$json")
                val mqttMsg = MqttMessage()
                mqttMsg.payload = json.toByteArray()
                publish(mqttClient, topicUp, mqttMsg)
            }
        }
    }

    //解析mqtt消息
    private fun mqttParse(payload: String, source: String) {
        Log.d(TAG, "mqttParse from $source:$payload")

        val json = gson.fromJson(payload, DownMessage::class.java)
        // Device updates run first. Home rooms are updated in the device manager's completion
        // callback, and REPORT is posted only after the home update finishes.
        if (json.type == REPORT) {
            val downMessage = gson.fromJson(payload, ReportMessage::class.java)
            MyApplication.deviceManager.updateByMqtt(downMessage.payload?.devices, {
                MyApplication.homeManager.updateByMqtt(downMessage.payload?.rooms, {
                    EventBus.getDefault().post(MessageWrap.getInstance(REPORT))
                })
            })
        } else if (json.type == ACK_CMD) {
            val downMessage = gson.fromJson(payload, AckCmdMessage::class.java)
            // Toasts appear only for acks of this user's own commands, but the ACK_CMD event is
            // posted for every ack. A missing result counts as 0, which means success.
            if (downMessage.senderId == mUserId) {
                if ((downMessage.result?.toInt() ?: 0) != 0) {
                    Toast.makeText(
                        context,
                        ackResults[downMessage.result?.toInt() ?: 0] ?: "执行失败",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!hasStatus) {//如果有带types则会在report返回刷新数据
                    // Shown only when the last device command's device lacked the status ability.
                    // With that ability, the result is expected to show up through report data
                    // instead.
                    Toast.makeText(context, "执行成功", Toast.LENGTH_SHORT).show()
                }
            }
            EventBus.getDefault().post(MessageWrap.getInstance(ACK_CMD, downMessage))
        } else if (json.type == ACK_MODE) {
            val downMessage = gson.fromJson(payload, AckModeMessage::class.java)
            // Unlike ACK_CMD, a missing result counts as a failure here. null is not equal to 0,
            // the lookup with a null key finds nothing, and resultMsg gets the generic failure
            // text. There is no sender filter in this branch.
            if (downMessage.result?.toInt() != 0) {
                downMessage.resultMsg = ackResults[downMessage.result?.toInt()] ?: "执行失败"
            }
            EventBus.getDefault().post(MessageWrap.getInstance(ACK_MODE, downMessage))
        } else if (json.type == "refresh") {
            val downMessage = gson.fromJson(payload, RefreshMessage::class.java)
            // A home-level refresh restarts the app at SplashActivity. NEW_TASK is needed because
            // the context may not be an Activity, and CLEAR_TASK removes the existing activity
            // stack.
            if (downMessage?.payload?.target == "home") {
                val intent = Intent(
                    context,
                    SplashActivity::class.java
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                context.startActivity(intent)
            } else if (downMessage?.payload?.target == "alarm" && downMessage?.payload?.method == "update") {
                // Fetches unhandled alarms again with the stored user id and token, and ignores
                // both result callbacks.
                MyApplication.alarmManager.getUnhandledAlarm(null, mUserId, mToken, {}, {})
            }
        } else if (json.type == DEVICE_CONNECTION) {
            val downMessage = gson.fromJson(payload, ConnectionMessage::class.java)
            setHubStatus(downMessage)

        } else if (json.type == MEMBER_LEAVE) {
            val downMessage = gson.fromJson(payload, LeaveMessage::class.java)
            // If the member who left is this user, only MEMBER_LEAVE is posted. For anyone else,
            // the home data is reloaded.
            if (mUserId == downMessage?.payload?._id) {
                EventBus.getDefault().post(MessageWrap.getInstance(MEMBER_LEAVE))
            } else {
                MyApplication.homeManager.getHome(
                    Util.getAppInfo(context),
                    mUserId,
                    mToken,
                    {},
                    {})
            }
        } else if (json.type == MEMBER_JION) {
            val downMessage = gson.fromJson(payload, MemberMessage::class.java)
            // The home is reloaded only when someone other than this user joins. A message that
            // fails to parse is skipped.
            if (downMessage != null && downMessage.payload?._id != mUserId) {
                MyApplication.homeManager.getHome(
                    Util.getAppInfo(context),
                    mUserId,
                    mToken,
                    {},
                    {})
            }
        } else if (json.type == EVENT) {
            val downMessage = gson.fromJson(payload, EventMessage::class.java)
            EventBus.getDefault().post(MessageWrap.getInstance(EVENT, downMessage))
        } else if (json.type == ACK_ROOM_CMD) {
            val downMessage = gson.fromJson(payload, AckRoomMessage::class.java)
            // Works the same way as the ACK_CMD branch, including the reuse of hasStatus from the
            // last device command.
            if (downMessage.senderId == mUserId) {
                if ((downMessage.result?.toInt() ?: 0) != 0) {
                    Toast.makeText(
                        context,
                        ackResults[downMessage.result?.toInt() ?: 0] ?: "执行失败",
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!hasStatus) {//如果有带types则会在report返回刷新数据
                    Toast.makeText(context, "执行成功", Toast.LENGTH_SHORT).show()
                }
            }
            EventBus.getDefault().post(MessageWrap.getInstance(ACK_ROOM_CMD, downMessage))
        }
    }

    /**
     * Example: with a recorded token A, a disconnect report carrying token B keeps the status at
     * 1, while one carrying A, or carrying no token, sets it to 0. If no token is recorded, any
     * disconnect report sets 0. A missing status counts as 0.
     */
    private fun setHubStatus(downMessage: ConnectionMessage?) {
        when (downMessage?.payload?.status ?: 0) {
            1 -> {
                EventBus.getDefault().post(MessageWrap.getInstance(HUB_CONNECTED))
                // A connected report without a token keeps the previously recorded token.
                if (downMessage?.payload?.token?.length ?: 0 > 0) {
                    deviceConnectToken = downMessage?.payload?.token ?: ""
                    hubConnectStatus = 1
                } else {
                    hubConnectStatus = 1
                }
            }
            else -> {
                // 上报断开但令牌与已记录的不同时，仍视为中控在线
                hubConnectStatus = if (downMessage?.payload?.token?.length ?: 0 > 0 && deviceConnectToken.length > 0 && downMessage?.payload?.token != deviceConnectToken)
                    1 else 0
            }
        }
        // Posted after both branches, so listeners learn of every device_connection report.
        EventBus.getDefault().post(MessageWrap.getInstance(HUB_DISCONNECTED))
    }

    /**
     * The local client is declared here but is used by the routing and disconnect methods above.
     */
    private var mqttClientForLocalHub: MqttAndroidClient? = null
    private var mServerUriForLocalHub: String? = null

    /**
     * Returns early only when the URI is the same and the local client is already connected. In
     * every other case the old client is released and a new one is built. Automatic reconnect is
     * off, so recovery depends on reconnectCallBack.
     */
    fun connectLocalHub(serverUri: String, reconnectCallBack: () -> Unit) {
        if (serverUri == mServerUriForLocalHub && mqttConnectStatusForLocalHub == 1) {
            return
        }
        mServerUriForLocalHub = serverUri
        val options = MqttConnectOptions().apply {
            isAutomaticReconnect = false // 禁用自动重连
            isCleanSession = false
            keepAliveInterval = 30
            userName = "usr:${mUserId}"
            password = mToken.toCharArray()
        }

        // Releases the previous local client before the field is replaced, so only one local
        // client stays registered.
        mqttClientForLocalHub?.unregisterResources()
        mqttClientForLocalHub?.close()
        mqttClientForLocalHub = MqttAndroidClient(
            context,
            serverUri,
            "${mUserId}${System.currentTimeMillis()}"
        )
        mqttClientForLocalHub?.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // The local client subscribes only to topicDown and syncs through
                // mqttLocalHubTimeShift.
                subscribeAllTopic(mqttClientForLocalHub, "local")
                //首次连接且在前台时同步数据
                if (!reconnect && MyApplication.application.isForeground) {
                    refresh(mqttClientForLocalHub, mqttLocalHubTimeShift)
                }
                EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_COMPLETE))
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                // 收消息
                mqttParse(message.toString(), "local")
                EventBus.getDefault().post(MessageWrap.getInstance(MSG_ARRIVE))
            }

            // A lost local connection sets the status to 0, which sends commands back to the
            // server path. It then disconnects and closes the client and hands reconnection to the
            // caller.
            override fun connectionLost(cause: Throwable?) {
                LogUtil.error(TAG, "ConnectionLost to local ${cause?.message}")
                EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_LOST))
                mqttConnectStatusForLocalHub = 0
                disconnectFromLocal()
                reconnectCallBack.invoke()
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })

        mqttClientForLocalHub?.setTraceEnabled(true) // 启用MQTT跟踪
        mqttClientForLocalHub?.setTraceCallback(CustomMqttLog())
        try {
            // Connect runs asynchronously. Success and failure set mqttConnectStatusForLocalHub
            // and post the local success or failure events.
            mqttClientForLocalHub?.connect(options, this, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Success connecting to local...")
                    mqttConnectStatusForLocalHub = 1
                    EventBus.getDefault().post(MessageWrap.getInstance(CONNECTION_SUCCESS_LOCAL))
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.e(TAG, "Error on connecting to local... retry?: ${exception!!}")
                    mqttConnectStatusForLocalHub = 0
                    EventBus.getDefault()
                        .post(MessageWrap.getInstance(CONNECTION_FAILURE_LOCAL))
                }

            })
        } catch (e: MqttException) {
            e.printStackTrace()
            Log.e(TAG, "Error connect:${e.message}")
        }
    }

    /**
     * 清空数据
     */
    fun clearData() {
        deviceConnectToken = ""
    }
}
