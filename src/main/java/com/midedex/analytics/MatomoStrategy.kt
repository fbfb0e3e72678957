/*
 * Turns each callback into a Matomo hit sent through the one Tracker that initTracker builds from
 * app config. Raw string callbacks become screen views on fixed paths, each carrying its string in
 * its own custom dimension. Screens, user events, plays and notification opens become screen views
 * or events, and sessions are ignored. initTracker must run first, or every hit is passed a null
 * tracker.
 */
package com.midedex.analytics

import android.content.Context
import com.midedex.SmvManager
import com.midedex.analytics.event.StatisticModel
import com.midedex.models.ConfigKey
import com.midedex.utils.IdentityStore
import org.matomo.sdk.Matomo
import org.matomo.sdk.TrackMe
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import org.matomo.sdk.extra.TrackHelper
import timber.log.Timber

/**
 * Estrategia de Matomo Analytics.
 *
 * Envia screen views, eventos, datos de sesion y contenido TV/Radio/Video
 * al servidor Matomo configurado.
 * Usa ConfigKey.SMV_MatomoApiUrl y SMV_MatomoSiteID para configurar el tracker.
 */
class MatomoStrategy : AnalyticsStrategy {
    private var context: Context? = null
    private var tracker: Tracker? = null
    private val TAG = MatomoStrategy::class.simpleName
    /**
     * Logs every hit through Timber and returns it unchanged.
     */
    object MatomoTrackCallback : Tracker.Callback {
        override fun onTrack(trackMe: TrackMe?): TrackMe? {
            Timber.d("Tracker.Callback.onTrack(%s)", trackMe)
            return trackMe
        }
    }

    override fun onSession(model: StatisticModel?) {

    }

    override fun onScreen(model: StatisticModel?) {
        // Sets the user id on every screen view; throws if the session store has no identity.
        tracker?.setUserId(IdentityStore.getSession().getIdentity()!!.endPoint)
        TrackHelper.track().screen(model?.screenName).apply {
            title(model?.screenName)
            // Inside apply, this with is the builder's send call taking the tracker, not Kotlin's
            // scope function.
            with(tracker)
        }
    }

    override fun onSessionData(sessionData: String) {
        TrackHelper.track().screen("DataEvent").apply {
            // Dimension ids used here: 1 session data, 2 session video, 3 session image, 4 content
            // video, 5 session radio, 6 content TV, 7 content radio.
            dimension(1, sessionData)
            with(tracker)
        }
    }

    override fun onSessionImage(data: String?) {
        TrackHelper.track().screen("DataEvent").apply {
            dimension(3, data)
            with(tracker)
        }
    }

    override fun onUserEvent(model: StatisticModel?) {
        // Throws on a null model. Category "menu" with action "open" sends the action text "menu :
        // open", with the label as the name.
        TrackHelper.track().event(model!!.category, "${model.category} : ${model.action}").apply {
            name(model.label)
            with(tracker)
        }
    }

    override fun onSessionVideo(data: String?) {
        TrackHelper.track().screen("DataEvent").apply {
            dimension(2, data)
            with(tracker)
        }
    }

    override fun onContentTv(data: String?) {
        TrackHelper.track().screen("ContentTvData").apply {
            dimension(6, data)
            with(tracker)
        }
    }

    override fun onContentRadio(data: String?) {
        TrackHelper.track().screen("ContentRadioData").apply {
            dimension(7, data)
            with(tracker)
        }
    }

    override fun onVod(model: StatisticModel?) {
        val vod = model?.content
        // The category comes from the LiveVodInfo, so content from logLive sends "live : play"
        // with value 1.
        TrackHelper.track().event(vod?.category, "${vod?.category} : play").apply {
            name("(${vod?.id}) ${vod?.title}")
            value(1.0f)
            with(tracker)
        }
    }

    override fun onNotificationOpen() {
        TrackHelper.track().event("notification", "notification : open").with(tracker)
    }

    override fun onSessionRadio(data: String?) {
        TrackHelper.track().screen("DataEvent").apply {
            dimension(5, data)
            with(tracker)
        }
    }

    override fun onContentVideo(data: String?) {
        TrackHelper.track().screen("ContentVideoData").apply {
            dimension(4, data)
            with(tracker)
        }
    }

    fun getConfigValue(key: ConfigKey?): String {
        // Throws if the key is absent or its value is not a String.
        return SmvManager.configApp[key] as String
    }

    fun initTracker(context: Context?) {
        this.context = context
        // The tracker is built only once; later calls just replace the stored context.
        if (tracker == null) {
            // The config value holds only the host; the scheme and the /matomo.php path are added
            // here.
            val apiUrl = "https://${getConfigValue(ConfigKey.SMV_MatomoApiUrl)}/matomo.php"
            val siteId = getConfigValue(ConfigKey.SMV_MatomoSiteID)
            tracker =
                TrackerBuilder.createDefault(apiUrl, siteId.toInt()).build(Matomo.getInstance(this.context))
            tracker?.addTrackingCallback(MatomoTrackCallback)
            tracker?.setDispatchInterval(0L)
        }
    }
}
