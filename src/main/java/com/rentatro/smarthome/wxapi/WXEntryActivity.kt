/*
 * Each intent is passed to the WeChat API's handleIntent: the first one in onCreate, later ones in
 * onNewIntent. handleIntent calls back onReq or onResp, and both of those finish the activity.
 */
package com.rentatro.smarthome.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.rentatro.smarthome.MyApplication
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat's callback screen: hands the sign-in code back as the "authcode" broadcast with extra
 * "code", which LoginActivity and me/MeActivity wait for.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.mWxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This replaces the stored intent, so getIntent returns the newest one.
        setIntent(intent)
        MyApplication.mWxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only a successful sign-in sends the broadcast; cancelled or failed ones just close.
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(Intent("authcode").putExtra("code", resp.code).setPackage(packageName))
        }
        finish()
    }
}
