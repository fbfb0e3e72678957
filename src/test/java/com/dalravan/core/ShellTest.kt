/*
 * Exercises MainActivity and the application's shell under Robolectric. It covers panel loading,
 * lifecycle and key forwarding, link and alert handling, script evaluation, progress cancel,
 * connectivity and call state, the loopback bridge, the router and fragment hosting. Each test
 * launches a fresh MainActivity against a test back end and swaps in a Router. That Router records
 * each event as "pack name {sorted params}" before routing it normally, so tests can check both
 * the record and what reached the web view.
 */
package com.dalravan.core

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.Process
import android.telephony.TelephonyManager
import android.view.Menu
import android.webkit.JsResult
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.dalravan.core.activities.MainActivity
import com.dalravan.core.bridge.Router
import com.dalravan.padrepio.tv.R
import com.dalravan.padrepio.tv.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var app: SmvApplication
    private val events = mutableListOf<String>()

    @Before
    fun launch() {
        TestHost.prepare(TestHost.backEnd())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app = controller.get().application as SmvApplication
        // The recording router is installed after setup, so events routed during the launch are
        // not recorded.
        app.router = object : Router(app, app.webView) {
            override fun route(event: Event) {
                events.add("${event.pack} ${event.name} ${event.params.toSortedMap()}")
                super.route(event)
            }
        }
    }

    /**
     * Runs the main looper's tasks due within the next 50 ms, which is where posted routing takes
     * place.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun panel() = shadowOf(app.webView).lastEvaluatedJavascript

    /**
     * Quitting shows up as the process being killed in ShadowProcess, not as the JVM ending.
     */
    private fun killed() = ShadowProcess.wasKilled(Process.myPid())

    @Test
    fun startLoadsThePanelWithTheManifestValuesAndTheBridgePort() {
        val panel = shadowOf(app.webView).lastLoadDataWithBaseURL
        assertEquals(app.getString(R.string.base_url), panel.baseUrl)
        // The port is read from the script the panel was loaded with; a value above zero means the
        // bridge is bound.
        val port = Regex("Manifest.port = (\\d+);").find(panel.data)!!.groupValues[1].toInt()
        assertTrue(port > 0)
        assertTrue(panel.data.contains("Manifest.app.secret = '${app.secret}';"))
        // The URL appears with escaped slashes, as JSON encoding writes it.
        assertTrue(panel.data.contains("Manifest.url = \"https:\\/\\/apps.streaming.example\";"))
        assertSame(controller.get().findViewById(R.id.view_group), app.webView.parent)
        // The application registers for connectivity changes, which
        // connectivityChangeUpdatesTheConnectionType relies on.
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE") })
    }

    @Test
    fun lifeCycleBackAndMenuReachThePanel() {
        controller.pause()
        idle()
        assertEquals("view-activity pause {name=MainActivity}", events.last())
        assertEquals("Manifest.emit(\"view-activity\", \"pause\", {\"name\":\"MainActivity\"});", panel())
        // With ready true, back and menu are forwarded to the panel. With ready false, back quits
        // the process.
        app.ready = true
        controller.get().onBackPressed()
        controller.get().onPrepareOptionsMenu(null as Menu?)
        idle()
        assertEquals(listOf("view-button back {name=MainActivity}", "view-button menu {name=MainActivity}"), events.takeLast(2))
        app.ready = false
        controller.get().onBackPressed()
        assertTrue(killed())
    }

    @Test
    fun panelLinksQuitSetTheDeviceTokenOrReportTheLocation() {
        val client = shadowOf(app.webView).webViewClient
        // device-token: links store the token in settings, ordinary URLs are routed as
        // callback:location change, and quit: kills the process.
        client.shouldOverrideUrlLoading(app.webView, "device-token:abc123")
        assertEquals("abc123", app.settings.getString("device_token", null))
        client.shouldOverrideUrlLoading(app.webView, "https://apps.streaming.example/live")
        idle()
        assertEquals("callback:location change {url=https://apps.streaming.example/live}", events.last())
        assertFalse(killed())
        client.shouldOverrideUrlLoading(app.webView, "quit:")
        idle()
        assertTrue(killed())
    }

    @Test
    fun panelAlertsBecomeToastsOrAnOkDialog() {
        val chrome = shadowOf(app.webView).webChromeClient
        // A JsResult with no receiver. onJsAlert returns false for the notify: and debug:
        // prefixes, which need no dialog. It returns true for plain text, which opens a dialog
        // whose OK routes alert ok and cancels the result.
        val result = JsResult(null)
        assertFalse(chrome.onJsAlert(app.webView, "", "notify:Welcome back", result))
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast())
        assertFalse(chrome.onJsAlert(app.webView, "", "debug:to the log only", result))
        assertTrue(chrome.onJsAlert(app.webView, "", "The live is starting", result))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("The live is starting", shadowOf(dialog).message)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("alert ok {}", events.last())
        assertTrue(shadowOf(result).wasCancelled())
    }

    @Test
    fun javascriptIsEvaluatedInTheWebViewAndItsResultHandedBack() {
        var answer: JSONObject? = null
        // The result arrives only when the callback is fed. The test supplies "42" as a web view
        // would, and the handler gets {"result":42}.
        app.javascript("6 * 7") { answer = it }
        idle()
        assertEquals("6 * 7", panel())
        shadowOf(app.webView).lastEvaluatedJavascriptCallback.onReceiveValue("42")
        assertEquals(42, answer!!.getInt("result"))
    }

    @Test
    fun progressDialogShowsAndItsCancelQuitsTheMainActivity() {
        // Cancelling the progress dialog quits, which shows as the process being killed.
        app.startProgress("Loading the live")
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(dialog.isShowing)
        dialog.cancel()
        idle()
        assertTrue(killed())
    }

    @Test
    fun connectivityChangeUpdatesTheConnectionType() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A connected Wi-Fi network plus the broadcast makes the app store WIFI in its parameters
        // and route a view-parameter event.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        idle()
        assertEquals("WIFI", app.parameters.getString("device_connection_type"))
        assertEquals("view-parameter device_connection_type {value=WIFI}", events.last())
    }

    @Test
    fun incomingCallsReachThePanel() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // RINGING then OFFHOOK gives two events, incoming and then ended.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        idle()
        assertEquals(listOf("view-call incoming {}", "view-call ended {}"), events.takeLast(2))
    }

    @Test
    fun bridgeRoutesRequestsCarryingTheSecretAndRefusesOthers() {
        val port = Regex("Manifest.port = (\\d+);").find(shadowOf(app.webView).lastLoadDataWithBaseURL.data)!!.groupValues[1]
        // The request runs off the main thread because the bridge waits for routing posted to the
        // main looper. idleUntil keeps that looper running until the response arrives.
        fun ask(query: String): Int {
            val answer = Executors.newSingleThreadExecutor().submit<Int> {
                (URL("http://127.0.0.1:$port/?$query").openConnection() as HttpURLConnection).responseCode
            }
            return TestHost.idleUntil { if (answer.isDone) answer.get() else null }
        }
        // A wrong secret gets 403 and routes nothing.
        assertEquals(403, ask("secret=guess&pack=view-test&name=hello"))
        assertTrue(events.isEmpty())
        // The right secret gets 200 once routed. The recorder sees only x=1, and the router emits
        // it to the panel.
        assertEquals(200, ask("secret=${app.secret}&pack=view-test&name=hello&x=1"))
        assertEquals(listOf("view-test hello {x=1}"), events)
        assertEquals("Manifest.emit(\"view-test\", \"hello\", {\"x\":\"1\"});", panel())
    }

    @Test
    fun routerShowsToastsQuitsAndHandsTheRestToThePanel() {
        // Toast and quit match by name. /player/stop matches neither and goes to the panel with
        // empty params.
        app.router.route(Router.Event("toast", "/toast", hashMapOf("message" to "Connection is low")))
        assertEquals("Connection is low", ShadowToast.getTextOfLatestToast())
        app.router.route(Router.Event("app-player", "/player/stop"))
        assertEquals("Manifest.emit(\"app-player\", \"\\/player\\/stop\", {});", panel())
        assertFalse(killed())
        app.router.route(Router.Event("app", "/app/quit"))
        assertTrue(killed())
    }

    @Test
    fun fragmentHostsTheWebView() {
        // Handing the web view to the fragment moves it out of MainActivity's view group, which is
        // left empty.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = SmvFragment()
        fragment.setWebView(app.webView)
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val layout = fragment.view as LinearLayout
        assertSame(app.webView, layout.getChildAt(0))
        assertEquals(0, (controller.get().findViewById(R.id.view_group) as LinearLayout).childCount)
    }
}
