/*
 * Opens a web page in an AgentWeb view inside the container. Its address is the Retrofit base URL
 * with the WEBURL extra added to the end. The status bar is set to white with light-style icons.
 * The toolbar title comes from the TITLE extra and is set again each time a page starts loading.
 */
package com.rentatro.smarthome.base

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.just.agentweb.AgentWeb
import com.just.agentweb.WebViewClient
import com.rentatro.smarthome.R
import com.rentatro.smarthome.network.RetrofitFactory

class WebActivity : BaseActivity() {

    private lateinit var mAgentWeb: AgentWeb
    private lateinit var container: LinearLayout

    companion object{
        const val TITLE="title"
        const val WEBURL="weburl"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        window.statusBarColor= ContextCompat.getColor(this,R.color.white)
        setLightStatusBar()
        container=findViewById(R.id.container)

        // The layout params of -1 and -1 are MATCH_PARENT for both width and height, so the web
        // view fills the container.
        mAgentWeb= AgentWeb.with(this)
            .setAgentWebParent(container,LinearLayout.LayoutParams(-1,-1))
            .useDefaultIndicator(ContextCompat.getColor(this,R.color.colorAccent))
            .setWebViewClient(mWebViewClient)
            .createAgentWeb()
            .ready()
            .go(RetrofitFactory.baseUrl+intent.getStringExtra(WEBURL))
    }

    /**
     * This property initializer runs when the activity is constructed, before onCreate, so the
     * client already exists when the builder above uses it.
     */
    private val mWebViewClient= object : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.e("aaaaaa","$title")
            // This runs on every page start, including links followed inside the view, so the
            // toolbar title stays the same.
            setLightToolBar(intent.getStringExtra(TITLE),true)
        }
    }

}
