package com.midedex.analytics

import android.content.Context
import com.midedex.SmvManager
import com.midedex.analytics.model.StatisticModel
import com.midedex.models.ConfigKey
import com.midedex.utils.IdentityStore
import org.matomo.sdk.extra.d_2

/**
 * Estrategia de Matomo Analytics.
 *
 * Envia screen views, eventos, datos de sesion y contenido TV/Radio/Video
 * al servidor Matomo configurado.
 * Usa ConfigKey.SMV_MatomoApiUrl y SMV_MatomoSiteID para configurar el tracker.
 */
class MatomoStrategy : AnalyticsStrategy {
    private var context: Context? = null
    private var tracker: g.a.a.e_2? = null
    private val TAG = MatomoStrategy::class.simpleName
    /**
     * Returns the item unchanged so tracking continues after the log line.
     */
    object MatomoTrackCallback : g.a.a.e_2.a_2 {
        override fun a(trackMe: g.a.a.d_2?): g.a.a.d_2? {
            h.a.a_2.g("Tracker.Callback.onTrack(%s)", trackMe)
            return trackMe
        }
    }

    override fun onSession(model: StatisticModel?) {

    }

    override fun onScreen(model: StatisticModel?) {
        // The identity in IdentityStore must be set, or this throws.
        tracker?.m(IdentityStore.getInstance().identity!!.endPoint)
        val message = "SmvMatomoAnalyticsStrategy logScreenName ${model?.name}"
        d_2.c().b(model?.name).apply {
            e(model?.name)
            c(tracker)
        }
    }

    override fun onSessionData(sessionData: String) {
        d_2.c().b("DataEvent").apply {
            d(1, sessionData)
            c(tracker)
        }
    }

    override fun onSessionImage(data: String?) {
        d_2.c().b("DataEvent").apply {
            d(3, data)
            c(tracker)
        }
    }

    override fun onUserEvent(model: StatisticModel?) {
        val message = "SmvMatomoAnalyticsStrategy logEvent category: ${model?.category} action: ${model?.action} label: ${model?.label}"
        // The model must not be null. The second value joins category and action, for example
        // "menu : open".
        d_2.c().a(model!!.category, "${model.category} : ${model.action}").apply {
            d(model.label)
            c(tracker)
        }
    }

    override fun onSessionVideo(data: String?) {
        d_2.c().b("DataEvent").apply {
            d(2, data)
            c(tracker)
        }
    }

    override fun onContentTv(data: String?) {
        d_2.c().b("ContentTvData").apply {
            d(6, data)
            c(tracker)
        }
    }

    override fun onContentRadio(data: String?) {
        d_2.c().b("ContentRadioData").apply {
            d(7, data)
            c(tracker)
        }
    }

    override fun onVod(model: StatisticModel?) {
        val vod = model?.liveVodInfo
        // For example, category "vod", id "7" and title "Film" give "vod : play" and "(7) Film".
        d_2.c().a(vod?.category, "${vod?.category} : play").apply {
            d("(${vod?.id}) ${vod?.title}")
            e(1.0f)
            c(tracker)
        }
    }

    override fun onNotificationOpen() {
        d_2.c().a("notification", "notification : open")
        val builder = d_2.c()
    }

    override fun onSessionRadio(data: String?) {
        d_2.c().b("DataEvent").apply {
            d(5, data)
            c(tracker)
        }
    }

    override fun onContentVideo(data: String?) {
        d_2.c().b("ContentVideoData").apply {
            d(4, data)
            c(tracker)
        }
    }

    fun getConfigValue(key: ConfigKey?): String {
        // The config value must be a String, or the cast throws.
        return SmvManager.configMap[key] as String
    }

    /**
     * The tracker is built only once; later calls only replace the stored context.
     */
    fun initTracker(context: Context?) {
        this.context = context
        if (tracker == null) {
            // The config value holds only the host; the scheme and path are added here.
            val apiUrl = "https://${getConfigValue(ConfigKey.SMV_MatomoApiUrl)}/matomo.php"
            // The site ID must be an integer string, or toInt throws.
            val siteId = getConfigValue(ConfigKey.SMV_MatomoSiteID)
            tracker =
                g.a.a.f_2.b(apiUrl, siteId.toInt()).a(g.a.a.b_2.d(this.context))
            tracker?.a(MatomoTrackCallback)
            tracker?.l(0L)
        }
    }
}
