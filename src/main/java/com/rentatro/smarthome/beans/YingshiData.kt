/*
 * Every field is nullable and has a default, so an empty instance can be built with no arguments.
 */
package com.rentatro.smarthome.beans

data class YingshiData(

    var accountId: String? = "",

    var accessToken: String? = "",

    var expireTime: Long? = 0,

    var policy: YingshiPolicy? = null,

    var message: String? = ""

)
