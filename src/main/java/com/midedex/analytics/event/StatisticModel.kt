/*
 * Holds one analytics event's fields and turns them into a request map whose keys depend on type.
 * SCREEN gives type view, action open and the screen name. VOD and LIVE give their type, action
 * play and the content id.
 */
package com.midedex.analytics.event

import java.util.Locale

class StatisticModel {
    var screenName: String? = null
    var category: String? = null
    var action: String? = null
    var label: String? = null
    var stats: HashMap<String, String>? = null
    var content: LiveVodInfo? = null
    var type: StatisticType? = null

    fun buildStats(): HashMap<String, String> {
        val stats = hashMapOf<String, String>()
        when (type) {
            StatisticType.SCREEN -> {
                stats["type"] = "view"
                stats["action"] = "open"
                // Lowercasing uses the device's default locale. A null screenName throws.
                stats["resource_value"] = screenName!!.lowercase(Locale.getDefault())
            }

            StatisticType.VOD -> {
                stats["type"] = "vod"
                stats["action"] = "play"
                // content and its id must be set, or this throws NullPointerException.
                stats["id"] = content?.id!!
            }

            StatisticType.LIVE -> {
                stats["type"] = "live"
                stats["action"] = "play"
                stats["id"] = content?.id!!
            }

            else -> {}

        }
        // EVENT, SESSION and a null type return an empty map.
        return stats
    }
}
