/*
 * Singleton that prepares counting when enabled. initialize stores the context, builds the post
 * URL and a get URL carrying the encoded user contact, hands both with the contact to
 * CounterStorage.update, and records a dataLimit in preferences. isEnabled is a shared switch that
 * AppStopTracker also checks, so it must be set before initialize or nothing happens.
 */
package com.midedex.smvCounter

import android.content.Context
import android.net.Uri
import com.midedex.models.ConfigKey
import com.midedex.utils.IdentityStore
import com.midedex.utils.SmvConfig

class SmvCounter private constructor() {

    private var context: Context? = null
    private val storage = CounterStorage()

    fun initialize(context: Context) {
        if (isEnabled) {
            val sharedPreferences = context.getSharedPreferences("SmvDataCountManager", Context.MODE_PRIVATE)
            this.context = context

            val extras = SmvConfig.extras!!
            var url = "${extras[ConfigKey.SMV_ReverseProxyUrl] ?: ""}"
            // Same base rule as AppStopTracker: the proxy if non-empty, otherwise SmvConfig.apiUrl,
            // ending in a slash.
            url = if (url != "") "${extras[ConfigKey.SMV_ReverseProxyUrl]}" else SmvConfig.apiUrl
            SmvCounter.url = url + "api/v2/client/" + extras[ConfigKey.SMV_AppKey] + "/data/post"

            val session = IdentityStore.getSession()
            val key = "${extras[ConfigKey.SMV_AppKey]}"
            // With base B/ and key K the result is B/api/v2/client/K/data/get?identity_key= plus
            // the URL-encoded contact, so a@b becomes a%40b.
            val getUrl = url + "api/v2/client/$key/data/get?identity_key=${Uri.encode(session.getUserContact())}"
            storage.update(context, SmvCounter.url, session.getUserContact(), getUrl)

            val editor = sharedPreferences.edit()
            editor.putLong("dataLimit", 20000000)
            editor.apply()
        }
    }

    companion object {
        private var instance: SmvCounter? = null
        private var url = ""

        @Synchronized
        fun getInstance(): SmvCounter? {
            if (instance == null) {
                instance = SmvCounter()
            }
            return instance
        }

        /**
         * Reads or replaces the singleton without creating one; setting null makes the next
         * getInstance build a fresh SmvCounter.
         */
        var peekInstance: SmvCounter?
            get() = instance
            set(value) {
                instance = value
            }

        var isEnabled = false
    }
}
