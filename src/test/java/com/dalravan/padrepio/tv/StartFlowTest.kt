/*
 * Tests MainActivity's start flow against the back end. A normal launch starts ExoPlayerActivity
 * once, with the live URL and two prerolls, and coming back to MainActivity fetches a token
 * without a second start. Preferences with cancel_access keep the player from starting while
 * debug_mode is still saved.
 */
package com.dalravan.padrepio.tv

import android.content.Intent
import com.dalravan.core.activities.MainActivity
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    @Test
    fun launchStartsThePlayerOnceWithTheLiveAndItsPrerolls() {
        val backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The intent is captured before the lifecycle cycle below, so it is the first start.
        val intent: Intent = TestHost.idleUntil { shadowOf(activity).nextStartedActivity }
        // coming back from the player fetches one more token, which starts no second player
        val issued = backEnd.tokens.size
        controller.pause().stop().restart().resume()
        // Waits for the token issued after the earlier count, which is the one the return fetched.
        TestHost.idleUntil { backEnd.tokens.getOrNull(issued) }
        Thread.sleep(1000)
        // Sleeping and then idling gives a late second start time to show up before asserting that
        // none came.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, backEnd.requests("/preferences/").size)

        assertEquals(ExoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("playAds", intent.action)
        assertEquals(hashMapOf("Welcome" to "101", "Prayer" to "102"), intent.getSerializableExtra("video_playlist"))
        // a token the back end issued (onResume fetches one more when the start was already done)
        val live = Regex("apps/index-live-12-0-(.+)\\.m3u8").matchEntire(intent.dataString!!.removePrefix(backEnd.baseUrl))
        assertTrue(live!!.groupValues[1] in backEnd.tokens)
    }

    @Test
    fun cancelAccessKeepsTheLiveFromStartingAndTheDebugModeIsKept() {
        val backEnd = TestHost.backEnd()
        // The remote preferences under "prod" ask to cancel access and keep debug mode.
        backEnd.preferences.put("prod", JSONObject().put("cancel_access", true).put("debug_mode", true).put("login_type", "none"))
        TestHost.prepare(backEnd)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // takeIf turns false into null, so idleUntil keeps waiting until debug_mode is stored as
        // true.
        TestHost.idleUntil { activity.getSharedPreferences("remote", 0).getBoolean("debug_mode", false).takeIf { it } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(activity).nextStartedActivity)
        // No request for the ads menu shows that the start stopped before the prerolls were
        // fetched.
        assertTrue(backEnd.requests("menu-padre-pio-ads").isEmpty())
    }
}
