/*
 * Sends the stored counter record when the app stops, only while SmvCounter is enabled, through a
 * lazily created singleton. The post URL is the proxy or API base plus the app key, and a set
 * AppStop flag lets DataUploader clear counters after a successful response.
 */
package com.midedex.smvCounter

import android.content.Context
import com.midedex.models.ConfigKey
import com.midedex.utils.SmvConfig

class AppStopTracker private constructor() {
    fun sendAppStop(applicationForegrounded: Boolean, context: Context, token: String?) {
        if (SmvCounter.isEnabled) {
            val uploader = DataUploader(context)

            val extras = SmvConfig.extras!!
            var url = "${extras[ConfigKey.SMV_ReverseProxyUrl] ?: ""}"
            // A missing or empty proxy value falls back to SmvConfig.apiUrl, and the base must end
            // with a slash.
            url = if (url != "") "${extras[ConfigKey.SMV_ReverseProxyUrl]}" else SmvConfig.apiUrl
            url += "api/v2/client/" + extras[ConfigKey.SMV_AppKey] + "/data/post"

            if (applicationForegrounded) {
                val editor = context.getSharedPreferences("SmvDataCountManager", Context.MODE_PRIVATE).edit()
                // apply updates the in-memory preferences at once, so the upload's response
                // handler already reads true.
                editor.putBoolean("AppStop", true)
                editor.apply()
                uploader.uploadData(url, token)
            }
        }
    }

    companion object {
        private var instance: AppStopTracker? = null

        @Synchronized
        fun getInstance(): AppStopTracker? {
            if (instance == null) {
                instance = AppStopTracker()
            }
            return instance
        }
    }
}
