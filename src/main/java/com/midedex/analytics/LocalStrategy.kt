/*
 * Acts as the strategy used before configuration. Only sessions and screens are kept, in the
 * singleton's list, and every other callback discards its input.
 */
package com.midedex.analytics

import com.midedex.analytics.event.StatisticModel

/**
 * Guarda las sesiones y pantallas en AnalyticsManager.statistics
 * hasta que se envian con AnalyticsManager.flush().
 */
class LocalStrategy : AnalyticsStrategy {
    private val TAG = LocalStrategy::class.simpleName
    override fun onSession(model: StatisticModel?) {
        // Inserted at index 0 so that sessions replay before screens; throws on a null model.
        // Example: screen A, then session S, then screen B leaves [S, A, B].
        AnalyticsManager.getInstance().statistics.add(0, model!!)
    }

    override fun onScreen(model: StatisticModel?) {
        // Appended, so screens keep their call order.
        AnalyticsManager.getInstance().statistics.add(model!!)
    }

    override fun onSessionData(sessionData: String) {

    }

    override fun onSessionImage(data: String?) {

    }

    override fun onUserEvent(model: StatisticModel?) {

    }

    override fun onSessionVideo(data: String?) {

    }

    override fun onContentTv(data: String?) {

    }

    override fun onContentRadio(data: String?) {

    }

    override fun onVod(model: StatisticModel?) {

    }

    override fun onNotificationOpen() {

    }

    override fun onSessionRadio(data: String?) {

    }

    override fun onContentVideo(data: String?) {

    }
}
