// Stand-in for the EZVIZ camera SDK (not served): the stream client's cache of stream tokens. EZPlayer adds one per
// stream it starts; clearTokens empties the cache, so the next stream starts from the current access token.
package com.ezviz.stream

import android.app.Application
import java.util.concurrent.CopyOnWriteArraySet

class EZStreamClientManager private constructor() {
    private val tokens = CopyOnWriteArraySet<String>()

    internal fun addToken(token: String) {
        tokens.add(token)
    }

    fun clearTokens() {
        tokens.clear()
    }

    companion object {
        private val instance = EZStreamClientManager()

        @JvmStatic
        fun create(@Suppress("UNUSED_PARAMETER") application: Application) = instance
    }
}
