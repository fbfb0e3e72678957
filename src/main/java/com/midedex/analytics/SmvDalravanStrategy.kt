/*
 * Turns analytics callbacks into flat string maps and forwards them through the manager's
 * apiClient. Session, screen, VOD and notification-open events are sent, and the other callbacks
 * do nothing. Every map sent is also written to the debug log through smvD.
 */
package com.midedex.analytics

import com.midedex.SmvManager
import com.midedex.analytics.event.StatisticModel
import timber.log.Timber

class SmvDalravanStrategy() : AnalyticsStrategy {

    private val TAG = SmvDalravanStrategy::class.java.simpleName

    override fun onSession(statisticModel: StatisticModel?) {
        // Sends the model's stored stats map as it is instead of building one. A null model or
        // null stats throws NullPointerException.
        sendStats(statisticModel!!.stats!!)
    }

    override fun onSessionRadio(sessionRadio: String?) {
    }

    override fun onSessionVideo(sessionVideo: String?) {
    }

    override fun onSessionData(sessionData: String) {
    }

    override fun onSessionImage(sessionImage: String?) {
    }

    override fun onContentVideo(contentVideo: String?) {
    }

    override fun onContentTv(contentTv: String?) {
    }

    override fun onContentRadio(contentRadio: String?) {
    }

    override fun onUserEvent(statisticModel: StatisticModel?) {
    }

    override fun onScreen(statisticModel: StatisticModel?) {
        "SmvDalravanStrategy logScreenName ${statisticModel?.screenName}".smvD()
        // buildStats picks fields by the model's type. A type other than SCREEN, VOD or LIVE gives
        // an empty map, and that map is still sent.
        sendStats(statisticModel?.buildStats()!!)
    }

    override fun onVod(statisticModel: StatisticModel?) {
        "SmvDalravanStrategy logVideo ${statisticModel?.buildStats()}".smvD()
        sendStats(statisticModel?.buildStats()!!)
    }

    override fun onNotificationOpen() {
        val hashMap = hashMapOf(
            Pair("type", "notification"),
            Pair("action", "open"),
        )
        sendStats(hashMap)
    }

    fun sendStats(stats: HashMap<String, String>) {
        stats.toString().smvD()
        SmvManager.getManagerInstance().apiClient!!.sendAnalytics(stats)
    }
}

/**
 * Logs the text under the strategy's tag.
 */
fun String.smvD() {
    Timber.tag("SmvDalravanStrategy").d(this)
}
