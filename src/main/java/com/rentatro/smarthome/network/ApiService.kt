/*
 * Declares the app's REST calls as a Retrofit interface, where each suspend method maps to one
 * HTTP request against the base URL of the Retrofit instance that builds it. Methods taking @Url
 * instead target an address supplied by the caller. Replies are deserialized into bean classes or
 * left as a raw Gson JsonObject that callers read by key. Many calls take the user id and auth
 * token as the x-user-id and x-auth-token query parameters, so callers need both first. Being
 * suspend functions they run inside a coroutine, and a non-2xx reply arrives as a thrown
 * HttpException rather than a return value.
 */
package com.rentatro.smarthome.network

import com.google.gson.JsonObject
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.LogInfo
import com.rentatro.smarthome.beans.LoginInfo
import com.rentatro.smarthome.beans.MemberJoinInfo
import com.rentatro.smarthome.beans.OperateInfo
import com.rentatro.smarthome.beans.OwnerJoinInfo
import com.rentatro.smarthome.beans.PhoneLoginInfo
import com.rentatro.smarthome.beans.WxLoginInfo
import com.rentatro.smarthome.beans.YingshiResponse
import com.rentatro.smarthome.beans.constantsys.EnvDataResponse
import com.rentatro.smarthome.beans.deviceAlarm.AlarmDetailResponse
import com.rentatro.smarthome.beans.deviceAlarm.AlarmDeviceGroupResponse
import com.rentatro.smarthome.beans.deviceAlarm.AlarmFloorResponse
import com.rentatro.smarthome.beans.deviceAlarm.AlarmGroupEditInfo
import com.rentatro.smarthome.beans.deviceAlarm.AlarmListResponse
import com.rentatro.smarthome.beans.deviceAlarm.UnHandledAlarmResponse
import com.rentatro.smarthome.beans.deviceAlarm.UnReadData
import com.rentatro.smarthome.beans.deviceAlarm.UnhandledAlarmInfo
import com.rentatro.smarthome.beans.devicelist.DevicesResponse
import com.rentatro.smarthome.beans.floorlist.FloorResponse
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.home.MyHomesResponse
import com.rentatro.smarthome.beans.home.MyRoomInfo
import com.rentatro.smarthome.beans.home.OperateRecordInfo
import com.rentatro.smarthome.beans.homes.HomesResponse
import com.rentatro.smarthome.beans.infrared.DeviceAlarmDetailResponse
import com.rentatro.smarthome.beans.me.InviteCodeResponse
import com.rentatro.smarthome.beans.me.MemberLeaveHomeInfo
import com.rentatro.smarthome.beans.me.MemberResponse
import com.rentatro.smarthome.beans.me.ProfileResponse
import com.rentatro.smarthome.beans.me.UserResponse
import com.rentatro.smarthome.beans.me.server.InviteCodeInfo
import com.rentatro.smarthome.beans.me.server.MemberDeleteInfo
import com.rentatro.smarthome.beans.me.server.ProfileDataInfo
import com.rentatro.smarthome.beans.mode.ModeResponse
import com.rentatro.smarthome.beans.mode.SceneIconResponse
import com.rentatro.smarthome.beans.mode.server.ModeCreateInfo
import com.rentatro.smarthome.beans.mode.server.ModeEditInfo
import com.rentatro.smarthome.beans.mode.server.SceneSortInfo
import com.rentatro.smarthome.beans.mode.server.ShareEditInfo
import com.rentatro.smarthome.beans.operate.OperateRecordResponse
import com.rentatro.smarthome.beans.project.CommonResponse
import com.rentatro.smarthome.beans.project.ProjectInfoResponse
import com.rentatro.smarthome.beans.remind.RemindResponse
import com.rentatro.smarthome.beans.remind.ReminderStatus
import com.rentatro.smarthome.beans.repair.RepairRecordResponse
import com.rentatro.smarthome.beans.safe.CameraPasswordInfo
import com.rentatro.smarthome.beans.safe.LockRecordResponse
import com.rentatro.smarthome.beans.safe.LockUserInfo
import com.rentatro.smarthome.beans.safe.LockUserName
import com.rentatro.smarthome.beans.safe.LockUserResponse
import com.rentatro.smarthome.beans.template.TemplateResponse
import com.rentatro.smarthome.beans.unread.UnReadResponse
import com.rentatro.smarthome.beans.upgrade.UpgrageResponse
import com.rentatro.smarthome.beans.weather.WeatherResponse
import com.rentatro.smarthome.message.deviceAlarm.AlarmEditResponse

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit builds the implementation at runtime from these annotations. The method name is free,
 * but the method and parameter annotations define the request, and every parameter must carry one
 * or creating the call fails.
 */
interface ApiService {

    @GET("api/v1/users/user")
    suspend fun getUser(): UserResponse

    @GET("api/v1/homes/my/homes")
    suspend fun getMyHomes(): MyHomesResponse

    @GET("api/v1/users/home/devices/templates")
    suspend fun getTemplates(): TemplateResponse

    /**
     * Same path as getMyHomes but with POST, so reading homes and editing rooms share one resource
     * and differ only by HTTP method; the MyRoomInfo body goes through the configured converter.
     */
    @POST("api/v1/homes/my/homes")
    suspend fun editMyRoom(@Body rooms: MyRoomInfo): JsonObject

    @POST("api/v1/homes/operation/record")
    suspend fun addRecord(@Body ops: OperateRecordInfo): JsonObject

    /**
     * This overload takes no parameters and returns the home package's OperateRecordResponse,
     * while the paged overload below returns the imported operate package class with the same
     * simple name, so the argument list decides which type a caller gets.
     */
    @GET("api/v1/homes/operation/record")
    suspend fun getOperateRecord(): com.rentatro.smarthome.beans.home.OperateRecordResponse

    /**
     * Paged listing in which page and len pick the slice and sort and order are passed through as
     * given; for example, homeId "h1", page 1 and len 20 request
     * api/v1/homes/h1/operations?page=1&len=20&sort=...&order=... followed by the two credential
     * parameters.
     */
    @GET("api/v1/homes/{homeId}/operations")
    suspend fun getOperateRecord(
        @Path("homeId") homeId: String,
        @Query("page") page: Int,
        @Query("len") len: Int,
        @Query("sort") sort: String,
        @Query("order") order: Int,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): OperateRecordResponse

    /**
     * The body comes before homeId in the signature, but Retrofit binds by annotation, not
     * position, so homeId still fills the path segment.
     */
    @POST("api/v1/homes/{homeId}/operations")
    suspend fun operateRecordAdd(
        @Body operateInfo: OperateInfo,
        @Path("homeId") homeId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    @GET("api/v1/homes/weather/{homeId}")
    suspend fun getWeather(@Path("homeId") homeId: String): WeatherResponse

    /**
     * Both values become path segments, and Retrofit percent-encodes them, so a "/" inside phone
     * turns into %2F instead of adding a segment. The reply is left as raw JSON.
     */
    @GET("api/v1/utils/sms/{phone}/{type}")
    suspend fun getCode(@Path("phone") phone: String,@Path("type") type: String): JsonObject

    @POST("api/v1/users/login/phone")
    suspend fun phoneLogin(@Body phoneLoginInfo: PhoneLoginInfo): JsonObject

    @POST("api/v1/users/joinDefaultHome")
    suspend fun joinDefaultHome(@Body loginInfo: LoginInfo): JsonObject

    @POST("api/v1/users/home/upgrade/ssj")
    suspend fun getHome(@Body appInfo: AppInfo): HomeResponse

    @GET("api/v1/users/homes/projects")
    suspend fun getSmartAndProject(): HomesResponse

    /**
     * ownerJoin and memberJoin POST to this same path and differ only in body type, OwnerJoinInfo
     * here and MemberJoinInfo below.
     */
    @POST("api/v1/users/home/join")
    suspend fun ownerJoin(@Body ownerJoinInfo: OwnerJoinInfo,@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): JsonObject

    @POST("api/v1/users/home/invitation")
    suspend fun memberInvitation(@Body data: InviteCodeInfo,@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): InviteCodeResponse

    @POST("api/v1/users/home/join")
    suspend fun memberJoin(@Body memberJoinInfo: MemberJoinInfo,@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): JsonObject

    /**
     * Sends both credentials as query parameters on a POST with no body at all.
     */
    @POST("api/v1/users/token")
    suspend fun updateToken(@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): JsonObject

    /**
     * start is a Long written as its decimal string, so 1700000000000 becomes start=1700000000000
     * after the two credentials.
     */
    @GET("api/v1/time")
    suspend fun timeShift(@Query("x-user-id") userId:String,@Query("x-auth-token") token: String,
                          @Query("start") start:Long) :JsonObject

    @GET("api/v1/users/profile")
    suspend fun getProfile(): ProfileResponse

    @GET("api/v1/users/logout")
    suspend fun logout(@Query("x-user-id") userId:String,@Query("x-auth-token") token: String):JsonObject

    @GET("api/v1/utils/app/update/{platform}")
    suspend fun checkUpgrage(@Path("platform") platform: String) : UpgrageResponse

    @GET("api/v1/constant-system/outdoor")
    suspend fun getOutDoorEnv(@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): EnvDataResponse

    /**
     * Retrofit appends query parameters in declaration order, so this URL reads
     * ?roomId=...&x-user-id=...&x-auth-token=....
     */
    @GET("api/v1/constant-system/room")
    suspend  fun getIndoorEnv(@Query("roomId") roomId:String,@Query("x-user-id") userId:String,@Query("x-auth-token") token: String): EnvDataResponse

    @GET("api/v1/users/home/owner/members")
    suspend fun getMembers(): MemberResponse

    @HTTP(method = "DELETE",path = "api/v1/users/home/remove", hasBody = true)
    suspend fun deleteMember(@Body memberDeleteInfo:MemberDeleteInfo): JsonObject

    @PUT("api/v1/users/profile")
    suspend fun editProfile(@Body data: ProfileDataInfo):JsonObject

    @GET("api/v1/utils/scene/icons")
    suspend  fun getSceneIcons(): SceneIconResponse

    /**
     * Creates a mode from ModeCreateInfo; the reply is not mapped to a bean, so callers pick any
     * fields out of the JsonObject by key.
     */
    @POST("api/v1/modes")
    suspend  fun createCustomScene(@Body sceneCreateInfo: ModeCreateInfo,
                                   @Query("x-user-id") userId:
                                   String, @Query("x-auth-token") token: String): JsonObject

    /**
     * Although the path ends in sort, this is a GET keyed only by homeId and has no credential
     * parameters.
     */
    @GET("api/v1/homes/{homeId}/modes/sort")
    suspend  fun getModes(@Path("homeId") homeId:String): ModeResponse

    @PUT("api/v1/modes/{modeId}")
    suspend fun editCustomScene(
        @Path("modeId") modeId: String,
        @Body sceneEditInfo: ModeEditInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    @DELETE("api/v1/modes/{modeId}")
    suspend fun deleteMode(
        @Path("modeId") modeId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject
    /**
     * The path holds no home or mode id, so any target identifier can only travel inside the
     * ShareEditInfo body.
     */
    @PUT("api/v1/homes/modes/shared")
    suspend fun setShare(
        @Body shareEditInfo: ShareEditInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject


    /**
     * The new ordering goes entirely in the SceneSortInfo body, because the path names no home.
     */
    @POST("api/v1/homes/modes/sort")
    suspend fun sort(@Body sceneSortInfo: SceneSortInfo, @Query("x-user-id") userId:
    String, @Query("x-auth-token") token: String): JsonObject


    @GET("api/v1/users/home/floors")
    suspend  fun getFloors(): FloorResponse

    /**
     * The home's devices grouped by type, then by floor and room (devicelist/DeviceTypeViewModel).
     */
    @GET("api/v1/users/home/devices")
    suspend fun getDevices(@Query("x-user-id") userId: String, @Query("x-auth-token") token: String): DevicesResponse

    @FormUrlEncoded
    @POST
    suspend fun comment(
        @Url url:String,
        @Field("id") projectId:String,
        @Field("rating") rating:Int,
        @Field("title") title:String,
        @Field("comment") comment:String): CommonResponse

    /**
     * Same form shape as comment without title and comment; the Int rating is written through
     * toString, so 4 becomes rating=4.
     */
    @FormUrlEncoded
    @POST
    suspend fun rating(
        @Url url:String,
        @Field("id") projectId:String,
        @Field("rating") rating:Int): CommonResponse

    /**
     * operTime is a String sent exactly as passed, so the caller owns its format.
     */
    @FormUrlEncoded
    @POST
    suspend fun jobComment(
        @Url url:String,
        @Field("projectJobId") projectJobId:String,
        @Field("operTime") operTime:String,
        @Field("comment") comment:String): CommonResponse

    /**
     * The Boolean isLike is written into the form body as true or false.
     */
    @FormUrlEncoded
    @POST
    suspend fun jobLike(
        @Url url:String,
        @Field("projectJobId") projectJobId:String,
        @Field("operTime") operTime:String,
        @Field("isLike") isLike:Boolean): CommonResponse

    @GET
    suspend fun getProjectInfo(@Url url:String,
        @Query("contractNo") contractNo:String,
        @Query("id") id:String?): ProjectInfoResponse

    /**
     * Same query shape and response type as getProjectInfo; only the URL the caller passes
     * differs.
     */
    @GET
    suspend fun getProjectIndex(@Url url:String,
        @Query("contractNo") contractNo:String,
        @Query("id") id:String?): ProjectInfoResponse

    @GET("api/v1/alarms/category/floors")
    suspend fun getFloorsAlarm(
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): AlarmFloorResponse

    /**
     * handled and unread are Booleans sent as true or false, whereas the device-level alarm calls
     * below take handled as an Int. Both device ids are non-null, so a caller with no such device
     * must still pass some string.
     */
    @GET("api/v1/alarms/category/deviceSummary")
    suspend fun getAlarmList(
        @Query("handled") handled: Boolean,
        @Query("unread") unread: Boolean,
        @Query("lockDeviceId") lockDeviceId:String,
        @Query("infraDeviceId") infraDeviceId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): AlarmListResponse

    @GET("api/v1/alarms/category/device/deviceDetail")
    suspend fun getAlarmDetail(
        @Query("alarmId") alarmId: String,
        @Query("handled") handled: Boolean,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): AlarmDetailResponse

    /**
     * Paged like the operations listing but with a numeric handled flag; for example, handled 0,
     * page 1 and len 10 produce handled=0&page=1&len=10 in the query.
     */
    @GET("api/v1/alarms/category/device")
    suspend fun getDeviceAlarmDetail(
        @Query("id") deviceId: String,
        @Query("handled") handled: Int,
        @Query("page") page: Int,
        @Query("len") len: Int,
        @Query("sort") sort: String,
        @Query("order") order: Int,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String

    ): DeviceAlarmDetailResponse

    @GET("api/v1/alarms/category/device/group")
    suspend fun getDeviceGroupAlarm(
        @Query("id") deviceId: String,
        @Query("handled") handled: Int,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): AlarmDeviceGroupResponse

    /**
     * Returns AlarmEditResponse from the message package, not from the beans package like the
     * other alarm calls.
     */
    @PUT("api/v1/alarms/devices/{deviceId}")
    suspend fun editGroupAlarm(
        @Path("deviceId") deviceId: String,
        @Body alarmGroupEditInfo: AlarmGroupEditInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): AlarmEditResponse

    @POST("api/v1/alarms/category/updateUnread")
    suspend fun updateUnread(
        @Body unReadData: UnReadData,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Takes the same two device ids as getAlarmList but declares them in the opposite order, so
     * positional callers must not swap them.
     */
    @GET("api/v1/alarms/category/unread")
    suspend fun getUnread(
        @Query("infraDeviceId") infraDeviceId: String,
        @Query("lockDeviceId") lockDeviceId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): UnReadResponse

    /**
     * A bodiless DELETE addressed only by the alarm id in the path.
     */
    @DELETE("api/v1/alarms/{id}")
    suspend fun deleteAlarmById(
        @Path("id") id: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * A POST that reads data: the device ids travel in the UnhandledAlarmInfo body instead of in
     * the URL.
     */
    @POST("api/v1/alarms/category/getUnhandledAlarm")
    suspend fun getUnhandledAlarm(
        @Body deviceIds: UnhandledAlarmInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): UnHandledAlarmResponse

    @GET("api/v1/alarms/category/reminders")
    suspend fun getRemind(
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): RemindResponse

    /**
     * The reminder id fills the path, and the new status goes in the ReminderStatus body of the
     * PUT.
     */
    @PUT("api/v1/alarms/reminders/{id}")
    suspend fun updateRemind(
        @Path("id") remindId: String,
        @Body reminderStatus: ReminderStatus,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject


    /**
     * Here homeId is a query parameter, not a path segment as in the homes endpoints above.
     */
    @GET("api/v1/service/list")
    suspend fun getServiceList(
        @Query("homeId") homeId:
        String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): RepairRecordResponse


    @POST("api/v1/users/log")
    suspend fun usersLog(
        @Body logInfo: LogInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Checks the id and token passed as query parameters; callers read the outcome from the raw
     * JsonObject, or get an HttpException on a non-2xx status.
     */
    @POST("api/v1/users/validate-token")
    suspend fun validateToken(
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Reuses PhoneLoginInfo, the body of phoneLogin, but adds the credential parameters, so the
     * phone is tied to the account named by x-user-id.
     */
    @POST("api/v1/users/binding/phone")
    suspend fun bindPhone(
        @Body phoneLoginInfo: PhoneLoginInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    @POST("api/v1/users/binding/wechat")
    suspend fun wxBind(
        @Body wxLoginInfo: WxLoginInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Like phoneLogin, this call takes no credential parameters and returns raw JSON.
     */
    @POST("api/v1/users/wxapplogin2")
    suspend fun wxLogin(
        @Body wxLoginInfo: WxLoginInfo
    ): JsonObject

    @GET
    suspend fun wxAccessToken(
        @Url url:String
    ): JsonObject
    /**
     * Two path segments, homeId and deviceId, both percent-encoded, pick the lock whose operations
     * are returned.
     */
    @GET("api/v1/homes/{homeId}/locks/{deviceId}/operations")
    suspend fun getLockRecord(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): LockRecordResponse
    /**
     * Takes no credential parameters, unlike the lock calls around it.
     */
    @GET("api/v1/homes/{homeId}/yingshi")
    suspend fun getYingshiAccessToken(
        @Path("homeId") homeId: String
    ): YingshiResponse
    @GET("api/v1/homes/{homeId}/locks/{deviceId}/users")
    suspend fun getLockUser(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): LockUserResponse
    @HTTP(method = "DELETE",path = "api/v1/users/home/leave", hasBody = true)
    suspend fun leaveHome(
        @Body memberLeaveHomeInfo: MemberLeaveHomeInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    @POST("api/v1/homes/device/yingshi")
    suspend fun addCameraPassword(
        @Body cameraPasswordInfo: CameraPasswordInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Shares its path with getLockUser and clearLockUser, so the HTTP method alone decides between
     * listing, adding and clearing.
     */
    @POST("api/v1/homes/{homeId}/locks/{deviceId}/users")
    suspend fun addLockUser(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,
        @Body lockUserInfo: LockUserInfo,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Targets the whole users collection of one lock, while deleteLockUser adds a {userId} segment
     * for a single entry.
     */
    @DELETE("api/v1/homes/{homeId}/locks/{deviceId}/users")
    suspend fun clearLockUser(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,
        @Query("x-user-id") userId: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * userId fills the {userId} path segment and userId2 carries the caller's x-user-id, because
     * one Kotlin signature cannot have two parameters named userId;
     * deleteLockUser("h1","d1","u7","me","t") calls
     * api/v1/homes/h1/locks/d1/users/u7?x-user-id=me&x-auth-token=t.
     */
    @DELETE("api/v1/homes/{homeId}/locks/{deviceId}/users/{userId}")
    suspend fun deleteLockUser(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,@Path("userId") userId: String,
        @Query("x-user-id") userId2: String,
        @Query("x-auth-token") token: String
    ): JsonObject

    /**
     * Uses the same userId and userId2 split as deleteLockUser, with the LockUserName body sent by
     * PUT to that one lock user.
     */
    @PUT("api/v1/homes/{homeId}/locks/{deviceId}/users/{userId}")
    suspend fun editLockUser(
        @Path("homeId") homeId: String, @Path("deviceId") deviceId: String,@Path("userId") userId: String,
        @Body lockUserName: LockUserName,
        @Query("x-user-id") userId2: String,
        @Query("x-auth-token") token: String
    ): JsonObject
}
