/*
 * Runs the app's presenters, session helper and API client in a Robolectric activity against a
 * local back end on loopback. Each test gets a fresh back end and a started library from setUp,
 * then drives a presenter or API call. It waits with TestHost.idleUntil until the TestHost.View
 * has recorded a result, then checks what the view heard and which requests the back end kept. The
 * view works as a list of event strings, so its entries are compared in order.
 */
package com.dalravan.padrepio.tv.presenter

import android.app.Activity
import android.net.NetworkCapabilities
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.padrepio.tv.network.SmvApi
import com.dalravan.padrepio.tv.network.models.Parameter
import com.dalravan.padrepio.tv.network.models.User
import com.dalravan.padrepio.tv.prefs.SessionHelper
import com.dalravan.standin.SmvBackEnd
import com.midedex.utils.SmvConfig
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@RunWith(RobolectricTestRunner::class)
class AppApiTest {
    private lateinit var backEnd: SmvBackEnd
    private lateinit var view: TestHost.View

    @Before
    fun setUp() {
        backEnd = TestHost.backEnd()
        // The back end is prepared before the activity is built, and startLibrary gets that
        // activity, so the view below wraps the same activity the library started with.
        TestHost.prepare(backEnd)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestHost.startLibrary(activity, backEnd)
        view = TestHost.View(activity)
    }

    @Test
    fun remotePreferencesAreLoadedWithTheTokenAndTheAppVersion() {
        // The preferences endpoint answers with the entry stored under the environment named last
        // in its path, so this gives prod its data.
        backEnd.preferences.put("prod", JSONObject().put("cancel_access", true).put("debug_mode", true).put("login_type", "sms"))
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        // The fetch answers later, so the test waits for the view's first event.
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(listOf("preferences loaded"), view)
        val data = view.preferences!!.data!!
        assertTrue(data.cancel_access && data.debug_mode)
        assertEquals("sms", data.login_type)
        // single() also checks that the presenter asked only once; the token has to be one the
        // back end issued while the library started.
        val request = backEnd.requests("/preferences/prod").single()
        assertTrue(request.headers["smv-access-token"] in backEnd.tokens)
        assertEquals("527", request.headers["app-version"])
    }

    @Test
    fun anEthernetNetworkGetsTheRemotePreferences() {
        // Prepares again with an Ethernet transport, to check that this network type also leads to
        // a request.
        TestHost.prepare(backEnd, NetworkCapabilities.TRANSPORT_ETHERNET)
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(listOf("preferences loaded"), view)
    }

    @Test
    fun remotePreferencesWithoutDataOrRefusedAreAnErrorOnly() {
        // The first fetch asks for staging, which the test expects to give no data; its error has
        // the same text as that of a refused token.
        RemotePreferencesPresenter(view).fetchRemotePreferences("staging")
        TestHost.idleUntil { view.firstOrNull() }
        // an expired token is refused (HTTP 401, no body)
        val stored = view.getContext().getSharedPreferences(SmvConfig.preferencesName, 0)
        // The valid token is kept so it can be put back; the back end refuses with 401 any token
        // it never issued.
        val token = stored.getString(SmvConfig.accessTokenKey, null)
        stored.edit().putString(SmvConfig.accessTokenKey, "expired").commit()
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        // Index 1 waits for the second event, that of the request made with the expired token.
        TestHost.idleUntil { view.getOrNull(1) }
        stored.edit().putString(SmvConfig.accessTokenKey, token).commit()
        assertEquals(listOf("error: No config found", "error: No config found"), view)
        assertNull(view.preferences)
    }

    @Test
    fun adsMenuGivesTheTitlesVodIdsOrAnAdsErrorWhenEmpty() {
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.firstOrNull() }
        // The view gets each title with its vod id as a string, while the back end serves the ids
        // as ints.
        assertEquals(hashMapOf("Welcome" to "101", "Prayer" to "102"), view.ads)
        // An ads load also queries the base root with format=json, which the back end answers with
        // an IP address, and this happens only once.
        assertEquals(1, backEnd.requests("/").count { it.query["format"] == "json" })
        // With an empty menu the second load must give an ads error.
        backEnd.ads = emptyMap()
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.getOrNull(1) }
        // a server that has no ads menu answers 404, with no body
        val none = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        // SmvConfig.baseUrl points the next load at the server with no handlers, and it is set
        // back to the back end's base afterward for later requests.
        SmvConfig.baseUrl = "http://127.0.0.1:${none.address.port}/"
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.getOrNull(2) }
        none.stop(0)
        SmvConfig.baseUrl = backEnd.baseUrl
        assertEquals(listOf("ads loaded", "ads error", "ads error"), view)
    }

    @Test
    fun sessionPreferencesAndTheLoggedFlagAreKept() {
        val context = view.getContext()
        // An unset preference reads as an empty string, and the logged flag is false until
        // setUserLogged.
        assertEquals("", SessionHelper.getPref(context, SessionHelper.getUserName()))
        SessionHelper.savePref(context, SessionHelper.getUserName(), "pio")
        assertEquals("pio", SessionHelper.getPref(context, SessionHelper.getUserName()))
        assertFalse(SessionHelper.isUserLogged(context))
        SessionHelper.setUserLogged(context)
        assertTrue(SessionHelper.isUserLogged(context))
    }

    @Test
    fun userAndPlayoutDetailsArePostedAndNotLoggedInARelease() {
        // Collects OkHttp's log messages; the list allows adds from a thread other than the
        // test's.
        val logged = CopyOnWriteArrayList<String>()
        val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        okHttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        val api = SmvApi.createApi()
        assertEquals(200, api.sendInfos(User("Pio", "pio", "pio@example.org")).execute().code())
        // No logged line may hold the e-mail, so this build's request logging must leave bodies
        // out.
        assertTrue(logged.none { it.contains("pio@example.org") })
        assertEquals("Pio", JSONObject(backEnd.requests("/v2/custom/padrepio/update").single().body).getString("first_name"))
        // Only the twelfth argument, posted as contenturl, is checked in the body the back end
        // receives.
        val playout = Parameter("s1", "padrepio", "1700000000", "12", "live", "hls", "tv", "exoplayer", "2.14.2", "", "",
            "live-12", "live", "false", "0", "127.0.0.1", "android", "pio", "guest", "0")
        assertEquals(200, api.sendInfosForXuni(playout).execute().code())
        assertEquals("live-12", JSONObject(backEnd.requests("/xuniplay-playerweb/playout").single().body).getString("contenturl"))
    }
}
