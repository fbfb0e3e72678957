/*
 * Checks how the library and the presenters fail when their base points at a loopback port that
 * accepts each connection and closes it without answering. The companion's daemon thread serves
 * that port for the whole process and records each first request line in asked, which is never
 * cleared. Each test starts the library with the reverse proxy URL set to that port and waits for
 * the first callback before it drives a presenter.
 */
package com.dalravan.padrepio.tv.presenter

import android.app.Activity
import com.dalravan.padrepio.tv.TestHost
import com.midedex.SmvManager
import com.midedex.models.ConfigKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The back end out of reach: a loopback port that reads each request line and hangs up without an answer. */
@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    private lateinit var activity: Activity

    /** One for the class, as the app's clients are kept for the process */
    companion object {
        private val asked = CopyOnWriteArrayList<String>()
        private val deadBase = ServerSocket(0).let { server ->
            thread(isDaemon = true) {
                // Reading one line and closing makes the client see the stream end with no
                // response, the "unexpected end of stream" the tests expect.
                while (true) server.accept().use { asked.add(it.getInputStream().bufferedReader().readLine()) }
            }
            "http://127.0.0.1:${server.localPort}/"
        }
    }

    @Before
    fun setUp() {
        TestHost.prepare(null)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun startLibrary(): TestHost.Heard {
        val heard = TestHost.Heard()
        // A back end is made only to build the config; its base is then replaced by the
        // unanswering port.
        val config = TestHost.config(TestHost.backEnd())
        config[ConfigKey.SMV_ReverseProxyUrl] = deadBase
        SmvManager.getManagerInstance().initialize(activity, config, heard)
        TestHost.idleUntil { heard.firstOrNull() }
        return heard
    }

    @Test
    fun libraryStartFailsWithAnInitError() {
        val heard = startLibrary()
        assertTrue(heard.single().startsWith("init error: unexpected end of stream"))
    }

    @Test
    fun remotePreferencesAreRetriedThenAnErrorAndAdsAreAnAdsError() {
        startLibrary()
        val view = TestHost.View(activity)
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.getOrNull(1) }
        // substringBefore(" on ") drops whatever follows the message, and the two results may come
        // in either order, hence the set.
        assertEquals(setOf("ads error", "error: unexpected end of stream"), view.map { it.substringBefore(" on ") }.toSet())
        // Three requests for prod: the presenter retries the failed request before it reports the
        // error.
        assertEquals(3, asked.count { it.contains("/preferences/prod") })
    }

    @Test
    fun withoutANetworkTheRemotePreferencesReportNoConnectivity() {
        // With transport null no network is prepared, and the presenter is expected to report no
        // connectivity.
        TestHost.prepare(null, transport = null)
        startLibrary()
        val view = TestHost.View(activity)
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(listOf("no connectivity"), view)
    }
}
