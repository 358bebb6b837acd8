// Stand-in for the smart-home REST cloud (network/ApiService.kt and the URLs the app builds by hand: avatar upload,
// repair request, project routes under homeData.ssjUrl, pictures). Answers are built from the in-memory home
// (CloudState) in the shapes of the app's beans; writes change that state. Not app code.
package cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.roundToLong

class CloudRest(private val state: CloudState, private val hub: HubStandIn) {

    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Reply(val code: Int, val type: String, val bytes: ByteArray)
    private class Route(val method: String, val path: String, val auth: Boolean, val handler: (Call) -> Any) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        val regex = Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)"))
    }

    /** One request: path parameters, query, JSON / form / multipart body and the caller. */
    private inner class Call(val ex: HttpExchange, val params: Map<String, String>) {
        val query = parseForm(ex.requestURI.rawQuery)
        val body: ByteArray = ex.requestBody.readBytes()
        private val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val json: JsonObject by lazy {
            runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        }
        val jsonElement: JsonElement? by lazy { runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)) }.getOrNull() }
        private val multipart by lazy { if (contentType.startsWith("multipart/")) parseMultipart(body, contentType) else emptyList() }
        val form: Map<String, String> by lazy {
            if (contentType.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8))
            else multipart.filter { it.filename == null }.associate { it.name to String(it.data, Charsets.UTF_8) }
        }
        val files: List<Part> get() = multipart.filter { it.filename != null }
        var user: JsonObject? = null
        val userId get() = user!!.str("_id")!!
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun param(name: String) = params[name] ?: query[name] ?: form[name] ?: json.str(name)

        /** The place (home or project) the request is about. */
        fun place(): JsonObject = state.selectPlace(userId, header("x-home-id"), header("x-project-id")) ?: throw HttpError(404, "用户没有家庭")
        fun home(): JsonObject = place().takeIf { it.o("home") != null } ?: throw HttpError(404, "没有已交付的家庭")
        fun homeById(homeId: String?): JsonObject =
            state.placeByHome(homeId)?.takeIf { state.isMember(it, userId) } ?: throw HttpError(404, "家庭不存在: $homeId")
    }

    class Part(val name: String, val filename: String?, val data: ByteArray)

    private val routes = mutableListOf<Route>()
    private fun route(method: String, path: String, auth: Boolean = true, handler: (Call) -> Any) {
        routes.add(Route(method, path, auth, handler))
    }

    fun attach(server: HttpServer) {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-rest-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { respond(it, dispatch(it)) } }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        for (r in routes) {
            if (r.method != ex.requestMethod) continue
            val m = r.regex.matchEntire(path) ?: continue
            val call = Call(ex, r.names.zip(m.groupValues.drop(1)).toMap())
            return try {
                synchronized(state) {
                    if (r.auth) {
                        call.user = state.userByToken(call.query["x-user-id"] ?: call.header("x-user-id"),
                            call.query["x-auth-token"] ?: call.header("x-auth-token")) ?: throw HttpError(401, "登录已失效，请重新登录")
                    }
                    when (val out = r.handler(call)) {
                        is Reply -> out
                        is JsonElement -> jsonReply(200, out)
                        else -> jsonReply(200, ok())
                    }
                }
            } catch (e: HttpError) {
                jsonReply(e.code, error(e.code, e.message ?: ""))
            } catch (e: Exception) {
                e.printStackTrace()
                jsonReply(500, error(500, e.toString()))
            }
        }
        return jsonReply(404, error(404, "no route: ${ex.requestMethod} $path"))
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        if (reply.bytes.isNotEmpty()) ex.responseBody.write(reply.bytes)
    }

    private fun jsonReply(code: Int, body: JsonElement) = Reply(code, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))
    private fun png(bytes: ByteArray) = Reply(200, "image/png", bytes)
    private fun ok(data: JsonElement? = null) = jsonOf("status" to "success", "data" to data)
    private fun fail(message: String) = jsonOf("status" to "fail", "data" to jsonOf("message" to message))
    /** A refusal the screen shows: the same body with an HTTP error status (BaseActivity.showNetworkActionError reads it). */
    private fun refuse(message: String) = jsonReply(400, fail(message))
    private fun error(code: Int, message: String) = jsonOf("status" to "fail", "data" to jsonOf("code" to code, "message" to message))
    private fun res(data: JsonElement) = ok(jsonOf("res" to data))
    private fun List<JsonElement>.arr() = toJsonArray()

    init {
        userRoutes()
        homeRoutes()
        modeRoutes()
        alarmRoutes()
        safeRoutes()
        repairAndProjectRoutes()
        pictureRoutes()
    }

    // ---------------------------------------------------------------- login, user, profile, members

    private fun userRoutes() {
        route("GET", "/api/v1/utils/sms/{phone}/{type}", auth = false) { c ->
            val phone = c.params["phone"]!!
            if (!phone.matches(Regex("1\\d{10}"))) return@route refuse("手机号格式不正确")
            val code = state.root.str("smsCode") ?: (100000..999999).random().toString()
            state.smsCodes[phone] = code
            println("cloud stand-in: SMS code for $phone is $code")
            ok()
        }
        route("POST", "/api/v1/users/login/phone", auth = false) { c ->
            val phone = c.json.str("phone") ?: ""
            if (state.smsCodes[phone] == null || state.smsCodes[phone] != c.json.str("code")) return@route refuse("验证码错误")
            state.smsCodes.remove(phone)
            ok(state.loginData(state.userByPhone(phone) ?: state.createUser(phone = phone)))
        }
        route("POST", "/api/v1/users/joinDefaultHome", auth = false) { c ->
            val u = state.userByEmail(c.json.str("email") ?: "")?.takeIf { it.str("password") == c.json.str("password") }
                ?: return@route refuse("邮箱或密码错误")
            ok(state.loginData(u))
        }
        route("POST", "/api/v1/users/wxapplogin2", auth = false) { c ->
            val unionId = c.json.str("unionid") ?: return@route refuse("微信授权失败")
            ok(state.loginData(state.users.firstOrNull { it.str("wechatUnionId") == unionId } ?: state.createUser(unionId = unionId)))
        }
        route("POST", "/api/v1/users/token") { c -> ok(state.loginData(c.user!!)) }
        route("POST", "/api/v1/users/validate-token", auth = false) { c ->
            val u = state.userByToken(c.query["x-user-id"] ?: c.header("x-user-id"), c.query["x-auth-token"] ?: c.header("x-auth-token"))
            if (u != null) ok() else fail("token 已失效")
        }
        route("GET", "/api/v1/users/logout") { c -> c.user!!.addProperty("token", state.newToken(c.userId)); ok() }
        route("POST", "/api/v1/users/log") { ok() }
        route("GET", "/api/v1/utils/app/update/{platform}", auth = false) { c ->
            ok(jsonOf("platform" to c.params["platform"], "version" to "1.0", "versionCode" to 1, "force" to false,
                "url" to "${state.baseUrl}/static/app-release.apk", "desc" to "当前已是最新版本"))
        }
        route("GET", "/api/v1/time") { c ->
            // the offset between the caller's clock and this server's, in whole seconds
            val start = c.query["start"]?.toLongOrNull() ?: System.currentTimeMillis()
            jsonOf("shift" to ((System.currentTimeMillis() - start) / 1000.0).roundToLong() * 1000)
        }
        route("GET", "/api/v1/users/user") { c -> ok(state.userDataJson(c.user!!)) }
        route("GET", "/api/v1/users/profile") { c -> ok(state.profileJson(c.user!!)) }
        route("PUT", "/api/v1/users/profile") { c ->
            val profile = c.json.o("profile") ?: return@route fail("缺少 profile")
            val stored = c.user!!.objMap("profile")
            profile.entrySet().filter { !it.value.isJsonNull }.forEach { stored.add(it.key, it.value.deepCopy()) }
            ok(state.profileJson(c.user!!))
        }
        route("POST", "/api/v1/users/profile/avatar") { c ->
            val file = c.files.firstOrNull { it.name == "avatar" } ?: c.files.firstOrNull() ?: return@route fail("没有上传图片")
            val id = state.newId("avatar")
            state.pictures[id] = file.data
            val url = "${state.baseUrl}/api/v1/users/profile/avatar.png?id=$id"
            c.user!!.objMap("profile").addProperty("avatarUrl", url)
            ok(jsonOf("_id" to id, "url" to url))
        }
        route("POST", "/api/v1/users/binding/phone") { c ->
            val phone = c.json.str("phone") ?: ""
            if (state.smsCodes[phone] == null || state.smsCodes[phone] != c.json.str("code")) return@route refuse("验证码错误")
            if (state.userByPhone(phone)?.let { it.str("_id") != c.userId } == true) return@route refuse("该手机号已绑定其他账号")
            state.smsCodes.remove(phone)
            c.user!!.addProperty("phone", phone)
            ok()
        }
        route("POST", "/api/v1/users/binding/wechat") { c ->
            c.user!!.addProperty("isWechat", true)
            c.json.str("unionid")?.let { c.user!!.addProperty("wechatUnionId", it) }
            ok()
        }
        route("GET", "/api/v1/users/home/owner/members") { c ->
            val place = c.place()
            res(jsonOf("members" to state.members(place).map { state.memberJson(it) }.arr(),
                "owner" to state.user(place.str("ownerId"))?.let { state.memberJson(it) }))
        }
        route("DELETE", "/api/v1/users/home/remove") { c ->
            val place = c.home()
            if (place.str("ownerId") != c.userId) return@route refuse("只有户主可以移除成员")
            val userId = c.json.str("userId") ?: state.users.firstOrNull { it.str("wechatUnionId") == c.json.str("wechatId") }?.str("_id")
            if (userId == null || userId == c.userId || !state.isMember(place, userId)) return@route refuse("成员不存在")
            removeMember(place, userId)
            ok()
        }
        route("DELETE", "/api/v1/users/home/leave") { c ->
            val place = c.homeById(c.json.str("homeId"))
            if (place.str("ownerId") == c.userId) return@route refuse("户主不能退出家庭")
            removeMember(place, c.userId)
            ok()
        }
        route("POST", "/api/v1/users/home/invitation") { c ->
            val place = c.homeById(c.json.str("homeId") ?: c.header("x-home-id"))
            val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
            val expireAt = System.currentTimeMillis() + 24 * 3600 * 1000L
            state.invites[code] = "${state.homeId(place)}|$expireAt"
            ok(jsonOf("code" to code, "expireAt" to CloudState.iso(expireAt)))
        }
        route("POST", "/api/v1/users/home/join") { c ->
            val (homeId, expireAt) = state.invites[c.json.str("code") ?: ""]?.split("|") ?: return@route refuse("邀请码无效")
            if (expireAt.toLong() < System.currentTimeMillis()) return@route refuse("邀请码已过期")
            val place = state.placeByHome(homeId) ?: return@route refuse("家庭不存在")
            if (!state.isMember(place, c.userId)) {
                place.arr("memberIds").add(c.userId)
                hub.memberChanged(homeId, "join", c.userId)
            }
            ok(jsonOf("homeId" to homeId))
        }
    }

    private fun removeMember(place: JsonObject, userId: String) {
        val ids = place.arr("memberIds")
        ids.remove(ids.indexOfFirst { it.asString == userId })
        place.objMap("recentOps").remove(userId)
        place.objMap("myRooms").remove(userId)
        hub.memberChanged(state.homeId(place)!!, "leave", userId)
    }

    // ---------------------------------------------------------------- home, floors, devices, records

    private fun homeRoutes() {
        route("POST", "/api/v1/users/home/upgrade/ssj") { c ->
            val place = state.selectPlace(c.userId, c.header("x-home-id"), c.header("x-project-id"))
            fun flag(k: String) = c.json.get(k)?.asBoolean ?: true
            res(state.homeDataJson(c.user!!, place, flag("floors"), flag("owner"), flag("members")))
        }
        route("GET", "/api/v1/users/homes/projects") { c ->
            res(jsonOf("homes" to state.placesOf(c.userId).map { p ->
                jsonOf("accepted" to p.get("accepted"), "ssjUrl" to state.baseUrl, "home" to p.o("home"), "project" to p.o("project"))
            }.arr()))
        }
        route("GET", "/api/v1/users/home/devices/templates") { c ->
            val place = c.place()
            res(if (place.o("home") != null) state.templateDataJson(place) else jsonOf("templates" to JsonArray(), "devices" to JsonArray()))
        }
        route("GET", "/api/v1/users/home/floors") { c -> res(c.home().arr("floors").deepCopy()) }
        route("GET", "/api/v1/homes/weather/{homeId}") { c -> res(c.homeById(c.params["homeId"]).objMap("weather").deepCopy()) }
        route("GET", "/api/v1/homes/my/homes") { c -> res(state.userSorts(c.home(), "myRooms", c.userId)) }
        route("POST", "/api/v1/homes/my/homes") { c ->
            c.home().objMap("myRooms").add(c.userId, c.json.arr("rooms").deepCopy())
            ok()
        }
        route("GET", "/api/v1/homes/operation/record") { c -> res(state.userSorts(c.home(), "recentOps", c.userId)) }
        route("POST", "/api/v1/homes/operation/record") { c ->
            c.home().objMap("recentOps").add(c.userId, c.json.arr("ops").deepCopy())
            ok()
        }
        route("GET", "/api/v1/homes/{homeId}/operations") { c ->
            val ops = state.operationsPage(c.homeById(c.params["homeId"]), c.query["page"]?.toIntOrNull() ?: 1, c.query["len"]?.toIntOrNull() ?: 20)
            ok(jsonOf("operations" to ops.arr()))
        }
        route("POST", "/api/v1/homes/{homeId}/operations") { c ->
            val place = c.homeById(c.params["homeId"])
            val operation = c.json.str("operation") ?: return@route fail("缺少 operation")
            state.addOperation(place, c.userId, operation, "成功", c.json.get("timestamp")?.asLong ?: System.currentTimeMillis())
            ok()
        }
    }

    // ---------------------------------------------------------------- modes

    private fun modeRoutes() {
        route("GET", "/api/v1/utils/scene/icons") { res(state.root.arr("sceneIcons").deepCopy()) }
        route("GET", "/api/v1/homes/{homeId}/modes/sort") { c ->
            res(state.modes(c.homeById(c.params["homeId"]), c.userId).map { it.deepCopy() }.arr())
        }
        route("POST", "/api/v1/modes") { c ->
            val place = c.json.str("homeId")?.takeIf { it.isNotEmpty() }?.let { c.homeById(it) } ?: c.home()
            if (c.json.str("name").isNullOrBlank()) return@route fail("请填写情景名称")
            val mode = state.createMode(place, c.userId, c.json)
            hub.modeChanged(state.homeId(place)!!, mode.str("_id")!!, c.userId, "update")
            ok(mode.deepCopy())
        }
        route("PUT", "/api/v1/modes/{modeId}") { c ->
            val place = state.placeOfMode(c.params["modeId"])?.takeIf { state.isMember(it, c.userId) } ?: throw HttpError(404, "情景不存在")
            val mode = state.mode(place, c.params["modeId"])!!
            state.editMode(mode, c.json)
            hub.modeChanged(state.homeId(place)!!, mode.str("_id")!!, c.userId, "update")
            ok(mode.deepCopy())
        }
        route("DELETE", "/api/v1/modes/{modeId}") { c ->
            val place = state.placeOfMode(c.params["modeId"])?.takeIf { state.isMember(it, c.userId) } ?: throw HttpError(404, "情景不存在")
            state.deleteMode(place, c.params["modeId"]!!)
            hub.modeChanged(state.homeId(place)!!, c.params["modeId"]!!, c.userId, "del")
            ok()
        }
        route("PUT", "/api/v1/homes/modes/shared") { c ->
            val place = state.placeOfMode(c.json.str("modeId"))?.takeIf { state.isMember(it, c.userId) } ?: throw HttpError(404, "情景不存在")
            state.mode(place, c.json.str("modeId"))!!.addProperty("shared", c.json.get("isShare")?.asInt == 1)
            ok()
        }
        route("POST", "/api/v1/homes/modes/sort") { c ->
            state.sortModes(c.homeById(c.json.str("homeId")), c.json.arr("ids").map { it.asString })
            ok()
        }
    }

    // ---------------------------------------------------------------- alarms, unread counts, reminders

    private fun alarmRoutes() {
        route("GET", "/api/v1/alarms/category/deviceSummary") { c ->
            val place = c.home()
            val handled = c.query["handled"] == "true"
            val locksAndGuards = setOf(c.query["lockDeviceId"], c.query["infraDeviceId"])
            ok(state.alarms(place).filter {
                it.str("deviceId") !in locksAndGuards && !state.isLockOrGuard(place, it.str("deviceId")) && state.handled(it, c.userId) == handled
            }.map { it.deepCopy() }.arr())
        }
        route("GET", "/api/v1/alarms/category/device/deviceDetail") { c ->
            ok(listOfNotNull(state.alarm(c.home(), c.query["alarmId"])?.deepCopy()).arr())
        }
        route("GET", "/api/v1/alarms/category/device/group") { c ->
            val handled = c.query["handled"] == "1"
            ok(state.alarms(c.home()).filter { it.str("deviceId") == c.query["id"] && state.handled(it, c.userId) == handled }
                .map { it.deepCopy() }.arr())
        }
        route("GET", "/api/v1/alarms/category/device") { c ->
            // the alarm history of one device (infrared guard, lock), newest first, in pages
            val all = state.alarms(c.home()).filter { it.str("deviceId") == c.query["id"] }
            val len = (c.query["len"]?.toIntOrNull() ?: 20).coerceAtLeast(1)
            val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            jsonOf("status" to "success", "total" to all.size, "totalPages" to (all.size + len - 1) / len, "len" to len, "page" to page,
                "data" to all.drop((page - 1) * len).take(len).map { it.deepCopy() }.arr())
        }
        route("PUT", "/api/v1/alarms/devices/{deviceId}") { c ->
            val place = c.home()
            if (state.device(place, c.params["deviceId"]) == null) return@route fail("设备不存在")
            val data = state.editAlarms(place, c.params["deviceId"]!!, c.json.str("propertyName") ?: "",
                c.json.get("status")?.asInt ?: 1, c.json.str("method"), c.userId)
            hub.alarmsChanged(state.homeId(place)!!)
            ok(data)
        }
        route("POST", "/api/v1/alarms/category/updateUnread") { c ->
            // the body is a list of {deviceId, propertyName, reportedAt, flag}, bare or wrapped in an object
            val body = c.jsonElement
            val items = when {
                body == null -> emptyList()
                body.isJsonArray -> body.asJsonArray.objs()
                body.isJsonObject && body.asJsonObject.has("deviceId") -> listOf(body.asJsonObject)
                body.isJsonObject -> body.asJsonObject.entrySet().firstOrNull { it.value.isJsonArray }?.value?.asJsonArray?.objs() ?: emptyList()
                else -> emptyList()
            }
            val place = c.home()
            items.forEach { state.markRead(place, it.str("deviceId"), it.str("propertyName"), it.str("reportedAt")) }
            ok()
        }
        route("GET", "/api/v1/alarms/category/unread") { c -> ok(state.unreadJson(c.home(), c.userId)) }
        route("DELETE", "/api/v1/alarms/{id}") { c ->
            val alarms = c.home().arr("alarms")
            val i = alarms.indexOfFirst { it.asJsonObject.str("_id") == c.params["id"] }
            if (i < 0) return@route fail("报警不存在")
            alarms.remove(i)
            ok()
        }
        route("POST", "/api/v1/alarms/category/getUnhandledAlarm") { c ->
            val ids = c.json.get("deviceIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }
            val list = state.alarms(c.home()).filter { !state.handled(it, c.userId) && (ids == null || it.str("deviceId") in ids) }
            ok(jsonOf("deviceIds" to list.mapNotNull { it.str("deviceId") }.distinct(), "alarms" to list.map { it.deepCopy() }.arr()))
        }
        route("GET", "/api/v1/alarms/category/reminders") { c ->
            ok(c.home().arr("reminders").objs().sortedByDescending { it.get("reportedTimestamp")?.asLong ?: 0 }.map { it.deepCopy() }.arr())
        }
        route("PUT", "/api/v1/alarms/reminders/{id}") { c ->
            val r = c.home().arr("reminders").objs().firstOrNull { it.str("_id") == c.params["id"] } ?: return@route fail("提醒不存在")
            r.addProperty("status", c.json.get("status")?.asInt ?: 1)
            r.addProperty("unread", false)
            ok()
        }
    }

    // ---------------------------------------------------------------- lock and camera

    private fun safeRoutes() {
        val lock = "/api/v1/homes/{homeId}/locks/{deviceId}"
        fun lockUsers(c: Call) = c.homeById(c.params["homeId"]).arr("lockUsers")
        route("GET", "$lock/operations") { c ->
            val place = c.homeById(c.params["homeId"])
            val users = place.arr("lockUsers").objs().filter { it.str("deviceId") == c.params["deviceId"] }
            ok(place.arr("lockRecords").objs().filter { it.str("deviceid") == c.params["deviceId"] }
                .sortedByDescending { it.str("createdAt") }
                .map { r -> r.deepCopy().also { out -> users.firstOrNull { it.str("userId") == r.str("userId") }?.let { out.addProperty("username", it.str("username")) } } }
                .arr())
        }
        route("GET", "$lock/users") { c -> ok(lockUsers(c).objs().filter { it.str("deviceId") == c.params["deviceId"] }.map { it.deepCopy() }.arr()) }
        route("POST", "$lock/users") { c ->
            val lockUserId = c.json.str("userId") ?: return@route fail("缺少用户编号")
            val existing = lockUsers(c).objs().firstOrNull { it.str("deviceId") == c.params["deviceId"] && it.str("userId") == lockUserId }
            if (existing != null) existing.addProperty("username", c.json.str("username"))
            else lockUsers(c).add(jsonOf("_id" to state.newId("lock-user"), "userId" to lockUserId, "username" to c.json.str("username"),
                "homeId" to c.params["homeId"], "deviceId" to c.params["deviceId"], "createAt" to CloudState.isoNow()))
            ok()
        }
        route("DELETE", "$lock/users") { c ->
            val a = lockUsers(c)
            a.objs().filter { it.str("deviceId") == c.params["deviceId"] }.forEach { a.remove(it) }
            ok()
        }
        route("DELETE", "$lock/users/{userId}") { c ->
            val a = lockUsers(c)
            val u = a.objs().firstOrNull { it.str("deviceId") == c.params["deviceId"] && it.str("userId") == c.params["userId"] } ?: return@route fail("用户不存在")
            a.remove(u)
            ok()
        }
        route("PUT", "$lock/users/{userId}") { c ->
            val u = lockUsers(c).objs().firstOrNull { it.str("deviceId") == c.params["deviceId"] && it.str("userId") == c.params["userId"] }
                ?: return@route fail("用户不存在")
            u.addProperty("username", c.json.str("username"))
            ok()
        }
        route("GET", "/api/v1/homes/{homeId}/yingshi") { c ->
            val place = c.homeById(c.params["homeId"])
            val token = place.o("yingshi")?.takeIf { it.get("expireTime").asLong > System.currentTimeMillis() }
                ?: jsonOf("accountId" to "ys-${state.homeId(place)}", "accessToken" to "at.${state.newId("ys")}",
                    "expireTime" to System.currentTimeMillis() + 7 * 24 * 3600 * 1000L, "message" to "").also { place.add("yingshi", it) }
            ok(token.deepCopy())
        }
        // The EZVIZ open platform, which the camera SDK stand-in asks (StandIns tells it this server): a page of the
        // camera devices of the home whose access token is given (serial = deviceParams.address, status = connection);
        // "ezviz" in the seed device holds what only the camera knows: its channels and verify code.
        route("POST", "/api/lapp/device/list", auth = false) { c ->
            val place = state.places.firstOrNull { it.o("yingshi")?.str("accessToken") == c.form["accessToken"] }
                ?: return@route jsonOf("code" to "10002", "msg" to "accessToken异常或过期")
            val size = c.form["pageSize"]?.toIntOrNull() ?: 10
            // On success this stub answers with only code and data, while the EZVIZ open
            // platform's device list also returns msg and a page object with total, page and size.
            jsonOf("code" to "200", "data" to state.devicesOfType(place, "camera")
                .drop((c.form["pageStart"]?.toIntOrNull() ?: 0) * size).take(size).map { d ->
                    val serial = d.o("deviceParams")?.str("address")
                    jsonOf("deviceSerial" to serial, "deviceName" to "EZVIZ $serial", "status" to d.get("connection"),
                        "channels" to (d.o("ezviz")?.get("channels")?.asInt ?: 1), "verifyCode" to d.o("ezviz")?.str("verifyCode"))
                }.arr())
        }
        route("POST", "/api/v1/homes/device/yingshi") { c ->
            val d = state.device(c.home(), c.json.str("deviceId")) ?: return@route fail("设备不存在")
            d.objMap("settings").add("__yingshi", jsonOf("password" to c.json.str("password")))
            ok()
        }
    }

    // ---------------------------------------------------------------- repair requests, project progress (ssjUrl = this server)

    private fun repairAndProjectRoutes() {
        route("GET", "/api/v1/service/list") { c ->
            val place = c.query["homeId"]?.let { c.homeById(it) } ?: c.home()
            ok(jsonOf("services" to place.arr("repairs").objs().sortedByDescending { it.str("createdAt") }.map { it.deepCopy() }.arr()))
        }
        // The repair request (the app's RepairActivity is missing): multipart or form POST with phone, desc,
        // homeId and any number of picture files; answers beans/repair/RepairAddResponse.
        route("POST", "/api/v1/service/add") { c ->
            val place = c.param("homeId")?.takeIf { it.isNotEmpty() }?.let { c.homeById(it) } ?: c.home()
            val phone = c.param("phone")?.takeIf { it.isNotBlank() } ?: return@route fail("请填写联系电话")
            val picIds = c.files.map { f -> state.newId("repair-pic").also { state.pictures[it] = f.data } }
            val record = jsonOf("_id" to state.newId("repair"), "phone" to phone, "desc" to (c.param("desc") ?: ""),
                "pics" to picIds.joinToString(","), "homeId" to state.homeId(place), "userId" to c.userId, "createdAt" to CloudState.isoNow())
            place.arr("repairs").add(record)
            ok(jsonOf("service" to record.deepCopy()))
        }
        route("GET", "/project/info", auth = false) { c -> projectInfo(c) }
        route("GET", "/project/info/index", auth = false) { c -> projectInfo(c) }
        route("POST", "/project/comment", auth = false) { c ->
            val project = project(c.form["id"], null) ?: return@route jsonOf("success" to false, "errorMessage" to "项目不存在")
            project.addProperty("rating", c.form["rating"]?.toIntOrNull() ?: 0)
            project.addProperty("isRate", true)
            c.form["title"]?.let { project.addProperty("title", it) }
            c.form["comment"]?.let { project.addProperty("comment", it) }
            jsonOf("success" to true)
        }
        route("POST", "/project/job/comment", auth = false) { c ->
            val job = state.places.mapNotNull { it.o("project") }.flatMap { it.arr("projectPhaseList").objs() }
                .flatMap { it.arr("resourceGroupList").objs() }.firstOrNull { it.str("projectJobId") == c.form["projectJobId"] }
                ?: return@route jsonOf("success" to false, "errorMessage" to "任务不存在")
            c.form["isLike"]?.let { like ->
                job.addProperty("isLike", like == "true")
                job.addProperty("isLikeTextValue", if (like == "true") "已赞" else "未赞")
            }
            c.form["comment"]?.takeIf { it.isNotBlank() }?.let { text ->
                val now = Date()
                fun f(p: String) = SimpleDateFormat(p, Locale.US).format(now)
                job.arr("commentList").add(jsonOf("comment" to text, "operTime" to f("yyyy-MM-dd HH:mm:ss"),
                    "operTimeDate" to f("yyyy-MM-dd"), "operTimeDateTime" to f("yyyy-MM-dd HH:mm")))
            }
            jsonOf("success" to true)
        }
    }

    private fun project(id: String?, contractNo: String?) = state.places.mapNotNull { it.o("project") }
        .firstOrNull { (id != null && it.str("id") == id) || (id == null && contractNo != null && it.str("contractNo") == contractNo) }

    private fun projectInfo(c: Call): JsonObject {
        val p = project(c.query["id"]?.takeIf { it.isNotEmpty() }, c.query["contractNo"])
        return if (p == null) jsonOf("success" to false, "errorMessage" to "项目不存在") else jsonOf("success" to true, "data" to p.deepCopy())
    }

    // ---------------------------------------------------------------- pictures and pages

    private fun pictureRoutes() {
        route("GET", "/api/v1/scenes/floor2d.png", auth = false) { c ->
            val id = c.query["id"] ?: ""
            val floor = state.places.flatMap { it.arr("floors").objs() }.firstOrNull { it.str("floorplan") == id }
            if (floor != null) png(Png.make(1000, 600, id, floor.arr("rooms").objs().mapNotNull { r ->
                r.o("region")?.let { g -> intArrayOf(g.get("left").asInt, g.get("top").asInt, g.get("width").asInt, g.get("height").asInt) }
            }))
            else png(Png.make(120, 80, id))
        }
        route("GET", "/assets/app/scene/{name}", auth = false) { c -> png(Png.make(96, 96, c.params["name"]!!)) }
        route("GET", "/api/v1/users/profile/avatar.png", auth = false) { c -> picture(c.query["id"]) }
        route("GET", "/api/v1/service/service.png", auth = false) { c -> picture(c.query["id"]) }
        route("GET", "/image", auth = false) { c -> png(Png.make(160, 120, c.query["fileUploadPath"] ?: "")) }
        route("GET", "/static/{page}", auth = false) { c ->
            val title = if (c.params["page"]!!.contains("privacy")) "隐私政策" else "服务协议"
            Reply(200, "text/html; charset=utf-8", "<html><body><h1>$title</h1><p>(stand-in page)</p></body></html>".toByteArray())
        }
    }

    private fun picture(id: String?) = png(state.pictures[id] ?: Png.make(96, 96, id ?: ""))

    companion object {
        fun parseForm(s: String?): Map<String, String> = s?.split("&")?.filter { it.isNotEmpty() }?.associate {
            val i = it.indexOf('=')
            if (i < 0) URLDecoder.decode(it, "UTF-8") to "" else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        } ?: emptyMap()

        /** multipart/form-data: the parts' names, file names and bytes. */
        fun parseMultipart(body: ByteArray, contentType: String): List<Part> {
            val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--$boundary").mapNotNull { raw ->
                val headerEnd = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
                val headers = raw.substring(0, headerEnd)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
                val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                val content = raw.substring(headerEnd + 4).removeSuffix("\r\n")
                Part(name, filename, content.toByteArray(Charsets.ISO_8859_1))
            }
        }
    }
}
