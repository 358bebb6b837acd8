/*
 * Gathers the app's shared fixed values in one object: string names for sensor readings, device
 * commands, fresh-air modes and alarm counters, plus SSDP hub-discovery settings, server paths and
 * third-party identifiers. Because each is a const val, Kotlin inlines the value at every use, so
 * changing one needs callers recompiled. Several names hold identical strings, so a comparison
 * against one also matches the other.
 */
package com.rentatro.smarthome

object Constant {

    const val EXPIREAT = "expireAt"
    const val DATABASE_NAME = "rentatro-db"
    const val YINGSHI_APP_KEY = "YOUR_YINGSHI_APP_KEY"
    const val HOST = "host"
    const val TOKEN = "token"
    /**
     * COLON and NEWLINE give the name:value then CRLF line layout that the SSDP request lines
     * below follow.
     */
    const val COLON = ":"  // 分隔符
    const val NEWLINE = "\r\n"  // 分隔符
    const val AIRSENSE = "airsense"
    const val CO2 = "co2"
    const val TEMPERATURE = "temperature"
    const val HUMIDITY = "humidity"
    const val TVOC = "tvoc"
    const val PM2DOT5 = "pm2dot5"
    const val STATUS = "status"
    const val USER_ID = "userId"
    const val SECRET = "YOUR_SECRET"
    const val HUB_ID = "hubId"
    const val API_VERSION = "/api/v1/"
    const val MQTT_HOST = "mqtt_host"
    /**
     * OPEN and CLOSE hold the same strings as CURTAIN_OPEN and CURTAIN_CLOSE, so either name
     * compares equal.
     */
    const val OPEN = "open"
    const val CLOSE = "close"
    const val PAUSE = "pause"
    const val CHANNEL_ID = "mqtt_service"
    const val MQTT_MSG_ARRIVED = "mqtt_msg_arrived"
    const val NETWORK_AVAILABLE = "network_available"
    const val NETWORK_NOT_AVAILABLE = "network_not_available"
    const val HUB_CONNECTION_TOKEN = "hub_connection_token"
    const val SM_ID = "SM_ID"
    const val YS_ACCESS_TOKEN = "yingshiaccesstoken"
    const val YS_ACCOUNT_ID = "yingshiaccountid"
    const val YS_EXPIRE = "yingshiexpire"

    // 消息推送相关
    const val CHANNEL_ID_PUSH = "push_service"  // 消息通道
    const val ALARM_READ_STAMP = "alarmReadStamp"
    const val ALARM_UNREAD_NUM = "alarmUnReadNum"
    const val DEVICE_ALARM_UNREAD_NUM = "DeviceAlarmUnReadNum"
    const val LOCK_ALARM_UNREAD_NUM = "lockdAlarmUnReadNum"
    const val INFRARED_ALARM_UNREAD_NUM = "infraredAlarmUnReadNum"
    const val LOCK_ALARM_READ_STAMP = "lockAlarmReadStamp"
    const val DEVICE_ALARM_READ_STAMP = "deviceAlarmReadStamp"
    const val DEVICE_REMIND_UNREAD_NUM = "deviceRemindUnReadNum"
    const val DEVICE_REMIND_READ_STAMP = "deviceRemindReadStamp"
    const val INFRARED_ALARM_READ_STAMP = "infraredAlarmReadStamp"

    const val COLOR = "color"
    const val DIMMING = "dimming"

    // 窗帘的控制
    const val CURTAIN_OPEN = "open"
    const val CURTAIN_STOP = "stop"
    const val CURTAIN_CLOSE = "close"

    // 空调指令
    const val AC_FLOOR = "ac_floor"
    const val AC_COOL = "ac_cool"
    const val AC_HEAT = "ac_heat"
    const val AC_DRY = "ac_dry"
    const val AC_WIND = "ac_wind"
    const val AC_FLOOR_AND_HEAT = "ac_floor_and_heat"

    const val BA_NEXT = "ba_next"
    const val BA_PREV = "ba_prev"
    const val BA_PLAY = "ba_play"
    const val BA_PAUSE = "ba_pause"
    const val SPEAKER_PLAY = "play"

    const val PROJECT_ID = "projectId"
    const val HOME_ID = "homeId"

    const val FA_INTELLIGENT = "fa_intelligent" // 智能触发
    const val FA_VANTILATIONN = "fa_vantilation" // 智能通风
    const val FA_AUTO = "fa_auto" // 自动通风
    const val FA_FRESH_AIR = "fa_fresh_air" // 新风自动外循环
    const val FA_INNNER_CYCLE = "fa_inner_cycle" // 新风内循环
    const val FA_INNER_VENT = "fa_inner_vent" // 内循环通风
    const val FA_OUTER_CYCLE = "fa_outer_cycle" // 新风外循环
    const val FA_INNER_DEHUM = "fa_inner_dehum" // 内循环除湿
    const val FA_STRONG = "fa_strong" // 强力除湿
    const val FA_FRESH_AIR_DEHUM = "fa_fresh_air_dehum" // 新风除湿
    const val FA_ENERGY_SAVING = "fa_energy_saving" // 节能除湿
    const val FA_DISCHARGE = "fa_discharge" // 排气扇

    /**
     * FRESH_AIR_OPERATE_MANUAL and FRESH_AIR_OPERATE_TIMER repeat these two values exactly, making
     * the two name pairs interchangeable.
     */
    const val FA_OPERATE_MANUAL = "fa_operate_manual"
    const val FA_OPERATE_TIMER = "fa_operate_timer"
    const val FRESH_AIR_OPERATE_MANUAL = "fa_operate_manual"
    const val FRESH_AIR_OPERATE_TIMER = "fa_operate_timer"

    const val PHONE = "phone"

    const val ADDRESS = "239.255.255.250"
    const val PORT = 1900  //端口
    /**
     * 60 * 1000 evaluates to 60000, which matches the 60 s in the comment when read as
     * milliseconds.
     */
    const val TIMEOUT = 60 * 1000   // 超时时间60s
    /**
     * 2 * 1000 evaluates to 2000.
     */
    const val MAX_LENGTH = 2 * 1000   // 缓冲区大小
    /**
     * Under SSDP, MX is the most seconds a device may wait at random before answering a search,
     * here 3.
     */
    const val MX = 3   // 最大等待时间

    // 消息指令
    const val LOCATION = "LOCATION"
    const val TDSOUT = "TDSOUT"

    // 协议消息
    const val SL_M_SEARCH = "M-SEARCH * HTTP/1.1"
    const val MAN = "MAN:\"ssdp:discover\""
    const val SHOST = "Host:239.255.255.250:1900"
    /**
     * ST restricts replies to devices that advertise this search target.
     */
    const val ST = "ST:urn:RentaTroSmartHub"

    /**
     * Both Yingshi base URLs have no trailing slash, so paths joined to them must start with one.
     */
    const val YINGSHI_API_SERVER = "https://open.ys7.com"
    const val YINGSHI_AUTH_API_SERVER = "https://openauth.ys7.com"

    // 微信ID
    const val APP_ID = "YOUR_WECHAT_APP_ID"

    // bugly APPID
    const val BUGLY_APP_ID = "YOUR_BUGLY_APP_ID"

    // 隐私协议
    const val PRIVATE_PROTECT = "/static/sc-privacy.html"
    const val SERVER_PROTOCOL = "/static/sc-agreement.html"

    // 工程项目信息
    const val PROJECT_COMMENT_PATH = "/project/comment"
    const val PROJECT_INFO_PATH = "/project/info"
    const val PROJECT_JOB_COMMENT_PATH = "/project/job/comment"
    const val PROJECT_INDEX_PATH = "/project/info/index"
    /**
     * Both image paths end with an empty fileUploadPath query parameter, so the upload path is
     * appended right after the equals sign.
     */
    const val PROJECT_SMALL_IMG_PATH = "/image/app/small?fileUploadPath="
    const val PROJECT_IMG_PATH = "/image?fileUploadPath="
    /**
     * Ends with a slash so an icon file name can follow directly.
     */
    const val SCENE_ICON_PATH = "/assets/app/scene/"

}
