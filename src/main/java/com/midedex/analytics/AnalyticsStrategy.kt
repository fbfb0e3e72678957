/*
 * Declares the twelve callbacks every analytics backend implements; AnalyticsManager talks to one
 * implementation at a time, and CompositeStrategy forwards each call to a list of them.
 */
package com.midedex.analytics

import com.midedex.analytics.event.StatisticModel

interface AnalyticsStrategy {
    fun onSession(model: StatisticModel?)
    fun onScreen(model: StatisticModel?)
    fun onSessionData(sessionData: String)
    fun onSessionImage(data: String?)
    fun onUserEvent(model: StatisticModel?)
    fun onSessionVideo(data: String?)
    fun onContentTv(data: String?)
    fun onContentRadio(data: String?)
    fun onVod(model: StatisticModel?)
    fun onNotificationOpen()
    fun onSessionRadio(data: String?)
    fun onContentVideo(data: String?)
}
