/*
 * Keeps the current home's data in memory and fetches or edits it over the network. getHome or
 * loadHomeData fill homeData and build the floor and room lookup maps, which updateByMqtt,
 * isHasConstantFeature and getRoomSensorProperty then read. User lookups go through getMemberList,
 * which puts the owner at the front of the member list if it is missing. Network calls run in
 * GlobalScope on Dispatchers.IO, and the given callbacks are invoked on that IO thread, so callers
 * must switch threads before touching UI. Profile edits change mProfile in place, send the whole
 * profile, then call getProfile to reload it.
 */
package com.rentatro.smarthome.manager

import android.util.Log
import com.luck.picture.lib.entity.LocalMedia
import com.rentatro.smarthome.MyApplication
import com.rentatro.smarthome.beans.AppInfo
import com.rentatro.smarthome.beans.ErrorResponse
import com.rentatro.smarthome.beans.constantsys.Property
import com.rentatro.smarthome.beans.devicelist.DevicesData
import com.rentatro.smarthome.beans.floorlist.Floor
import com.rentatro.smarthome.beans.home.HomeData
import com.rentatro.smarthome.beans.home.HomeResponse
import com.rentatro.smarthome.beans.home.MyRoom
import com.rentatro.smarthome.beans.home.Room
import com.rentatro.smarthome.beans.home.User
import com.rentatro.smarthome.beans.me.ProfileData
import com.rentatro.smarthome.beans.me.server.ProfileDataInfo
import com.rentatro.smarthome.beans.mqtt.down.ReportRoom
import com.rentatro.smarthome.network.ApiService
import com.rentatro.smarthome.network.RetrofitFactory
import com.rentatro.smarthome.util.LogUtil
import com.rentatro.smarthome.util.SPUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HomeManager {
    //房屋信息
    var homeData: HomeData? = null
    //楼层名称映射
    var floorIdToName = mutableMapOf<Int, String>()
    //房间名称映射
    var roomIdToRoom = mutableMapOf<String, Room>()

    var mProfile : ProfileData? = null      //我的用户信息
    var floorList = mutableListOf<Floor>()    //楼层信息
    /**
     * Emptied by clearHomeData but not by clear.
     */
    var myRoomList = mutableListOf<MyRoom>()    //我的房间列表
    /**
     * Replaced as a whole by setDeviceList, and getDeviceList returns that same reference.
     */
    private var deviceList = listOf<DevicesData>()    //按类别分类的设备列表，devicelist/DeviceTypeActivity 的缓存

    /**
     * Copies only the auto flag from each report into the cached Room with the same roomId.
     * Reports for unknown rooms, or with a null auto, are skipped. The callback runs on the
     * caller's thread in every case, including when reportRooms is null.
     */
    fun updateByMqtt(reportRooms: List<ReportRoom>?, callback: () -> Unit) {
        reportRooms?.let {
            for (reportRoom in it) {
                val room = this.roomIdToRoom[reportRoom.roomId]
                room?.let { r->
                    reportRoom.auto?.let {
                        r.auto = it
                    }
                }
            }
        }
        callback()
    }

    fun getHome(
        appInfo: AppInfo, userId: String, token: String,
        successCallback: (HomeResponse) -> Unit, errorCallback: (ErrorResponse) -> Unit
    ) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // 指定返回类型
                val homeRes = apiService.getHome(appInfo)
                // The maps below are only added to or overwritten here, never emptied, so earlier
                // entries remain until clear runs.
                this@HomeManager .homeData =  homeRes.data.res
                if (this@HomeManager.homeData?.home != null) {
                    // hubId and homeId are saved only when a home is present, and clearHomeData
                    // removes them.
                    SPUtils.put(MyApplication.application, "hubId", homeData?.home?.hubSN)
                    SPUtils.put(MyApplication.application, "homeId", homeData?.home?.homeId)
                }
                this@HomeManager.homeData?.floors?.forEach { floor ->
                    this@HomeManager.floorIdToName[floor.floorIndex] = floor.name
                    floor.rooms?.forEach { room ->
                        this@HomeManager.roomIdToRoom[room._id] = room
                    }
                }
                // Runs on the IO thread, after the maps are built.
                successCallback(homeRes)

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("HomeManager", "getHome fail", e)
                // Any request or parsing failure ends here, with an empty message and the
                // exception.
                errorCallback(ErrorResponse("",e))
            }
        }

    }
    /**
     * Builds the same state as getHome, but synchronously from a response already fetched. It also
     * passes owner and members to meManager, which getHome does not do.
     */
    fun loadHomeData(homeRes: HomeResponse) {
        this.homeData = homeRes.data.res
        if (homeData?.home != null) {
            SPUtils.put(MyApplication.application, "hubId", homeData?.home?.hubSN)
            SPUtils.put(MyApplication.application, "homeId", homeData?.home?.homeId)
        }
        homeData?.floors?.forEach { floor ->
            this.floorIdToName[floor.floorIndex] = floor.name
            floor.rooms?.forEach { room ->
                this.roomIdToRoom[room._id] = room
            }
        }
        MyApplication.meManager.loadData(homeData?.owner, homeData?.members)
    }

    /**
     * A null userId falls back to the saved userId preference. The owner can be found too, because
     * getMemberList inserts it.
     */
    fun getUserInfo(userId: String? = null): User? {
        val id = if (userId == null) {
            SPUtils.get(MyApplication.application, "userId", "") as String
        } else {
            userId
        }
        val user = getMemberList()?.find { id == it._id }
        return user
    }

    /**
     * Returns false when no home is loaded, since a null owner id never equals the non-null
     * userId.
     */
    fun checkOwner(userId: String): Boolean {
        return homeData?.owner?._id == userId
    }

    fun getProfile(userId: String, token: String, successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // 指定返回类型
                val profileRes = apiService.getProfile(

                )
                // Only the member whose _id equals userId gets the avatar copied. Every member
                // gets profileName recomputed from mProfile, which yields null if mProfile is
                // null.
                if(profileRes.status=="success") {
                    this@HomeManager.mProfile = profileRes.data
                    this@HomeManager.homeData?.members?.forEach { user ->
                        if(user._id == userId) {
                            user.profile?.avatarUrl = mProfile?.avatarUrl
                        }
                        user.profileName = mProfile?.getDisplayName(user._id, userId)
                    }

                    successCallback()
                } else {
                    errorCallback("获取profile失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.error("HomeManager", "getProfile fail", e)
                errorCallback(e.message.toString())
            }
        }
    }

    fun editProfile(id: String, name: String, userId: String, token: String,successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Editing your own id changes the nickname. Any other id is passed to match2Server
                // on the same profile object.
                if (userId == id) {
                    this@HomeManager.mProfile?.nickname = name
                } else {
                    this@HomeManager.mProfile?.match2Server(id, name)
                }
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // 指定返回类型
                val profileDataInfo = ProfileDataInfo(this@HomeManager.mProfile!!)
                val resp = apiService.editProfile(
                    profileDataInfo
                )
                val status = resp.get("status")
                if(status.asString == "success") {
                    // On success the profile is reloaded in a new coroutine. The caller's
                    // callbacks are then answered by getProfile, not by this method.
                    this@HomeManager.getProfile(userId, token, successCallback, errorCallback)
                } else {
                    errorCallback("编辑profile失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun editAvatar(id: String, url: String, userId: String, token: String,successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                // Only your own avatar can change here; for another id the unchanged profile is
                // still sent.
                if (userId == id) {
                    this@HomeManager.mProfile?.avatarUrl = url
                }
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // 指定返回类型
                val profileDataInfo = ProfileDataInfo(this@HomeManager.mProfile!!)
                val resp = apiService.editProfile(
                    profileDataInfo
                )
                val status = resp.get("status")
                if(status.asString == "success") {
                    // Same reload path as editProfile.
                    this@HomeManager.getProfile(userId, token, successCallback, errorCallback)
                } else {
                    errorCallback("编辑avatarUrl失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }
    /**
     * Only reports the server status. Local state is reset separately by clearHomeData.
     */
    fun logout(userId: String, token: String,successCallback: () -> Unit, errorCallback: (String) -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val apiService = RetrofitFactory.instance.getService(ApiService::class.java)
                // 指定返回类型
                val resp = apiService.logout(
                    userId,
                    token
                )
                // A response without status makes get return null, and asString then throws into
                // the catch.
                val status = resp.get("status")
                if(status.asString == "success") {
                    successCallback()
                } else {
                    errorCallback("退出登录失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("请求失败", e.message.toString())
                errorCallback(e.message.toString())
            }
        }
    }

    fun getDeviceList(): List<DevicesData> {
        return deviceList
    }

    fun setDeviceList(list: List<DevicesData>) {
        deviceList = list
    }

    /**
     * Mutates homeData.members by inserting the owner at index 0 when no member shares the owner's
     * _id. Later calls then find it and do not insert it again. Returns null when no home or
     * member list is loaded.
     */
    fun getMemberList(): List<User>? {
        if(homeData?.owner != null) {
            val findOwner = homeData?.members?.find { member -> return@find member._id == homeData?.owner?._id }
            if(findOwner == null) {
                homeData?.members?.add(0, homeData?.owner!!)
            }
        }
        return homeData?.members
    }
    fun getUserIcon(userId:String) : String? {
        return getMemberList()?.find { userId == it._id }?.profile?.avatarUrl
    }
    fun getUserName(userId:String) : String? {
        return getMemberList()?.find { userId == it._id }?.displayName
    }

    /**
     * Values starting with http are used as they are. Any other value becomes an id parameter, for
     * example abc gives baseUrl/api/v1/scenes/floor2d.png?id=abc, and null is written as null.
     */
    fun getImageUrl(res:String?="") : String {
        return if (res != null && res.startsWith("http")) {
            res
        } else {
            "${RetrofitFactory.baseUrl}/api/v1/scenes/floor2d.png?id=${res}"
        }
    }
    /**
     * Plain concatenation: baseUrl B, path /p?f= and res x.png give B/p?f=x.png. There is no
     * separator check, and a null res is written as null.
     */
    fun getProjectImageUrl(baseUrl: String, path:String, res:String?="") : String {
        return if (res != null && res.startsWith("http")) {
            res
        } else {
            "${baseUrl}${path}${res}"
        }
    }

    /**
     * Each LocalMedia position equals the URL's index in urlList. A missing ssjIconUrl leaves a
     * relative path, and a null list gives an empty result.
     */
    fun getProjectLocalMedia(urlList: List<String>?) : MutableList<LocalMedia> {
        val localMediaList = mutableListOf<LocalMedia>()
        urlList?.forEachIndexed { index, res ->
            val imageUrl = getProjectImageUrl(homeData?.ssjIconUrl ?: "", "/image?fileUploadPath=", res)
            val localMedia = LocalMedia()
            localMedia.position = index
            localMedia.path = imageUrl
            localMediaList.add(localMedia)
        }
        return localMediaList
    }

    /**
     * Scans rooms through homeData floors rather than roomIdToRoom. It returns true at the first
     * room with a constantSysSensor.
     */
    fun isShowConstantSys() : Boolean {
        this.homeData?.floors?.forEach {floor ->
            floor.rooms?.forEach { room ->
                if(room.constantSysSensor != null) {
                    return true
                }
            }
        }
        return false
    }
    fun isHasConstantFeature(roomId: String?) : Boolean {
        // A null or unknown roomId finds no room, so the result is false.
        val room = this.roomIdToRoom[roomId]
        return room?.constantSysSensor != null
    }

    /**
     * Returns one Property for each entry of propertyCategory, in that order. Each uses the first
     * sensor in the room's priority list whose device has connection == 1. When none is online, or
     * the room has no list for that category, a placeholder with empty id and property is added.
     * The result is null only for an unknown room.
     */
    fun getRoomSensorProperty(roomId: String?) : MutableList<Property>? {
        // Reads the shared homeManager's map rather than this instance's map.
        val room = MyApplication.homeManager.roomIdToRoom[roomId]
        if (room != null) {
            val propertyList = mutableListOf<Property>()
            MyApplication.constantModeManager.propertyCategory.forEach { propertyCategory ->
                val sensorList = room.sensorPriority?.get(propertyCategory)
                // 取第一个在线的传感器
                val findSensor = sensorList?.find { sensor ->
                    val device = MyApplication.deviceManager.deviceMap[sensor.id]
                    return@find device?.connection == 1
                }
                if(findSensor != null) {
                    propertyList.add(Property(findSensor.id, propertyCategory, findSensor.property))
                } else {
                    propertyList.add(Property("", propertyCategory, ""))
                }
            }
            return propertyList
        }
        return null
    }

    /**
     * Leaves myRoomList, deviceList and isJoined untouched.
     */
    fun clear() {
        homeData = null
        floorIdToName.clear()
        roomIdToRoom.clear()
        mProfile = null
        floorList.clear()
    }

    fun clearHomeData() {
        // Clears the shared homeManager, but empties myRoomList of this instance.
        MyApplication.homeManager.clear()
        MyApplication.deviceManager.clear()
        MyApplication.modeManager.clear()
        MyApplication.alarmManager.clear()
        MyApplication.remindManager.clear()
        MyApplication.projectManager.clear()
        MyApplication.meManager.clear()
        myRoomList.clear()
        SPUtils.remove(MyApplication.application, "hubId")
        SPUtils.remove(MyApplication.application, "homeId")
        SPUtils.remove(MyApplication.application, "projectId")
        // Called with ?., so it is skipped when there is no MQTT helper.
        MyApplication.mqttHelper?.clearData()
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all instances and not reset by clear or
         * clearHomeData.
         */
        var isJoined: Boolean = false
        const val OPERATE_TYPE_DEVICE = "device"
        const val OPERATE_TYPE_MODE = "mode"

    }


}
