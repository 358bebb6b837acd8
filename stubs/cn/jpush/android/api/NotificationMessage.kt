// Stand-in for the JPush SDK (not served): a push notification; the app reads its JSON extras.
package cn.jpush.android.api

data class NotificationMessage(val notificationExtras: String?)
