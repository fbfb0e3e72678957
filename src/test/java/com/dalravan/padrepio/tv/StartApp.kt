/*
 * Runs the whole start under Robolectric with native graphics. MainActivity loads its web panel,
 * the library registers a device and gets a token, and MainActivity starts ExoPlayerActivity,
 * which is then built from that exact intent. At each step it prints what the back end and the
 * screens show and saves a PNG under target/screens. It has no assertions, so its result is the
 * printed trace and the saved screens.
 */
package com.dalravan.padrepio.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalravan.core.SmvApplication
import com.dalravan.core.activities.MainActivity
import com.google.android.exoplayer2.ui.PlayerView
import com.midedex.SmvManager
import com.midedex.utils.TokenStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: the app in its host, Robolectric, against the stand-in back end, followed from the launcher
 * into the player; it prints what each screen shows and saves each as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        println("Stand-in back end on ${backEnd.baseUrl}")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = main.application as SmvApplication
        // Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, which is what the
        // panel was given.
        val panel = shadowOf(app.webView).lastLoadDataWithBaseURL
        println("== MainActivity: the web panel, base URL ${panel.baseUrl}")
        println(panel.data.replace("</script>", "</script>\n"))
        save(main, "main")

        // Waits until MainActivity has started its next activity, which marks the end of the
        // library's start.
        val intent = TestHost.idleUntil { shadowOf(main).nextStartedActivity }
        println("== Library: device ${backEnd.identities.last().key} registered, token ${backEnd.tokens.last()} issued, " +
            "stored token ${TokenStore.getAccessToken(main)}")
        println("   back end asked: " + backEnd.requests.joinToString { "${it.method} ${it.path}" })
        // Private field read reflectively. A non-null value means the token refresh is scheduled.
        val refresh = SmvManager::class.java.getDeclaredField("scheduledTask").apply { isAccessible = true }
        println("   token refresh task scheduled: " + (refresh.get(SmvManager.getManagerInstance()) != null))
        println("   statistics received: " + backEnd.statistics.joinToString { "${it.first} ${it.second}" })
        println("== MainActivity started ${intent.component!!.className}")
        println("   action ${intent.action}, live ${intent.dataString}, prerolls ${intent.getSerializableExtra("video_playlist")}")
        val player = Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup().get()
        // Waits until the player has asked the back end for the live playlist before reading the
        // queue.
        TestHost.idleUntil { backEnd.requests("index-live-").firstOrNull() }
        val view = player.findViewById<View>(R.id.playerView) as PlayerView
        println("== ExoPlayerActivity: ${view.player!!.mediaItemCount} media in the queue, state ${view.player!!.playbackState}")
        for (index in 0 until view.player!!.mediaItemCount) println("   ${view.player!!.getMediaItemAt(index).playbackProperties?.uri}")
        println("   controls: " + texts(view).joinToString(", "))
        println("   back end served: " + backEnd.requests("index-live-").joinToString())
        save(player, "player")
        // Adds one for the player already taken to any further started activities.
        // generateSequence stops at the first null, so with no more starts this prints 1.
        println("== MainActivity started ${1 + generateSequence { shadowOf(main).nextStartedActivity }.count()} player(s)")
        // Finishing releases the player that setup built.
        player.finish()
    }

    /**
     * Collects visible, non-empty TextView texts depth first. Visibility is checked on TextViews
     * only, so children of a hidden ViewGroup are still visited.
     */
    private fun texts(view: View): List<String> = when {
        view is TextView && view.visibility == View.VISIBLE && view.text.isNotEmpty() -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity, name: String) {
        try {
            val root = activity.window.decorView
            // The decor view may not be laid out yet. Clamping to 1 keeps createBitmap from
            // rejecting a zero width or height.
            val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and its parent directories are
            // created first.
            val file = File("target/screens/$name.png").also { it.parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   screen saved to $file")
        } catch (e: Throwable) {
            println("   no screen saved: $e")
        }
    }
}
