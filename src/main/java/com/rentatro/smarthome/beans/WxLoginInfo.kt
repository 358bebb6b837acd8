/*
 * Immutable holder for access token, open id and unionid strings.
 */
package com.rentatro.smarthome.beans

data class WxLoginInfo(val accessToken:String,val openId:String,val unionid:String)
