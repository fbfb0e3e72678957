/*
 * Gathers the app's analytics calls, wraps screens, sessions, events and live plays in
 * StatisticModel objects, and passes each one to a single active AnalyticsStrategy. Until
 * useConfiguredStrategies runs, that strategy is LocalStrategy, which parks sessions and screens
 * in statistics on the getInstance singleton. initialize chooses the real backends.
 * useConfiguredStrategies then replays the buffer to them through CompositeStrategy and sends all
 * later calls there. initialize must come first, or the composite gets a null list and drops
 * everything.
 */
package com.midedex.analytics

import android.content.Context
import android.os.Build
import com.midedex.analytics.event.LiveVodInfo
import com.midedex.analytics.event.StatisticModel
import com.midedex.analytics.event.StatisticType
import com.midedex.models.ConfigKey
import com.midedex.utils.HeaderBuilder
import com.midedex.utils.SmvConfig
import java.util.Locale

class AnalyticsManager {
    private var context: Context? = null
    /**
     * Has no strategy list until flush hands it one through dispatchPending.
     */
    private var compositeStrategy: CompositeStrategy = CompositeStrategy()
    /**
     * Starts as LocalStrategy, so calls made before useConfiguredStrategies only buffer sessions and
     * screens; every other call is dropped.
     */
    private var activeStrategy: AnalyticsStrategy? = LocalStrategy()
    private var strategies: ArrayList<AnalyticsStrategy>? = null

    /**
     * Created once per manager and reused by every initialize call, so a repeat initialize
     * reattaches the same objects; Matomo keeps the tracker it built first.
     */
    private var matomoStrategy = MatomoStrategy()
    private var firebaseStrategy = FirebaseStrategy()

    /**
     * Buffer written by LocalStrategy on the singleton: sessions go to the front and screens to
     * the end. dispatchPending swaps in a new empty list after replaying it.
     */
    var statistics = arrayListOf<StatisticModel>()

    /**
     * Each call replaces the strategy list; a null map leaves it empty. When a map is given, the
     * keys "firebase", "matomo" and "dalravan" must all be present, because a missing one throws
     * on !!. The order of the adds is the order events are dispatched in.
     */
    fun initialize(context: Context?, map: HashMap<String, Any?>?) {
        this.context = context
        this.strategies = arrayListOf()
        map?.let {
            // Only a Boolean true enables a backend; any other non-null value, such as the string
            // "true", is skipped.
            if (map["firebase"]!! == true) {
                initFirebase(context)
                strategies!!.add(firebaseStrategy)
            }
            if (map["matomo"]!! == true) {
                initMatomo(context)
                strategies!!.add(matomoStrategy)
            }
            if (map["dalravan"]!! == true) {
                strategies!!.add(SmvDalravanStrategy())
            }
        }
    }

    fun initFirebase(context: Context?) {
        firebaseStrategy.attach(context)
    }

    fun initMatomo(context: Context?) {
        matomoStrategy.initTracker(context)
    }

    /**
     * Replays the buffer to the current strategy list and empties it. The active strategy is not
     * changed, so under LocalStrategy new sessions and screens keep buffering.
     */
    fun flush() {
        compositeStrategy.dispatchPending(statistics, strategies)
    }

    fun onContentRadio(contentRadioData: String) {
        activeStrategy?.onContentRadio(contentRadioData)
    }

    fun sendContentTv(contentTvData: String) {
        activeStrategy?.onContentTv(contentTvData)
    }

    fun sendContentVideo(contentVideoData: String) {
        activeStrategy?.onContentVideo(contentVideoData)
    }

    fun logEvent(category: String?, action: String?, label: String?) {
        activeStrategy?.onUserEvent(StatisticModel().also {
            it.category = category
            it.action = action
            it.label = label
            it.type = StatisticType.EVENT
        })
    }

    fun logLive(id: String?, title: String?) {
        // Example: logLive("42", "News") builds a LIVE model with category "live" and action
        // "play". Firebase logs it as item "(42) News" and Matomo as event action "live : play".
        val live = LiveVodInfo()
        live.id = id
        live.action = "play"
        live.category = "live"
        live.title = title
        activeStrategy?.onVod(StatisticModel().also { statisticModel ->
            statisticModel.type = StatisticType.LIVE
            statisticModel.content = live
        })
    }

    /**
     * SmvConfig.extras must already be set, or this throws.
     */
    fun logSession() {
        val params = HashMap<String, String>()
        params["type"] = "endpoint-session"
        params["action"] = "new"

        val versions = SmvConfig.extras!!
        // A missing version key gives the text "null", not an exception.
        params["client_version"] = versions[ConfigKey.SMV_VersionApp].toString()

        params["endpoint_agent"] = Build.MODEL
        params["os_name"] = "android"
        params["os_version"] = Build.VERSION.SDK_INT.toString()
        params["os_language"] = HeaderBuilder.getLocale(context)
        params["connection_type"] = HeaderBuilder.getConnectionType(context)
        activeStrategy?.onSession(StatisticModel().also {
            it.stats = params
            it.type = StatisticType.SESSION
        })
    }

    fun logNotificationOpen() {
        activeStrategy?.onNotificationOpen()
    }

    fun logScreen(screen: String?) {
        // Throws on a null screen; "Home Page" becomes "home_page", lowercased with the device's
        // default locale.
        val name = screen!!.replace(" ", "_")
        activeStrategy?.onScreen(StatisticModel().also {
            it.screenName = name.lowercase(Locale.getDefault())
            it.type = StatisticType.SCREEN
        })
    }

    fun sendSessionData(sessionData: String) {
        activeStrategy?.onSessionData(sessionData)
    }

    fun sendSessionImage(sessionImageData: String) {
        activeStrategy?.onSessionImage(sessionImageData)
    }

    fun sendSessionRadio(sessionRadioData: String) {
        activeStrategy?.onSessionRadio(sessionRadioData)
    }

    fun sendSessionVideo(sessionVideoData: String) {
        activeStrategy?.onSessionVideo(sessionVideoData)
    }

    // Envia los eventos guardados y desde entonces reparte cada evento entre las estrategias configuradas.
    fun useConfiguredStrategies() {
        flush()
        activeStrategy = compositeStrategy
    }

    companion object {
        private var instance: AnalyticsManager? = null

        /**
         * Synchronized so that two threads calling it first get the same instance.
         */
        @Synchronized
        fun getInstance(): AnalyticsManager {
            if (instance == null) {
                instance = AnalyticsManager()
            }
            return instance!!
        }
    }
}
