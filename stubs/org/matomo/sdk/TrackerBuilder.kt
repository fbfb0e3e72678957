// Stand-in for the Matomo Android SDK (not served): builds a Tracker for a tracker URL and site id.
package org.matomo.sdk

class TrackerBuilder(private val apiUrl: String, private val siteId: Int) {

    fun build(matomo: Matomo): Tracker = Tracker(apiUrl, siteId, matomo)

    companion object {
        fun createDefault(apiUrl: String, siteId: Int) = TrackerBuilder(apiUrl, siteId)
    }
}
