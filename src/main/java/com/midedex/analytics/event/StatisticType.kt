/*
 * Kinds of statistic; buildStats fills maps only for LIVE, SCREEN, VOD.
 */
package com.midedex.analytics.event

enum class StatisticType {
    LIVE, SCREEN, VOD, EVENT, SESSION

}
