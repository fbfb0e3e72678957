package com.dalravan.padrepio.tv.presenter

import android.app.Activity
import android.net.NetworkCapabilities
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.padrepio.tv.network.SmvApi
import com.dalravan.padrepio.tv.network.models.Parameter
import com.dalravan.padrepio.tv.network.models.User
import com.dalravan.padrepio.tv.prefs.SessionHelper
import com.dalravan.standin.SmvBackEnd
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

@RunWith(RobolectricTestRunner::class)
class AppApiTest {
    private lateinit var backEnd: SmvBackEnd
    private lateinit var view: TestHost.View

    @Before
    fun setUp() {
        backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestHost.startLibrary(activity, backEnd)
        view = TestHost.View(activity)
    }

    @Test
    fun remotePreferencesAreLoadedWithTheTokenAndTheAppVersion() {
        backEnd.preferences.put("prod", JSONObject().put("cancel_access", true).put("debug_mode", true).put("login_type", "sms"))
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(listOf("preferences loaded"), view)
        val data = view.preferences!!.data!!
        assertTrue(data.cancel_access && data.debug_mode)
        assertEquals("sms", data.login_type)
        val request = backEnd.requests("/preferences/prod").single()
        assertTrue(request.headers["smv-access-token"] in backEnd.tokens)
        assertEquals("527", request.headers["app-version"])
    }

    @Test
    fun anEthernetNetworkGetsTheRemotePreferences() {
        TestHost.prepare(backEnd, NetworkCapabilities.TRANSPORT_ETHERNET)
        RemotePreferencesPresenter(view).fetchRemotePreferences("prod")
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(listOf("preferences loaded"), view)
    }

    @Test
    fun remotePreferencesWithoutDataAreAnErrorAndStillLoaded() {
        RemotePreferencesPresenter(view).fetchRemotePreferences("staging")
        TestHost.idleUntil { view.getOrNull(1) }
        assertEquals(listOf("error: No config found", "preferences loaded"), view)
        assertNull(view.preferences!!.data)
    }

    @Test
    fun adsMenuGivesTheTitlesVodIdsOrAnAdsErrorWhenEmpty() {
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.firstOrNull() }
        assertEquals(hashMapOf("Welcome" to "101", "Prayer" to "102"), view.ads)
        assertEquals(1, backEnd.requests("/").count { it.query["format"] == "json" })
        backEnd.ads = emptyMap()
        LiveLauncher().loadAds(view)
        TestHost.idleUntil { view.getOrNull(1) }
        assertEquals(listOf("ads loaded", "ads error"), view)
    }

    @Test
    fun sessionPreferencesAndTheLoggedFlagAreKept() {
        val context = view.getContext()
        assertEquals("", SessionHelper.getPref(context, SessionHelper.getUserName()))
        SessionHelper.savePref(context, SessionHelper.getUserName(), "pio")
        assertEquals("pio", SessionHelper.getPref(context, SessionHelper.getUserName()))
        assertFalse(SessionHelper.isUserLogged(context))
        SessionHelper.setUserLogged(context)
        assertTrue(SessionHelper.isUserLogged(context))
    }

    @Test
    fun userAndPlayoutDetailsArePosted() {
        val api = SmvApi.createApi()
        assertEquals(200, api.sendInfos(User("Pio", "pio", "pio@example.org")).execute().code())
        assertEquals("Pio", JSONObject(backEnd.requests("/v2/custom/padrepio/update").single().body).getString("first_name"))
        val playout = Parameter("s1", "padrepio", "1700000000", "12", "live", "hls", "tv", "exoplayer", "2.14.2", "", "",
            "live-12", "live", "false", "0", "127.0.0.1", "android", "pio", "guest", "0")
        assertEquals(200, api.sendInfosForXuni(playout).execute().code())
        assertEquals("live-12", JSONObject(backEnd.requests("/xuniplay-playerweb/playout").single().body).getString("contenturl"))
    }
}
