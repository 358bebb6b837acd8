// Stand-in for the JPush SDK (not served): the result of an alias operation, as the receiver gets it.
package cn.jpush.android.api

/** [errorCode] 0 means success. [sequence] is the one the caller passed in. */
data class JPushMessage(val alias: String?, val errorCode: Int, val sequence: Int)
