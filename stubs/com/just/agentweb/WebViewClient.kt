// Stand-in for the AgentWeb library (not served): the client type AgentWeb takes; it is the platform WebViewClient.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
