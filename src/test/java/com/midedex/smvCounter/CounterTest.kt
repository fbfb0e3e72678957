/*
 * Tests the data counter. It starts from a contact identity, fetches its limits from data/get,
 * keeps counters in app.json under the app's files directory and uploads them to data/post,
 * including the upload at app stop. counted rereads app.json until it parses. storeCounters writes
 * a full record by hand, with one session of 1200, a total of your choosing and a limit_data of
 * 20000000. The SmvDataCountManager preferences hold the dataLimit and the AppStop flag that the
 * tests set and check.
 */
package com.midedex.smvCounter

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.standin.SmvBackEnd
import com.midedex.SmvManager
import com.midedex.analytics.AnalyticsManager
import com.midedex.interfaces.SmvCallback
import com.midedex.utils.SmvConfig
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import timber.log.Timber
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** ProcessLifecycleOwner follows the first application of the process only: the app stop test runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class CounterTest {
    private lateinit var backEnd: SmvBackEnd
    private lateinit var controller: ActivityController<Activity>
    private val context: Context get() = controller.get()
    private val appJson get() = File(context.filesDir, "app.json")
    /** The stored counters; the storage rewrites its file, so a read may come between its delete and its write */
    private val counted get() = TestHost.idleUntil { runCatching { JSONObject(appJson.readText()) }.getOrNull() }

    @Before
    fun setUp() {
        backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
    }

    private fun storeCounters(total: Long) {
        appJson.writeText(JSONObject().put("identity_key", "22990000000").put("total_data", total).put("limit_data", 20000000)
            .put("session_data", "1200").put("content_video", "v").put("content_tv", "t").put("content_radio", "r")
            .put("video_Total_Data", "700").put("radio_Total_Data", "300").put("image_Total_Data", "200")
            .put("sessions", JSONArray().put(JSONObject().put("session_data", 1200).put("elements", JSONArray()))).toString())
    }

    @Test
    fun counterStartsWithAContactFetchesItsLimitsAndUploadsOnceAndClearsAtAppStop() {
        // An identity of type msisdn with only its number set; the counter is expected to use that
        // number as its identity key.
        val identity = JSONObject().put("key", "").put("mail", "").put("msisdn", "22990000000").put("type", "msisdn")
            .put("endPoint", "").put("secret", "").put("accessToken", "").put("loginState", "not_logged")
        context.getSharedPreferences("identity", 0).edit().putString("identity", identity.toString()).commit()
        // an earlier session's upload
        backEnd.counters.add(JSONObject().put("identity_key", "22990000000").put("total_data", 1500))
        val heard = mutableListOf<String>()
        val manager = SmvManager.getManagerInstance()
        manager.initialize(context, TestHost.config(backEnd), object : SmvCallback {
            override fun onConfigIncomplete() {}
            override fun onNotInitialized() {}
            override fun onInitSuccess() { heard.add("success") }
            override fun onInitError(throwable: Throwable) {}
            override fun onAccessTokenError(throwable: Throwable) {}
        })
        TestHost.idleUntil { heard.firstOrNull() }
        // Resume and then reconnect are each expected to report init success once more.
        manager.onResume()
        TestHost.idleUntil { heard.getOrNull(1) }
        // a reconnect's token starts the counter again (its limits are stored before the test's counters)
        manager.onReconnect()
        TestHost.idleUntil { heard.getOrNull(2) }
        // Index 1 is the second limits request, the one made after the reconnect.
        val limits = TestHost.idleUntil { backEnd.requests("/data/get").getOrNull(1) }
        Thread.sleep(500)
        assertEquals("22990000000", limits.query["identity_key"])
        // app.json takes the limit and the last total the back end returns for this key: 1500,
        // from the upload added above.
        TestHost.idleUntil { counted.optLong("limit_data").takeIf { it == 30000000L } }
        assertEquals(1500, counted.getLong("total_data"))
        assertEquals("22990000000", counted.getString("identity_key"))
        assertEquals(20000000, context.getSharedPreferences("SmvDataCountManager", 0).getLong("dataLimit", 0))

        // The counters are replaced just before the app stops, so the upload has to carry a total
        // of 5000.
        storeCounters(5000)
        controller.pause().stop()
        // the process reports its stop 700 ms after its last activity stops
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The second kept upload, after the one added at the start, is that of the app stop, and
        // it holds only identity_key and total_data.
        val upload = TestHost.idleUntil { backEnd.counters.getOrNull(1) }
        Thread.sleep(500)
        assertEquals(2, backEnd.counters.size)
        assertEquals(setOf("identity_key", "total_data"), upload.keys().asSequence().toSet())
        // After the upload the session fields are cleared: session_data is emptied and each
        // session's count set to zero, while total_data keeps 5000 and AppStop ends false.
        TestHost.idleUntil { counted.getString("session_data").takeIf { it.isEmpty() } }
        assertEquals(0, counted.getJSONArray("sessions").getJSONObject(0).getLong("session_data"))
        assertEquals(5000, counted.getLong("total_data"))
        assertFalse(context.getSharedPreferences("SmvDataCountManager", 0).getBoolean("AppStop", true))
    }

    @Test
    fun syncResetsZeroTotalsAndReplaysAndUploadsStoredOnesWithinTheLimit() {
        val postUrl = backEnd.baseUrl + "api/v2/client/qouswbbmupdum/data/post"
        val getUrl = backEnd.baseUrl + "api/v2/client/qouswbbmupdum/data/get?identity_key=22990000000"
        storeCounters(0)
        // With a zero total the update resets the content fields, so content_video becomes empty,
        // and it still fetches the limits.
        CounterStorage().update(context, postUrl, "22990000000", getUrl)
        assertEquals("", counted.getString("content_video"))
        TestHost.idleUntil { counted.optLong("limit_data").takeIf { it == 30000000L } }

        val matomoHits = CopyOnWriteArrayList<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Tracker.Callback.onTrack")) matomoHits.add(message)
            }
        })
        SmvManager.configApp = TestHost.config(backEnd)
        SmvConfig.extras = SmvManager.configApp
        // Only the tracker is on, so the replayed record shows up as hits and sends no statistics.
        AnalyticsManager.getInstance().initialize(context, hashMapOf("firebase" to false, "matomo" to true, "dalravan" to false))
        AnalyticsManager.getInstance().useConfiguredStrategies()
        storeCounters(5000)
        // A limit of 4000 is below the stored total of 5000, so neither an upload nor a hit may
        // follow.
        context.getSharedPreferences("SmvDataCountManager", 0).edit().putLong("dataLimit", 4000).commit()
        CounterStorage().update(context, postUrl, "22990000000", getUrl)
        // Waits briefly, since the absence of a request cannot be waited for.
        Thread.sleep(300)
        assertTrue(backEnd.counters.isEmpty())
        assertTrue(matomoHits.isEmpty())

        context.getSharedPreferences("SmvDataCountManager", 0).edit().putLong("dataLimit", 20000000).commit()
        // With the limit at 20000000 the 5000 total is within it, and it is uploaded as
        // identity_key and total_data only.
        CounterStorage().update(context, postUrl, "22990000000", getUrl)
        assertEquals(JSONObject().put("identity_key", "22990000000").put("total_data", 5000).toString(),
            TestHost.idleUntil { backEnd.counters.firstOrNull() }.toString())
        // Seven hits replay the stored record: the video content appears as dimension4, and a
        // DataEvent screen carries the session's 1200 as dimension1.
        assertEquals(7, matomoHits.size)
        assertTrue(matomoHits.any { it.contains("dimension4=v") })
        assertTrue(matomoHits.any { it.contains("url=%2FDataEvent") && it.contains("dimension1=1200") })
    }

    @Test
    fun uploadsWithoutARecordSendNothingAndARefusedAppStopUploadKeepsTheCounters() {
        // Without app.json there is no record: uploadData sends nothing, and putValue does not
        // create the file.
        DataUploader(context).uploadData(backEnd.baseUrl + "api/v2/client/qouswbbmupdum/data/post", "token")
        CounterStorage().putValue(context, "total_data", 1L)
        assertFalse(appJson.exists())
        storeCounters(5000)
        // With AppStop set and a path the back end answers with 404, the counters and the flag
        // must both be kept.
        context.getSharedPreferences("SmvDataCountManager", 0).edit().putBoolean("AppStop", true).commit()
        DataUploader(context).uploadData(backEnd.baseUrl + "nothing/here", "token")
        TestHost.idleUntil { backEnd.requests("/nothing/here").firstOrNull() }
        Thread.sleep(500)
        assertEquals("1200", counted.getString("session_data"))
        assertTrue(context.getSharedPreferences("SmvDataCountManager", 0).getBoolean("AppStop", false))
    }
}
