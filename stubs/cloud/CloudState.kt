// Stand-in for the smart-home cloud's database: the seed home (seed-home.json) held in memory as JSON and
// changed by what the app writes (REST stand-in) and by the hub stand-in's device reports. Not app code.
package cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong

// Small JSON helpers used by all stand-in files
fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.o(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject
fun JsonObject.arr(key: String): JsonArray =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { add(key, it) }
fun JsonObject.objMap(key: String): JsonObject = o(key) ?: JsonObject().also { add(key, it) }
fun JsonArray.objs(): List<JsonObject> = filter { it.isJsonObject }.map { it.asJsonObject }
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (k, v) ->
        when (v) {
            null -> Unit
            is JsonElement -> add(k, v)
            is String -> addProperty(k, v)
            is Number -> addProperty(k, v)
            is Boolean -> addProperty(k, v)
            is List<*> -> add(k, JsonArray().apply { v.forEach { add(if (it is JsonElement) it else JsonPrimitive(it.toString())) } })
            else -> addProperty(k, v.toString())
        }
    }
}
fun List<JsonElement>.toJsonArray(): JsonArray = JsonArray().also { a -> forEach { a.add(it) } }

class CloudState(seedText: String, val baseUrl: String) {
    val root: JsonObject = JsonParser.parseString(seedText.replace("{base}", baseUrl)).asJsonObject
    private val counter = AtomicLong(System.currentTimeMillis() % 100000 * 100)
    val smsCodes = mutableMapOf<String, String>()       // phone -> last code sent
    val invites = mutableMapOf<String, String>()        // invite code -> homeId
    val pictures = mutableMapOf<String, ByteArray>()    // uploaded pictures (avatars, repair photos) by id

    init {
        normalize()
    }

    val users: List<JsonObject> get() = root.arr("users").objs()
    val places: List<JsonObject> get() = root.arr("places").objs()

    fun newId(prefix: String) = "$prefix-${counter.incrementAndGet()}"

    // ---------------------------------------------------------------- users and places

    fun user(id: String?): JsonObject? = users.firstOrNull { id != null && it.str("_id") == id }
    fun userByToken(id: String?, token: String?): JsonObject? =
        user(id)?.takeIf { token != null && it.str("token") == token }
    fun userByPhone(phone: String) = users.firstOrNull { it.str("phone") == phone }
    fun userByEmail(email: String) = users.firstOrNull { it.str("email").equals(email, ignoreCase = true) }

    fun createUser(phone: String? = null, email: String? = null, unionId: String? = null): JsonObject {
        val id = newId("user")
        val u = jsonOf(
            "_id" to id, "createAt" to isoNow(), "username" to (phone ?: email ?: id), "phone" to phone,
            "email" to email, "isWechat" to (unionId != null), "wechatUnionId" to unionId, "token" to newToken(id),
            "profile" to jsonOf("nickname" to (phone?.takeLast(4)?.let { "用户$it" } ?: id),
                "nicknames" to JsonObject(), "avatarUrl" to "$baseUrl/api/v1/users/profile/avatar.png?id=$id")
        )
        if (email != null) u.add("emails", JsonArray().apply { add(jsonOf("address" to email, "verified" to false)) })
        root.arr("users").add(u)
        return u
    }

    fun newToken(userId: String) = "tok-$userId-${counter.incrementAndGet()}"

    /** The login answer of every login route: {token, userId, expiration, expireAt}. */
    fun loginData(u: JsonObject): JsonObject {
        if (u.str("token") == null) u.addProperty("token", newToken(u.str("_id")!!))
        val expireAt = System.currentTimeMillis() + 30L * 24 * 3600 * 1000
        return jsonOf("token" to u.str("token"), "userId" to u.str("_id"), "expiration" to iso(expireAt), "expireAt" to expireAt)
    }

    fun isMember(place: JsonObject, userId: String) = place.arr("memberIds").any { it.asString == userId }
    fun placesOf(userId: String) = places.filter { isMember(it, userId) }
    fun homeId(place: JsonObject) = place.o("home")?.str("homeId")
    fun hubId(place: JsonObject) = place.o("home")?.str("hubSN")
    fun projectId(place: JsonObject) = place.o("project")?.str("id")
    fun placeByHome(homeId: String?) = places.firstOrNull { homeId != null && homeId(it) == homeId }

    /** The place a request is about: the x-home-id / x-project-id headers, else the user's first home. */
    fun selectPlace(userId: String, homeId: String?, projectId: String?): JsonObject? {
        val mine = placesOf(userId)
        return mine.firstOrNull { !homeId.isNullOrEmpty() && homeId(it) == homeId }
            ?: mine.firstOrNull { !projectId.isNullOrEmpty() && projectId(it) == projectId }
            ?: mine.firstOrNull { it.o("home") != null }
            ?: mine.firstOrNull()
    }

    /** A member as HomeData.members / MemberRes read it (beans/home/User). */
    fun memberJson(u: JsonObject): JsonObject {
        val p = u.o("profile")
        return jsonOf(
            "_id" to u.str("_id"), "createAt" to (u.str("createAt") ?: isoNow()), "username" to u.str("username"),
            "emails" to (u.get("emails") ?: JsonArray()), "phone" to u.str("phone"), "isWechat" to (u.get("isWechat")),
            "profile" to jsonOf("nickname" to p?.str("nickname"), "firstname" to p?.str("firstname"),
                "lastname" to p?.str("lastname"), "avatarUrl" to p?.str("avatarUrl"))
        )
    }

    /** beans/me/ProfileData: avatarUrl must not be null. */
    fun profileJson(u: JsonObject): JsonObject {
        val p = u.objMap("profile").deepCopy()
        if (p.str("avatarUrl") == null) p.addProperty("avatarUrl", "")
        if (p.o("nicknames") == null) p.add("nicknames", JsonObject())
        return p
    }

    /** beans/me/UserData */
    fun userDataJson(u: JsonObject) = jsonOf(
        "_id" to u.str("_id"), "profile" to profileJson(u), "email" to u.str("email"),
        "username" to u.str("username"), "phone" to u.str("phone"), "isWechat" to (u.get("isWechat") ?: JsonPrimitive(false))
    )

    fun members(place: JsonObject) = place.arr("memberIds").mapNotNull { user(it.asString) }

    // ---------------------------------------------------------------- home, floors, devices

    /** beans/home/HomeData for the user and place; AppInfo's floors/owner/members flags leave parts out. */
    fun homeDataJson(u: JsonObject, place: JsonObject?, floors: Boolean = true, owner: Boolean = true, members: Boolean = true): JsonObject {
        val userId = u.str("_id")!!
        val homes = placesOf(userId).mapNotNull { p ->
            p.o("home")?.let { h -> jsonOf("_id" to h.str("homeId"), "name" to h.o("address")?.str("name")) }
        }
        val data = jsonOf("accepted" to (place?.get("accepted")?.asBoolean ?: false), "ssjIconUrl" to baseUrl,
            "ssjUrl" to baseUrl, "homes" to homes.toJsonArray())
        if (place == null) return data
        place.o("home")?.let { data.add("home", it.deepCopy()) }
        place.o("project")?.let { data.add("project", it.deepCopy()) }
        if (members) data.add("members", members(place).map { memberJson(it) }.toJsonArray())
        if (owner) user(place.str("ownerId"))?.let { data.add("owner", memberJson(it)) }
        if (place.o("home") != null) {
            if (floors) data.add("floors", place.arr("floors").deepCopy())
            data.add("sceneList", modes(place, userId).map {
                jsonOf("_id" to it.str("_id"), "name" to it.str("name"), "shared" to it.get("shared"),
                    "homeId" to it.str("homeId"), "icon" to it.str("iconUrl"))
            }.toJsonArray())
            data.add("deviceTypes", devices(place).mapNotNull { deviceType(place, it) }.distinct()
                .map { jsonOf("type" to it, "icon" to "home_device_$it") }.toJsonArray())
        }
        return data
    }

    fun devices(place: JsonObject) = place.arr("devices").objs()
    fun device(place: JsonObject, id: String?) = devices(place).firstOrNull { it.str("_id") == id }
    fun template(place: JsonObject, id: String?) = place.arr("templates").objs().firstOrNull { it.str("id") == id }
    fun deviceType(place: JsonObject, d: JsonObject) = template(place, d.str("templateId"))?.str("type")
    fun templateProperty(place: JsonObject, d: JsonObject, name: String) =
        template(place, d.str("templateId"))?.arr("properties")?.objs()?.firstOrNull { it.str("name") == name }
    fun deviceName(place: JsonObject, id: String?) = device(place, id)?.str("name") ?: id ?: ""
    fun devicesOfType(place: JsonObject, type: String) = devices(place).filter { deviceType(place, it) == type }

    /** beans/template/TemplateData: templates and devices (properties carry their current value). */
    fun templateDataJson(place: JsonObject): JsonObject {
        val devices = devices(place).map { d ->
            val out = d.deepCopy()
            out.addProperty("type", deviceType(place, d) ?: "")
            val props = JsonObject()
            template(place, d.str("templateId"))?.arr("properties")?.objs()?.forEach { tp ->
                val p = tp.deepCopy()
                val name = tp.str("name")!!
                p.addProperty("value", d.objMap("properties").str(name) ?: tp.str("min") ?: "0")
                p.add("valueList", JsonArray())
                p.addProperty("translateIndex", -1)
                props.add(name, p)
            }
            out.add("properties", props)
            out
        }
        return jsonOf("templates" to place.arr("templates").deepCopy(), "devices" to devices.toJsonArray())
    }

    /** One device of a hub `report` (beans/mqtt/down/ReportDevice). */
    fun reportDeviceJson(place: JsonObject, d: JsonObject) = jsonOf(
        "type" to deviceType(place, d), "deviceId" to d.str("_id"), "connection" to (d.get("connection") ?: JsonPrimitive(1)),
        "properties" to d.objMap("properties").deepCopy()
    )

    fun roomsAutoJson(place: JsonObject) = place.arr("floors").objs().flatMap { it.arr("rooms").objs() }
        .map { jsonOf("roomId" to it.str("_id"), "auto" to (it.get("auto") ?: JsonPrimitive(0))) }

    /**
     * Sets one property of a device as the hub does for a `cmd`. Returns 0, or the hub's error code:
     * -97 device offline, -99 property not supported, -6 value outside the template's range.
     */
    fun applyCommand(place: JsonObject, d: JsonObject, name: String, value: JsonElement): Int {
        if ((d.get("connection")?.asInt ?: 0) != 1) return -97
        val tp = templateProperty(place, d, name) ?: return -99
        val v = try { value.asDouble } catch (e: Exception) { return -6 }
        val min = tp.str("min")?.toDoubleOrNull()
        val max = tp.str("max")?.toDoubleOrNull()
        if ((min != null && v < min) || (max != null && v > max)) return -6
        val key = tp.arr("translate").objs().firstOrNull { it.get("value")?.asDouble == v }?.str("key")
        // previous/next track are actions, not states: the speaker keeps playing
        if (name == "play" && (key == "ba_prev" || key == "ba_next")) {
            tp.arr("translate").objs().firstOrNull { it.str("key") == "ba_play" }?.let { d.objMap("properties").add("play", it.get("value")) }
            return 0
        }
        d.objMap("properties").add(name, value)
        return 0
    }

    // ---------------------------------------------------------------- modes

    /** The modes a user sees in a home: own modes and shared ones, in sort order. */
    fun modes(place: JsonObject, userId: String) = place.arr("modes").objs()
        .filter { it.str("userId") == userId || it.get("shared")?.asBoolean == true || place.str("ownerId") == userId }
        .sortedBy { it.get("sortId")?.asInt ?: 0 }

    fun mode(place: JsonObject, id: String?) = place.arr("modes").objs().firstOrNull { it.str("_id") == id }
    fun placeOfMode(id: String?) = places.firstOrNull { mode(it, id) != null }

    fun createMode(place: JsonObject, userId: String, body: JsonObject): JsonObject {
        val m = body.deepCopy()
        m.addProperty("_id", newId("mode"))
        m.addProperty("homeId", homeId(place))
        if (m.str("serial") == null) m.addProperty("serial", hubId(place))
        m.addProperty("userId", userId)
        m.addProperty("status", 1)
        m.addProperty("sortId", (place.arr("modes").objs().maxOfOrNull { it.get("sortId")?.asInt ?: 0 } ?: 0) + 1)
        m.addProperty("lastModified", isoNow())
        if (m.get("runTimes") == null) m.addProperty("runTimes", 0)
        place.arr("modes").add(m)
        return m
    }

    fun editMode(m: JsonObject, body: JsonObject) {
        body.entrySet().filter { it.key !in setOf("_id", "homeId", "userId", "sortId", "lastRunAck") }
            .forEach { m.add(it.key, it.value.deepCopy()) }
        m.addProperty("lastModified", isoNow())
    }

    fun deleteMode(place: JsonObject, id: String): Boolean {
        val a = place.arr("modes")
        val i = a.indexOfFirst { it.asJsonObject.str("_id") == id }
        if (i >= 0) a.remove(i)
        return i >= 0
    }

    /** Reorders the given modes among the sort slots they already hold (one tab of the mode list). */
    fun sortModes(place: JsonObject, ids: List<String>) {
        val ms = ids.mapNotNull { mode(place, it) }
        val slots = ms.map { it.get("sortId")?.asInt ?: 0 }.sorted()
        ms.forEachIndexed { i, m -> m.addProperty("sortId", slots[i]) }
    }

    /**
     * Runs a mode as the hub does: sets the properties of its ops (single devices, and device-type groups
     * within the mode's area) and records the result as the mode's lastRunAck.
     * Returns the ack details (beans/mqtt/down/AckModeDevice), the overall result and the devices changed.
     */
    fun runMode(place: JsonObject, m: JsonObject, userId: String): Triple<List<JsonObject>, Int, List<JsonObject>> {
        val perDevice = linkedMapOf<String, MutableList<Pair<JsonObject, Int>>>()
        val area = areaDeviceIds(place, m.o("area"))
        m.arr("ops").objs().forEach { op ->
            op.arr("devices").objs().forEach { dev ->
                val id = dev.str("deviceId") ?: return@forEach
                dev.arr("properties").objs().forEach { perDevice.getOrPut(id) { mutableListOf() }.add(it to 0) }
            }
            op.arr("groups").objs().forEach { g ->
                val types = g.arr("type").map { it.asString }
                devices(place).filter { deviceType(place, it) in types && it.str("_id") in area }.forEach { d ->
                    g.arr("properties").objs().forEach { perDevice.getOrPut(d.str("_id")!!) { mutableListOf() }.add(it to 0) }
                }
            }
        }
        val details = mutableListOf<JsonObject>()
        val changed = mutableListOf<JsonObject>()
        perDevice.forEach { (id, props) ->
            val d = device(place, id)
            val cmds = props.map { (p, _) ->
                val name = p.str("name") ?: ""
                val reason = if (d == null) -97 else applyCommand(place, d, name, p.get("value") ?: JsonPrimitive(0))
                jsonOf("cmd" to name, "value" to (p.get("value")?.asInt ?: 0), "reason" to reason)
            }
            val result = cmds.map { it.get("reason").asInt }.firstOrNull { it != 0 } ?: 0
            details.add(jsonOf("deviceId" to id, "result" to result, "cmds" to cmds.toJsonArray()))
            if (d != null && cmds.any { it.get("reason").asInt == 0 }) changed.add(d)
        }
        val failed = details.count { it.get("result").asInt != 0 }
        val result = when {
            failed == 0 -> 0
            failed == details.size -> details.first().get("result").asInt
            else -> -4
        }
        m.add("lastRunAck", jsonOf("_id" to newId("ack"), "homeId" to homeId(place), "modeId" to m.str("_id"), "cmd" to "run",
            "userId" to userId, "result" to result, "details" to details.map { it.deepCopy() }.toJsonArray(), "createdAt" to isoNow()))
        addOperation(place, userId, "运行情景模式：${m.str("name")}", resultText(result))
        return Triple(details, result, changed)
    }

    private fun areaDeviceIds(place: JsonObject, area: JsonObject?): Set<String> {
        val floors = place.arr("floors").objs()
        val all = floors.flatMap { f -> f.arr("rooms").objs().flatMap { r -> r.arr("devices").map { it.asString } } }.toSet()
        if (area == null || area.get("all")?.asBoolean != false) return all + devices(place).map { it.str("_id")!! }
        return area.arr("floors").objs().flatMap floors@{ af ->
            val floor = floors.firstOrNull { it.get("floorIndex").asString == af.str("floorId") } ?: return@floors emptyList()
            val roomIds = af.arr("roomIds").map { it.asString }
            floor.arr("rooms").objs().filter { af.get("all")?.asBoolean != false || it.str("_id") in roomIds }
                .flatMap { r -> r.arr("devices").map { it.asString } }
        }.toSet()
    }

    fun resultText(code: Int) = when (code) { 0 -> "成功"; -4 -> "部分成功"; else -> "失败($code)" }

    // ---------------------------------------------------------------- records

    fun addOperation(place: JsonObject, userId: String, operation: String, result: String = "成功", timestamp: Long = System.currentTimeMillis()) {
        place.arr("operations").add(jsonOf("_id" to newId("op"), "homeId" to homeId(place), "userId" to userId,
            "operation" to operation, "result" to result, "timestamp" to timestamp, "createdAt" to iso(timestamp)))
    }

    fun operationsPage(place: JsonObject, page: Int, len: Int): List<JsonObject> {
        val sorted = place.arr("operations").objs().sortedByDescending { it.get("timestamp")?.asLong ?: 0 }
        return sorted.drop((page.coerceAtLeast(1) - 1) * len).take(len).map { op ->
            op.deepCopy().also { c -> user(op.str("userId"))?.let { c.add("user", memberJson(it)) } }
        }
    }

    /** beans/home/OperateRecordRes and MyRoomsRes: a per-user list kept under place[key][userId]. */
    fun userSorts(place: JsonObject, key: String, userId: String) = jsonOf(
        "_id" to "$key-$userId", "homeId" to homeId(place), "userId" to userId, "createdAt" to isoNow(),
        "updatedAt" to isoNow(), "sorts" to place.objMap(key).arr(userId).deepCopy()
    )

    // ---------------------------------------------------------------- alarms and reminders

    fun isLockOrGuard(place: JsonObject, deviceId: String?) =
        device(place, deviceId)?.let { deviceType(place, it) in setOf("lock", "security") } ?: false

    fun ignoredBy(a: JsonObject, userId: String) = a.arr("ignoredBy").objs().any { it.str("userId") == userId }
    fun handled(a: JsonObject, userId: String) = (a.get("status")?.asInt ?: 0) != 0 || ignoredBy(a, userId)

    fun alarms(place: JsonObject) = place.arr("alarms").objs().sortedByDescending { it.get("reportedTimestamp")?.asLong ?: 0 }
    fun alarm(place: JsonObject, id: String?) = place.arr("alarms").objs().firstOrNull { it.str("_id") == id }

    /** Marks the alarms of a device and property solved (status 1/2) or ignored by the user (status 3). */
    fun editAlarms(place: JsonObject, deviceId: String, propertyName: String, status: Int, method: String?, userId: String): JsonObject {
        val now = isoNow()
        var dismiss: JsonObject? = null
        var ignored: JsonObject? = null
        place.arr("alarms").objs().filter {
            it.str("deviceId") == deviceId && it.str("propertyName") == propertyName && !handled(it, userId)
        }.forEach { a ->
            a.addProperty("unread", false)
            if (status == 3) {
                ignored = jsonOf("userId" to userId, "ignoredAt" to now)
                a.arr("ignoredBy").add(ignored)
            } else {
                a.addProperty("status", status)
                a.addProperty("dismissedAt", now)
                a.addProperty("dismissedBy", userId)
                a.arr("durations").add(jsonOf("start" to a.str("reportedAt"), "end" to now))
                dismiss = jsonOf("status" to status, "dismissedBy" to userId, "dismissedMethod" to (method ?: "manual"), "dismissedAt" to now)
            }
        }
        return jsonOf("message" to if (dismiss == null && ignored == null) "没有未处理的报警" else "", "ignoredBy" to ignored, "dismiss" to dismiss)
    }

    /** Marks alarms and reminders of a device (and property) reported up to `reportedAt` as read. */
    fun markRead(place: JsonObject, deviceId: String?, propertyName: String?, reportedAt: String?) {
        val until = reportedAt?.takeIf { it.isNotEmpty() }?.let { millis(it) } ?: Long.MAX_VALUE
        (place.arr("alarms").objs() + place.arr("reminders").objs()).filter {
            it.str("deviceId") == deviceId && (propertyName.isNullOrEmpty() || it.str("propertyName") == propertyName) &&
                (it.get("reportedTimestamp")?.asLong ?: 0) <= until
        }.forEach { it.addProperty("unread", false) }
    }

    /** The unread counts of the message screen and the home badge. */
    fun unreadJson(place: JsonObject, userId: String): JsonObject {
        val unread = place.arr("alarms").objs().filter { it.get("unread")?.asBoolean == true && !handled(it, userId) }
        fun ofType(t: String) = unread.count { a -> device(place, a.str("deviceId"))?.let { deviceType(place, it) } == t }
        val reminders = place.arr("reminders").objs().filter { it.get("unread")?.asBoolean == true && it.get("status")?.asInt == 0 }
        fun remind(p: String) = reminders.count { it.str("propertyName") == p }
        return jsonOf(
            "alarmUnreadNum" to unread.count { !isLockOrGuard(place, it.str("deviceId")) },
            "infraUnreadNum" to ofType("security"), "lockUnreadNum" to ofType("lock"),
            "airQuality" to unread.count { a -> device(place, a.str("deviceId"))?.arr("abilities")?.any { it.asString == "airsense" } == true },
            "setProt" to remind("setProt"), "__cleanFilter_air_cond" to remind("__cleanFilter_air_cond"),
            "__cleanFilter_fresh_air" to remind("__cleanFilter_fresh_air"), "__backFlush" to remind("__backFlush"),
            "waterReminder" to remind("waterReminder"), "batteryAlarm" to remind("batteryAlarm")
        )
    }

    // ---------------------------------------------------------------- seed defaults

    /** Fills the fields the app's beans need non-null, so the seed file can stay short. */
    private fun normalize() {
        users.forEach { u -> if (u.str("token") == null) u.addProperty("token", newToken(u.str("_id")!!)) }
        places.forEach { place ->
            val homeId = homeId(place) ?: return@forEach
            val hub = hubId(place)
            place.arr("templates").objs().forEach { t ->
                t.arr("properties").objs().forEach { p ->
                    listOf("min" to "0", "max" to "1", "alarmMin" to "", "alarmMax" to "").forEach { (k, v) -> if (p.str(k) == null) p.addProperty(k, v) }
                    if (p.get("access") == null) p.addProperty("access", 1)
                    if (p.get("isAlarm") == null) p.addProperty("isAlarm", -1)
                }
            }
            devices(place).forEach { d ->
                d.addProperty("homeId", homeId)
                if (d.o("deviceParams") == null) d.add("deviceParams", jsonOf("address" to d.str("_id")))
                d.arr("abilities"); d.objMap("properties")
                if (d.get("connection") == null) d.addProperty("connection", 1)
            }
            place.arr("modes").objs().forEach { m ->
                m.addProperty("homeId", homeId)
                if (m.str("serial") == null) m.addProperty("serial", hub)
                m.arr("ops")
            }
            place.arr("alarms").objs().forEach { a ->
                val ts = millis(a.str("reportedAt") ?: isoNow())
                a.addProperty("homeId", homeId); a.addProperty("hubSN", hub)
                if (a.str("createdAt") == null) a.addProperty("createdAt", a.str("reportedAt"))
                a.addProperty("reportedTimestamp", ts)
                if (a.arr("timestamps").size() == 0) a.arr("timestamps").add(ts)
                a.arr("durations"); a.arr("ignoredBy"); a.arr("notifications")
            }
            place.arr("reminders").objs().forEach { r -> r.addProperty("reportedTimestamp", millis(r.str("reportedAt") ?: isoNow())) }
            (place.arr("lockUsers").objs() + place.arr("lockRecords").objs() + place.arr("repairs").objs()).forEach { it.addProperty("homeId", homeId) }
            place.arr("operations").objs().forEach { op ->
                op.addProperty("homeId", homeId)
                if (op.get("timestamp") == null) op.addProperty("timestamp", millis(op.str("createdAt") ?: isoNow()))
                if (op.str("result") == null) op.addProperty("result", "")
            }
        }
    }

    companion object {
        private fun fmt() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        fun iso(ms: Long): String = fmt().format(Date(ms))
        fun isoNow() = iso(System.currentTimeMillis())
        fun millis(iso: String): Long = try { fmt().parse(iso)!!.time } catch (e: Exception) { 0L }
    }
}
