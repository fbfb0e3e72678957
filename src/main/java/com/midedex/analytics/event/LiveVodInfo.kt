/*
 * Mutable holder for a played item's details; buildStats reads only id.
 */
package com.midedex.analytics.event

class LiveVodInfo {
    var name: String? = null
    var title: String? = null
    var id: String? = null
    var url: String? = null
    var action: String? = null
    var category: String? = null
}
