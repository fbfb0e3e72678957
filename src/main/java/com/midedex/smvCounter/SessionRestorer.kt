/*
 * Replays the last stored counter record into AnalyticsManager. restoreTotals parses the
 * CounterStorage record and pulls the session, per-content and per-media total strings. It
 * forwards them only when session_data is present and non-empty; these are the same keys
 * DataUploader strips before posting.
 */
package com.midedex.smvCounter

import android.content.Context
import com.midedex.analytics.AnalyticsManager
import org.json.JSONObject

class SessionRestorer(private val mContext: Context) {
    /**
     * Each restorer owns its own CounterStorage, unlike the one DataUploader shares.
     */
    private val storage = CounterStorage()

    @Synchronized
    fun restoreTotals() {
        var videoPayTotal: String? = null
        var radioPayTotal: String? = null
        var imagePayTotal: String? = null

        var sessiondata: String? = null
        var contentVideo: String? = null
        var contentTv: String? = null
        var contentRadio: String? = null

        // A missing key or unreadable record stops the reads where it fails; if session_data was
        // not reached, nothing is sent.
        try {
            val jsonAppObj = storage.readFileText(mContext)
            val jsonObj = JSONObject(jsonAppObj)
            videoPayTotal = jsonObj.getString("video_Total_Data")
            radioPayTotal = jsonObj.getString("radio_Total_Data")
            imagePayTotal = jsonObj.getString("image_Total_Data")

            sessiondata = jsonObj.getString("session_data")
            contentVideo = jsonObj.getString("content_video")
            contentTv = jsonObj.getString("content_tv")
            contentRadio = jsonObj.getString("content_radio")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (sessiondata != null && !sessiondata.isEmpty()) {
            // Add video content data
            AnalyticsManager.getInstance().sendContentVideo(contentVideo!!)
            // Add tv content data
            AnalyticsManager.getInstance().sendContentTv(contentTv!!)
            // Add radio content data
            AnalyticsManager.getInstance().onContentRadio(contentRadio!!)

            AnalyticsManager.getInstance().sendSessionData(sessiondata)
            AnalyticsManager.getInstance().sendSessionImage(imagePayTotal!!)
            AnalyticsManager.getInstance().sendSessionVideo(videoPayTotal!!)
            AnalyticsManager.getInstance().sendSessionRadio(radioPayTotal!!)
        }
    }
}
