// Stand-in for the home's hub (and the cloud's MQTT side): a Paho client on the stand-in broker that answers
// the app's messages on mup/<hubId> and mhomeup/<homeId> the way the hub does (beans/mqtt shapes), applying
// commands and mode runs to the in-memory home (CloudState), and tells the app about changes made through REST.
package cloud

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class HubStandIn(private val state: CloudState, private val brokerUrl: String) {
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-stand-in").apply { isDaemon = true } }
    private var client: MqttClient? = null

    /** What the app's REST writes look like to the hub's clients: sent a moment after the REST answer. */
    private val afterRest = 300L

    fun start() {
        val c = MqttClient(brokerUrl, "hub-stand-in-${System.nanoTime()}", MemoryPersistence())
        c.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                if (reconnect) worker.execute { subscribe(c) }
            }
            override fun connectionLost(cause: Throwable?) {}
            override fun messageArrived(topic: String, message: MqttMessage) {
                val text = String(message.payload, Charsets.UTF_8)
                worker.execute { handle(topic, text) }
            }
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        c.connect(MqttConnectOptions().apply {
            isCleanSession = true; isAutomaticReconnect = true; keepAliveInterval = 30
            userName = "hub"; password = "hub".toCharArray()
        })
        subscribe(c)
        client = c
    }

    /** The hub drops off the network: the cloud tells each home that its hub is offline, and the hub answers no more. */
    fun goOffline() {
        runCatching {
            worker.submit { synchronized(state) { state.places.filter { state.hubId(it) != null }.forEach { home(it, "device_connection", connection(it, 0)) } } }
                .get(5, TimeUnit.SECONDS)
        }
        stop()
    }

    fun stop() {
        worker.shutdownNow()
        client?.let { runCatching { it.disconnect(1000) }; runCatching { it.close() } }
        client = null
    }

    private fun subscribe(c: MqttClient) {
        val topics = synchronized(state) {
            state.places.filter { state.hubId(it) != null }.flatMap { listOf("mup/${state.hubId(it)}", "mhomeup/${state.homeId(it)}") }
        }
        c.subscribe(topics.toTypedArray(), IntArray(topics.size))
    }

    private fun handle(topic: String, text: String) {
        val msg = try { JsonParser.parseString(text).asJsonObject } catch (e: Exception) { return }
        synchronized(state) {
            val place = if (topic.startsWith("mup/")) state.places.firstOrNull { state.hubId(it) == topic.removePrefix("mup/") }
            else state.placeByHome(topic.removePrefix("mhomeup/"))
            place ?: return
            val sender = msg.str("senderId") ?: ""
            when (msg.str("type")) {
                "cmd" -> onCmd(place, msg, sender)
                "mode" -> onMode(place, msg, sender)
                "room_cmd" -> onRoomCmd(place, msg, sender)
                // the hub answers a refresh with the state of every device; the cloud with the hub's connection
                "refresh" -> if (topic.startsWith("mup/")) report(place, state.devices(place), withRooms = true)
                    else home(place, "device_connection", connection(place, 1))
            }
        }
    }

    private fun connection(place: JsonObject, status: Int) = jsonOf("hubId" to state.hubId(place), "deviceId" to state.hubId(place),
        "deviceType" to "hub", "status" to status, "token" to "hub-${state.hubId(place)}")

    /** `cmd` -> `ack_cmd` (result "0", or the code of the first failure) and a `report` of the changed devices. */
    private fun onCmd(place: JsonObject, msg: JsonObject, sender: String) {
        val cmds = msg.o("payload")?.arr("cmds")?.objs() ?: emptyList()
        val changed = mutableListOf<JsonObject>()
        val details = cmds.groupBy { it.str("deviceId") ?: "" }.map { (id, list) ->
            val d = state.device(place, id)
            val results = list.map { cmd ->
                val value = cmd.get("value") ?: JsonPrimitive(0)
                val reason = if (d == null) -97 else state.applyCommand(place, d, cmd.str("cmd") ?: "", value)
                jsonOf("cmd" to cmd.str("cmd"), "value" to value.asString, "reason" to reason)
            }
            val result = results.map { it.get("reason").asInt }.firstOrNull { it != 0 } ?: 0
            if (d != null) {
                if (results.any { it.get("reason").asInt == 0 }) changed.add(d)
                state.addOperation(place, sender, "控制设备：${d.str("name")} " +
                    list.joinToString(" ") { "${it.str("cmd")}=${it.get("value")}" }, state.resultText(result))
            }
            jsonOf("deviceId" to id, "result" to result, "cmds" to results.toJsonArray())
        }
        val result = overall(details.map { it.get("result").asInt })
        down(place, "ack_cmd", jsonOf("debugMsg" to "", "details" to details.toJsonArray()), sender, msg.str("_id"), result)
        if (changed.isNotEmpty()) report(place, changed)
    }

    /** mode `run` -> the mode's ops applied, a `report`, then `ack_mode` cmd "run". */
    private fun onMode(place: JsonObject, msg: JsonObject, sender: String) {
        val payload = msg.o("payload") ?: return
        val modeId = payload.str("_id")
        val mode = state.mode(place, modeId)
        if (payload.str("cmd") != "run") return
        if (mode == null) {
            down(place, "ack_mode", jsonOf("cmd" to "run", "_id" to modeId, "details" to emptyList<Any>()), sender, msg.str("_id"), -7)
            return
        }
        val (details, result, changed) = state.runMode(place, mode, sender)
        if (changed.isNotEmpty()) report(place, changed)
        down(place, "ack_mode", jsonOf("cmd" to "run", "_id" to modeId, "details" to details.toJsonArray()), sender, msg.str("_id"), result)
    }

    /** `room_cmd` {roomId, cmd, value}: the command for every device of the room that has the property. */
    private fun onRoomCmd(place: JsonObject, msg: JsonObject, sender: String) {
        val p = msg.o("payload") ?: return
        val room = place.arr("floors").objs().flatMap { it.arr("rooms").objs() }.firstOrNull { it.str("_id") == p.str("roomId") }
        val devices = room?.arr("devices")?.mapNotNull { state.device(place, it.asString) }
            ?.filter { state.templateProperty(place, it, p.str("cmd") ?: "") != null } ?: emptyList()
        val codes = devices.map { state.applyCommand(place, it, p.str("cmd")!!, p.get("value") ?: JsonPrimitive(0)) }
        val result = if (room == null) -6 else overall(codes)
        down(place, "ack_room_cmd", jsonOf("result" to result.toString()), sender, msg.str("_id"), result)
        report(place, devices.filterIndexed { i, _ -> codes[i] == 0 }, withRooms = true)
    }

    private fun overall(codes: List<Int>) = when {
        codes.all { it == 0 } -> 0
        codes.all { it != 0 } -> codes.first()
        else -> -4
    }

    fun report(place: JsonObject, devices: List<JsonObject>, withRooms: Boolean = false) {
        val payload = jsonOf("devices" to devices.map { state.reportDeviceJson(place, it) }.toJsonArray())
        if (withRooms) payload.add("rooms", state.roomsAutoJson(place).toJsonArray())
        down(place, "report", payload, state.hubId(place), null, null)
    }

    // ---------------------------------------------------------------- what the cloud tells the app after REST writes

    /** A mode created/edited ("update") or deleted ("del") through REST: `ack_mode` to the app. */
    fun modeChanged(homeId: String, modeId: String, senderId: String, cmd: String) = later(homeId) { place ->
        down(place, "ack_mode", jsonOf("cmd" to cmd, "_id" to modeId, "details" to emptyList<Any>()), senderId, null, 0)
    }

    /** A member joined ("join") or left / was removed ("leave"): sent on mhome/<homeId>. */
    fun memberChanged(homeId: String, type: String, userId: String) = later(homeId) { place ->
        home(place, type, jsonOf("_id" to userId, "homeId" to homeId))
    }

    /** Alarms changed through REST: other members' apps re-read the unhandled alarms. */
    fun alarmsChanged(homeId: String) = later(homeId) { place ->
        home(place, "refresh", jsonOf("target" to "alarm", "method" to "update"))
    }

    // ---------------------------------------------------------------- driving the hub from a test or a person

    /** Someone opened the lock on the door (fingerprint or password): the `event` the lock-user screen waits for. */
    fun openLock(deviceId: String, lockUserId: String, type: String = "fingerprint") = worker.execute {
        synchronized(state) {
            val place = state.places.firstOrNull { state.device(it, deviceId) != null } ?: return@execute
            place.arr("lockRecords").add(jsonOf("_id" to state.newId("lock-rec"), "homeId" to state.homeId(place),
                "deviceid" to deviceId, "userId" to lockUserId, "type" to type, "createdAt" to CloudState.isoNow()))
            down(place, "event", jsonOf("event_name" to "open_lock",
                "details" to jsonOf("deviceId" to deviceId, "userId" to lockUserId, "type" to type)), state.hubId(place), null, null)
        }
    }

    /** A device changed by itself (a sensor reading, a switch pressed at the wall): stored and reported. */
    fun deviceChanged(deviceId: String, properties: Map<String, Any>) = worker.execute {
        synchronized(state) {
            val place = state.places.firstOrNull { state.device(it, deviceId) != null } ?: return@execute
            val d = state.device(place, deviceId)!!
            properties.forEach { (k, v) ->
                if (k == "connection") d.addProperty("connection", (v as Number).toInt())
                else d.objMap("properties").add(k, if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()))
            }
            report(place, listOf(d))
        }
    }

    private fun later(homeId: String, block: (JsonObject) -> Unit) {
        worker.schedule({ synchronized(state) { state.placeByHome(homeId)?.let(block) } }, afterRest, TimeUnit.MILLISECONDS)
    }

    private fun envelope(place: JsonObject, type: String, payload: JsonObject, senderId: String?, id: String?) = jsonOf(
        "type" to type, "ver" to 1, "timestamp" to System.currentTimeMillis(), "hubId" to state.hubId(place),
        "senderId" to senderId, "_id" to (id ?: state.newId("msg")), "payload" to payload
    )

    /** To the app through the hub's topic mdown/<hubId>. */
    private fun down(place: JsonObject, type: String, payload: JsonObject, senderId: String?, id: String?, result: Int?) {
        val m = envelope(place, type, payload, senderId, id)
        if (result != null) m.addProperty("result", result.toString())
        publish("mdown/${state.hubId(place)}", m)
    }

    /** To the app through the home's topic mhome/<homeId>. */
    private fun home(place: JsonObject, type: String, payload: JsonObject) =
        publish("mhome/${state.homeId(place)}", envelope(place, type, payload, null, null))

    private fun publish(topic: String, message: JsonObject) {
        val c = client ?: return
        runCatching { c.publish(topic, MqttMessage(message.toString().toByteArray(Charsets.UTF_8)).apply { qos = 0 }) }
            .onFailure { System.err.println("hub stand-in: publish to $topic failed: $it") }
    }
}
