/*
 * Follows the analytics manager through one scenario. Calls made before the library starts are
 * buffered, replayed once it starts, then sent to each strategy the flags turn on. The back end's
 * statistics show what reached the statistic endpoint. A Timber tree collects the lines starting
 * with Tracker.Callback.onTrack as the tracker's hits. SmvConfig.extras holds the config before
 * any call, and later initialize plus useConfiguredStrategies cut the strategies down to the
 * statistic endpoint.
 */
package com.midedex.analytics

import android.app.Activity
import com.dalravan.padrepio.tv.TestHost
import com.midedex.SmvManager
import com.midedex.interfaces.SmvCallback
import com.midedex.models.ConfigKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import timber.log.Timber
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Test
    fun callsAreBufferedBeforeTheStartReplayedThenDispatchedToEachStrategyOfTheFlags() {
        val backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val matomoHits = CopyOnWriteArrayList<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Tracker.Callback.onTrack")) matomoHits.add(message)
            }
        })
        val analytics = AnalyticsManager.getInstance()
        val config = TestHost.config(backEnd)
        com.midedex.utils.SmvConfig.extras = config
        // before the start only sessions (to the front) and screens are kept
        analytics.logScreen("Home Page")
        analytics.logEvent("menu", "open", "home")
        analytics.logLive("12", "Sample Channel")
        analytics.logSession()
        // Of the four calls only the session and the screen are buffered, and the session comes
        // first although it was logged last.
        assertEquals(listOf("SESSION", "SCREEN"), analytics.statistics.map { it.type.toString() })

        var started = false
        SmvManager.getManagerInstance().initialize(activity, config, object : SmvCallback {
            override fun onConfigIncomplete() {}
            override fun onNotInitialized() {}
            override fun onInitSuccess() { started = true }
            override fun onInitError(throwable: Throwable) {}
            override fun onAccessTokenError(throwable: Throwable) {}
        })
        TestHost.idleUntil { started.takeIf { it } }
        // Index 2 waits for three statistics: the replayed session and screen, and the session the
        // start sends itself.
        TestHost.idleUntil { backEnd.statistics.getOrNull(2) }
        // the calls are sent at once, each on its own: they arrive in any order
        assertEquals(listOf("endpoint-session", "endpoint-session", "view"), backEnd.statistics.map { it.first }.sorted())
        // The screen name goes out lower-cased with underscores for spaces: "Home Page" becomes
        // home_page.
        assertEquals("home_page", backEnd.statistics.single { it.first == "view" }.second["resource_value"])
        // The buffer is emptied once it has been replayed.
        assertTrue(analytics.statistics.isEmpty())
        assertTrue(matomoHits.single().contains("url=%2Fhome_page&action_name=home_page"))

        analytics.logEvent("preroll", "play", "Welcome")
        analytics.logLive("12", "Sample Channel")
        analytics.logNotificationOpen()
        // Index 4 waits for two more statistics, live and notification; the preroll event sends
        // none to the endpoint.
        TestHost.idleUntil { backEnd.statistics.getOrNull(4) }
        // The endpoint key of the registered identity is added to the live statistic's form.
        assertEquals(mapOf("type" to "live", "action" to "play", "id" to "12", "endpoint_key" to backEnd.identities.last().endpoint),
            backEnd.statistics.single { it.second["type"] == "live" }.second)
        assertEquals("notification", backEnd.statistics.drop(3).single { it.second["type"] != "live" }.first)
        assertTrue(matomoHits[1].contains("e_c=preroll&e_a=preroll+%3A+play&e_n=Welcome"))
        // The live event is named "(id) title", and the endpoint key is sent as the tracker's user
        // id.
        assertTrue(matomoHits[2].contains("e_c=live&e_a=live+%3A+play&e_n=%2812%29+Sample+Channel&e_v=1.0"))
        assertTrue(matomoHits[2].contains("uid=" + backEnd.identities.last().endpoint))
        assertTrue(matomoHits[3].contains("e_c=notification&e_a=notification+%3A+open"))

        // the flags choose the strategies: the statistic endpoint alone now
        analytics.initialize(activity, hashMapOf("firebase" to false, "matomo" to false, "dalravan" to true))
        analytics.useConfiguredStrategies()
        analytics.logScreen("Live")
        TestHost.idleUntil { backEnd.statistics.getOrNull(5) }
        assertEquals("live", backEnd.statistics[5].second["resource_value"])
        // With the tracker off, the new screen gives no hit, so the count stays at four.
        assertEquals(4, matomoHits.size)
        // The path splits into "", api, v2, client, then the app key, so index 4 is the config's
        // app key.
        assertEquals(config[ConfigKey.SMV_AppKey], backEnd.requests("statistic/view").last().path.split("/")[4])
    }
}
