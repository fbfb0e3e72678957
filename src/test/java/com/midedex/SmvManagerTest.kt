/*
 * Runs the library's manager end to end against the local back end. It covers the config check,
 * device registration, access tokens, token fetches on lifecycle calls and on the scheduled task,
 * analytics and notification token requests, and the in-app update flow. Each test builds a fresh
 * back end and activity, and the callback records every event as a string in heard. started()
 * waits for the first event that is not "not initialized" and returns it. storeIdentity writes a
 * registered identity into shared preferences before initialize, so that the start can skip the
 * device init.
 */
package com.midedex

import android.app.Activity
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.standin.SmvBackEnd
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.midedex.inappupdate.InAppUpdateManager
import com.midedex.interfaces.SmvCallback
import com.midedex.models.ConfigKey
import com.midedex.models.LibState
import androidx.activity.ComponentActivity
import com.midedex.utils.IdentityStore
import com.midedex.utils.SmvApplicationStateListener
import com.midedex.utils.SmvTaskScheduler
import com.midedex.utils.StreamUrlBuilder
import com.midedex.utils.TokenStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SmvManagerTest {
    private lateinit var backEnd: SmvBackEnd
    private lateinit var activity: Activity
    private val manager = SmvManager.getManagerInstance()
    private val heard = mutableListOf<String>()
    private val callback = object : SmvCallback {
        override fun onConfigIncomplete() { heard.add("config incomplete") }
        override fun onNotInitialized() { heard.add("not initialized") }
        override fun onInitSuccess() { heard.add("init success") }
        override fun onInitError(throwable: Throwable) { heard.add("init error: ${throwable.message}") }
        override fun onAccessTokenError(throwable: Throwable) { heard.add("token error: ${throwable.message}") }
    }

    @Before
    fun setUp() {
        backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** A device registered earlier: its identity stored where the library keeps it. */
    private fun storeIdentity(secret: String? = null) {
        // POSTs an empty body to the device init path so the back end issues and records an
        // identity, as registration would.
        val reply = (URL(backEnd.baseUrl + "api/v2/client/device/init/qouswbbmupdum")
            .openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true; outputStream.close() }
            .inputStream.reader().readText()
        val data = JSONObject(reply).getJSONObject("data")
        // A secret passed in replaces the issued one, and the token endpoint then refuses that
        // identity.
        activity.getSharedPreferences("mSharedPreference", 0).edit()
            .putString("identity_key", data.getString("identity_key"))
            .putString("identity_secret", secret ?: data.getString("identity_secret"))
            .putString("endpoint_key", data.getString("endpoint_key")).commit()
        // Clears the kept requests so that a test sees only those the library makes.
        backEnd.requests.clear()
    }

    private fun started() = TestHost.idleUntil { heard.lastOrNull()?.takeIf { it != "not initialized" } }

    @Test
    fun theAppsStartIsToldAsPlayAndItsStopAsStop() {
        val told = mutableListOf<String>()
        val listener = SmvApplicationStateListener().apply {
            setActivityObserver(object : com.midedex.callback.SmvLifecycle {
                override fun onPlay() { told.add("play") }
                override fun onPause() { told.add("pause") }
                override fun onStop() { told.add("stop") }
            })
        }
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Adding an observer to a resumed lifecycle replays create, start and resume to it; the
        // expected list has two plays, nothing for pause and one stop.
        controller.get().lifecycle.addObserver(listener)
        controller.pause().stop()
        assertEquals(listOf("play", "play", "stop"), told)
    }

    @Test
    fun incompleteConfigIsReportedAndLeavesTheLibraryNotInitialized() {
        // An empty map is an incomplete config: the callback is told at once, before initialize
        // returns, and no request reaches the back end.
        manager.initialize(activity, HashMap(), callback)
        assertEquals(listOf("config incomplete"), heard)
        assertEquals(LibState.LibNotInitialized, SmvManager.state)
        // onResume on a library that is not initialized only reports it.
        manager.onResume()
        assertEquals("not initialized", heard.last())
        assertTrue(backEnd.requests.isEmpty())
    }

    @Test
    fun newDeviceIsRegisteredGetsItsTokenAndStarts() {
        manager.initialize(activity, TestHost.config(backEnd), callback)
        assertEquals("init success", started())
        // A new device first registers at device init, then asks for a token with the identity it
        // got.
        assertEquals(listOf("/api/v2/client/device/init/qouswbbmupdum", "/oauth/token.php"), backEnd.requests.take(2).map { it.path })
        val tokenRequest = backEnd.requests[1]
        // The token request uses Basic auth with the client key and password from the config.
        assertEquals("padrepio-tv-client:padrepio-tv-secret",
            String(Base64.getDecoder().decode(tokenRequest.headers["authorization"]!!.removePrefix("Basic "))))
        assertEquals("endpoint_credentials", tokenRequest.form["grant_type"])
        assertEquals(backEnd.identities.last().key, tokenRequest.form["identity_key"])
        assertEquals(TimeZone.getDefault().id, backEnd.requests[0].form["timezone"])
        assertEquals(LibState.LibInitialized, SmvManager.state)
        // The stored expires_in is an absolute time in ms: the back end gives 3600 s, so the
        // remaining time must be just under 3600000 ms, with 100 s allowed for the test's run.
        val expiry = manager.apiClient!!.loadIdentityKey().expires_in.toLong() - System.currentTimeMillis()
        assertTrue(expiry in 3500000..3600000)
        val token = backEnd.tokens.last()
        assertEquals(token, TokenStore.getAccessToken(activity))
        assertEquals(backEnd.identities.last().key, IdentityStore.getSession().getIdentity()!!.key)
        // The start also sends an endpoint-session statistic with the client version and the
        // endpoint key.
        val session = TestHost.idleUntil { backEnd.statistics.firstOrNull() }
        assertEquals("endpoint-session", session.first)
        assertEquals("527", session.second["client_version"])
        assertEquals(backEnd.identities.last().endpoint, session.second["endpoint_key"])
        // Stream URLs have the form base + apps/index-live-<id>-0-<token>.m3u8, which the back end
        // serves only for an issued token.
        assertEquals(backEnd.baseUrl + "apps/index-live-12-0-$token.m3u8", StreamUrlBuilder.buildStreamUrl("12", activity))
    }

    @Test
    fun storedIdentityGoesStraightToTheToken() {
        storeIdentity()
        manager.initialize(activity, TestHost.config(backEnd), callback)
        assertEquals("init success", started())
        assertEquals("/oauth/token.php", backEnd.requests.first().path)
        // With a stored identity no device init is made.
        assertTrue(backEnd.requests("device/init").isEmpty())
    }

    @Test
    fun refusedCredentialsAreATokenError() {
        storeIdentity(secret = "not-the-secret")
        manager.initialize(activity, TestHost.config(backEnd), callback)
        assertEquals("token error: Request AccessToken : Code = 401 message = Unauthorized", started())
        // Two token requests for one start: the refused request is sent once more before the token
        // error.
        assertEquals(2, backEnd.requests("/oauth/token.php").size)
        storeIdentity()
        heard.clear()
        // Second case: a valid identity but a wrong client password in the config also gives a
        // 401.
        manager.initialize(activity, TestHost.config(backEnd).apply { put(ConfigKey.SMV_OauthClientPwd, "guess") }, callback)
        assertEquals("token error: Request AccessToken : Code = 401 message = Unauthorized", started())
    }

    @Test
    fun aDeviceInitWithoutTheIdentityIsRetriedOnceForTheLibrarysLifetime() {
        // The first device init answers without an identity; the library retries it once and then
        // starts.
        backEnd.failingInits = 1
        manager.initialize(activity, TestHost.config(backEnd), callback)
        assertEquals("init success", started())
        assertEquals(2, backEnd.requests("device/init").size)
        // Clearing the stored identity forces a new registration; with one more failing init the
        // library makes no retry this time, so the start fails after one request, three in all.
        activity.getSharedPreferences("mSharedPreference", 0).edit().clear().commit()
        heard.clear()
        backEnd.failingInits = 1
        manager.initialize(activity, TestHost.config(backEnd), callback)
        assertEquals("init error: Error with Identity Key ", started())
        assertEquals(3, backEnd.requests("device/init").size)
    }

    @Test
    fun resumePauseReconnectAndTheScheduledRefreshFetchTheToken() {
        storeIdentity()
        manager.initialize(activity, TestHost.config(backEnd), callback)
        started()
        // Read by reflection, because the check is that onPause sets it back to null.
        val task = SmvManager::class.java.getDeclaredField("scheduledTask").apply { isAccessible = true }
        // each fetch's new token is stored before the next one starts
        val fetched = { count: Int -> TestHost.idleUntil { backEnd.requests("/oauth/token.php").getOrNull(count - 1)
            ?.let { TokenStore.getAccessToken(activity).takeIf { it == backEnd.tokens.last() } } } }
        // fetched(n) waits for the nth token request and for the stored token to match the newest
        // issued one; resume, reconnect and a run of the task must each add one.
        fetched(1)
        manager.onResume()
        fetched(2)
        assertNotNull(task.get(manager))
        manager.onPause()
        assertNull(task.get(manager))
        manager.onReconnect()
        fetched(3)
        // A task bound to the manager is run directly and must fetch a fourth token.
        SmvTaskScheduler.ScheduledTask().apply { setManager(manager) }.run()
        fetched(4)
    }

    @Test
    fun apiRequestsCarryTheTokenAndAFailingOneIsSentTwice() {
        manager.initialize(activity, TestHost.config(backEnd), callback)
        started()
        // The map is posted as a form to statistic/<type>, with the current token in the
        // smv-access-token header.
        manager.apiClient!!.sendAnalytics(hashMapOf("type" to "view", "action" to "open", "resource_value" to "home"))
        val view = TestHost.idleUntil { backEnd.statistics.firstOrNull { it.first == "view" } }
        assertEquals("home", view.second["resource_value"])
        assertEquals(backEnd.tokens.last(), backEnd.requests("statistic/view").single().headers["smv-access-token"])
        // The back end never issued this token, so every try is refused; two tries are expected
        // and none is recorded.
        IdentityStore.getSession().setAccessToken("expired")
        manager.apiClient!!.sendAnalytics(hashMapOf("type" to "live", "action" to "play", "id" to "12"))
        TestHost.idleUntil { backEnd.requests("statistic/live").getOrNull(1) }
        assertTrue(backEnd.statistics.none { it.first == "live" })
    }

    @Test
    fun fcmTokenIsRegisteredOnTheAppsBase() {
        manager.initialize(activity, TestHost.config(backEnd), callback)
        started()
        // The FCM token is sent with the identity key as device token; the back end keeps the
        // query of each /apps request.
        manager.apiClient!!.sendNotificationToken("fcm-123", IdentityStore.getSession().getIdentity()!!.key)
        val registration = TestHost.idleUntil { backEnd.registrations.firstOrNull() }
        assertEquals(mapOf("aid" to "setNotificationToken", "type" to "android", "notification_token" to "fcm-123",
            "device_token" to backEnd.identities.last().key, "device_status" to "prod"), registration)
    }

    @Test
    fun inAppUpdateStartsItsFlowWhenOneIsOfferedAndCompletesOnCancel() {
        // FakeAppUpdateManager offers a flexible update with version code 600 without a store.
        val store = FakeAppUpdateManager(activity)
        store.setUpdateAvailable(600, AppUpdateType.FLEXIBLE)
        InAppUpdateManager(activity, store).checkForUpdate()
        // checkForUpdate is expected to show the fake's confirmation dialog when an update is
        // offered.
        TestHost.idleUntil { store.isConfirmationDialogVisible.takeIf { it } }
        manager.startInAppUpdate(activity)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A cancelled result ends the flow, and no activity is started for a result afterward.
        manager.onActivityResult(530, Activity.RESULT_CANCELED)
        assertTrue(shadowOf(activity).nextStartedActivityForResult == null)
    }
}
