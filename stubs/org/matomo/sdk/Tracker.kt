// Stand-in for the Matomo Android SDK (not served): hands each hit to the tracking callbacks, then sends it to
// the tracker URL (GET apiUrl?idsite=..&rec=1&..), at once with a dispatch interval of 0, else with the next hit
// once the interval has passed.
package org.matomo.sdk

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class Tracker(val apiUrl: String, val siteId: Int, val matomo: Matomo) {

    interface Callback {
        fun onTrack(trackMe: TrackMe?): TrackMe?
    }

    private val callbacks = ArrayList<Callback>()
    private val pending = ArrayList<TrackMe>()
    private val dispatcher = Executors.newSingleThreadExecutor()
    private var dispatchInterval = 120000L
    private var lastDispatch = 0L
    var userId: String? = null
        private set

    fun addTrackingCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun setDispatchInterval(dispatchInterval: Long) {
        this.dispatchInterval = dispatchInterval
    }

    fun setUserId(userId: String?) {
        this.userId = userId
    }

    @Synchronized
    fun track(trackMe: TrackMe) {
        trackMe.set("idsite", siteId).set("rec", 1).set("uid", userId).set("_id", userId)
        var hit: TrackMe? = trackMe
        for (callback in callbacks) hit = callback.onTrack(hit) ?: return
        pending.add(hit!!)
        val now = System.currentTimeMillis()
        if (dispatchInterval <= 0 || now - lastDispatch >= dispatchInterval) {
            lastDispatch = now
            val hits = ArrayList(pending)
            pending.clear()
            dispatcher.execute { hits.forEach { send(it) } }
        }
    }

    private fun send(hit: TrackMe) {
        try {
            val connection = URL("$apiUrl?${hit.toQuery()}").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
            System.err.println("Matomo: hit not sent to $apiUrl: $e")
        }
    }
}
