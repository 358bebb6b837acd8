// Stand-in for the JPush SDK (not served): a custom (pass-through) push message; the app reads its JSON extras.
package cn.jpush.android.api

data class CustomMessage(val extra: String?)
