/*
 * Forwards each AnalyticsStrategy callback to every strategy in a list, in list order, and replays
 * buffered models into those same callbacks. The list arrives only through dispatchPending, so
 * before the first flush every callback does nothing.
 */
package com.midedex.analytics

import com.midedex.analytics.event.StatisticModel
import com.midedex.analytics.event.StatisticType

class CompositeStrategy : AnalyticsStrategy {
    /**
     * Held by reference, not copied; because initialize assigns a new list, a later initialize
     * only reaches this object at the next dispatchPending.
     */
    private var strategies: ArrayList<AnalyticsStrategy>? = null
    private var statistics: List<StatisticModel>? = null

    override fun onSession(model: StatisticModel?) {
        strategies?.forEach {
            it.onSession(model)
        }
    }

    override fun onScreen(model: StatisticModel?) {
        strategies?.forEach {
            it.onScreen(model)
        }
    }

    override fun onSessionData(sessionData: String) {
        strategies?.forEach {
            it.onSessionData(sessionData)
        }
    }

    override fun onSessionImage(data: String?) {
        strategies?.forEach {
            it.onSessionImage(data)
        }
    }

    override fun onUserEvent(model: StatisticModel?) {
        strategies?.forEach {
            it.onUserEvent(model)
        }
    }

    override fun onSessionVideo(data: String?) {
        strategies?.forEach {
            it.onSessionVideo(data)
        }
    }

    override fun onContentTv(data: String?) {
        strategies?.forEach {
            it.onContentTv(data)
        }
    }

    override fun onContentRadio(data: String?) {
        strategies?.forEach {
            it.onContentRadio(data)
        }
    }

    override fun onVod(model: StatisticModel?) {
        strategies?.forEach {
            it.onVod(model)
        }
    }

    override fun onNotificationOpen() {
        strategies?.forEach {
            it.onNotificationOpen()
        }
    }

    override fun onSessionRadio(data: String?) {
        strategies?.forEach {
            it.onSessionRadio(data)
        }
    }

    override fun onContentVideo(data: String?) {
        strategies?.forEach {
            it.onContentVideo(data)
        }
    }

    fun dispatchPending(
        statisticList: ArrayList<StatisticModel>?,
        strategyList: ArrayList<AnalyticsStrategy>?
    ) {
        statistics = statisticList
        strategies = strategyList
        // Example: a buffer of [session, screen A, screen B] calls onSession once and then
        // onScreen for A and for B, each across all strategies.
        statistics?.forEach { statisticModel ->
            statisticModel.type?.let {
                when (it) {
                    StatisticType.SCREEN -> onScreen(statisticModel)
                    StatisticType.VOD, StatisticType.LIVE -> onVod(statisticModel)
                    StatisticType.SESSION -> onSession(statisticModel)
                    else -> {}
                }
            }
        }
        // Resets the singleton's buffer by replacing it, so the list passed in keeps its contents.
        AnalyticsManager.getInstance().statistics = ArrayList()
    }

}
