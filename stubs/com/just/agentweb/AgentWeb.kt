// Stand-in for the AgentWeb library (not served): a WebView with a thin progress line on top, put into the given
// parent, driven by the given WebViewClient, loading the given URL.
package com.just.agentweb

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

class AgentWeb private constructor(private val builder: Builder) {
    private val webView = WebView(builder.activity)

    class Builder internal constructor(internal val activity: Activity) {
        internal var parent: ViewGroup? = null
        internal var layoutParams: ViewGroup.LayoutParams? = null
        internal var indicatorColor: Int? = null
        internal var client: WebViewClient? = null

        fun setAgentWebParent(parent: ViewGroup, layoutParams: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.layoutParams = layoutParams
        }

        /** Shows a progress line of this colour while a page loads. */
        fun useDefaultIndicator(color: Int) = apply { indicatorColor = color }

        fun setWebViewClient(client: WebViewClient) = apply { this.client = client }

        fun createAgentWeb() = AgentWeb(this)
    }

    /** Sets the WebView up and puts it, with the progress line, into the parent. */
    fun ready(): AgentWeb {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        builder.client?.let { webView.webViewClient = it }
        val frame = FrameLayout(builder.activity)
        frame.addView(webView, FrameLayout.LayoutParams(-1, -1))
        builder.indicatorColor?.let { color ->
            val bar = ProgressBar(builder.activity, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 100
            bar.progressTintList = ColorStateList.valueOf(color)
            val height = (2 * builder.activity.resources.displayMetrics.density).toInt()
            frame.addView(bar, FrameLayout.LayoutParams(-1, height))
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    bar.progress = newProgress
                    bar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                }
            }
        }
        builder.parent?.addView(frame, builder.layoutParams ?: ViewGroup.LayoutParams(-1, -1))
        return this
    }

    fun go(url: String): AgentWeb {
        webView.loadUrl(url)
        return this
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Builder(activity)
    }
}
