/*
 * Tests ExoPlayerActivity under Robolectric against the back end from TestHost by calling the
 * activity's player callbacks directly, then checking the media queue, loading overlays, toasts,
 * the error dialog, audio focus, picture-in-picture and what survives stop and resume. setUp
 * prepares the host and starts the library before it builds the live URL. Each test then calls
 * launch, which builds the activity from an intent carrying that URL.
 */
package com.dalravan.padrepio.tv

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dalravan.standin.SmvBackEnd
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.midedex.utils.StreamUrlBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Shared by the process and reset for each test by TestHost.backEnd, so requests and
     * statistics seen here come from this test only.
     */
    private lateinit var backEnd: SmvBackEnd
    /**
     * Passed as the intent's data, and the URI the tests expect as the last item in the player's
     * queue.
     */
    private lateinit var live: String

    @Before
    fun setUp() {
        backEnd = TestHost.backEnd()
        // Must come before startLibrary, because it points the app's preference at this back end
        // and gives the process a Wi-Fi network.
        TestHost.prepare(backEnd)
        // Blocks until the library's callback hears its first event, so the library has finished
        // its start before the URL below is built.
        TestHost.startLibrary(Robolectric.buildActivity(android.app.Activity::class.java).setup().get(), backEnd)
        live = StreamUrlBuilder.buildStreamUrl("12", TestHost.context)
    }

    /**
     * With prerolls, the intent gets the action "playAds" and the map as "video_playlist". The
     * activity queues those items ahead of the live. setup() runs create, start and resume, so a
     * player exists on return.
     */
    private fun launch(prerolls: HashMap<String, String>? = null): ActivityController<ExoPlayerActivity> {
        val intent = Intent(TestHost.context, ExoPlayerActivity::class.java).setData(Uri.parse(live))
        prerolls?.let { intent.setAction("playAds").putExtra("video_playlist", it) }
        return Robolectric.buildActivity(ExoPlayerActivity::class.java, intent).setup()
    }

    /**
     * The !! makes a test fail here if the view has no player attached.
     */
    private fun ExoPlayerActivity.player() = findViewById<View>(R.id.playerView).let { (it as PlayerView).player!! }

    /** The loading overlays attached to the activity's window manager */
    private fun ExoPlayerActivity.overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.count { it.javaClass.simpleName == "PopupDecorView" }

    @Test
    fun aPrerollPlaysBeforeTheLiveWhichIsPreparedFromItsTokenUrl() {
        val activity = launch(hashMapOf("Welcome" to "101")).get()
        val player = activity.player()
        assertEquals(listOf("https://apps.vod-portal.example/index-vod-101-0-0.m3u8", live),
            (0 until player.mediaItemCount).map { player.getMediaItemAt(it).playbackProperties!!.uri.toString() })
        // The activity resets the action to an empty string once it has read the prerolls.
        assertEquals("", activity.intent.action)
        // Waits until the live item has been requested from the back end, then for the "live"
        // statistic it reports.
        TestHost.idleUntil { backEnd.requests("/apps/index-live-12-0-").firstOrNull() }
        val stats = TestHost.idleUntil { backEnd.statistics.firstOrNull { it.first == "live" } }
        assertEquals("not from vod portal", stats.second["id"])
    }

    @Test
    fun oneOverlayShowsWhileBufferingOnly() {
        val activity = launch().get()
        assertEquals(1, activity.overlays())
        activity.onPlayerStateChanged(true, Player.STATE_BUFFERING)
        activity.onPlayerStateChanged(true, Player.STATE_BUFFERING)
        assertEquals(1, activity.overlays())
        activity.onPlayerStateChanged(true, Player.STATE_READY)
        assertEquals(0, activity.overlays())
    }

    @Test
    fun streamErrorsReloadThreeInvalidAnswersWithAToastThenTheDialogStopsThePlayerAndItsOkCloses() {
        // Picture-in-picture is enabled so that the last checks show closing the dialog finishes
        // the activity instead of entering that mode.
        shadowOf(TestHost.context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = launch().get()
        val loaded = activity.player().getMediaItemAt(0)
        activity.onPlayerError(ExoPlaybackException.createForSource(BehindLiveWindowException()))
        assertEquals(activity.getString(R.string.error_problem_playing_stream), ShadowToast.getTextOfLatestToast())
        // A behind-live-window error reloads the live as a new MediaItem instance with the same
        // URI, and shows the toast.
        assertNotSame(loaded, activity.player().getMediaItemAt(0))
        assertEquals(live, activity.player().getMediaItemAt(0).playbackProperties!!.uri.toString())
        val invalid = ExoPlaybackException.createForSource(
            HttpDataSource.InvalidResponseCodeException(403, "Forbidden", emptyMap(), DataSpec(Uri.parse(live))))
        ShadowToast.reset()
        // Three 403 answers each give a toast and a reload, which leaves the player buffering with
        // no dialog yet.
        repeat(3) { activity.onPlayerError(invalid) }
        assertEquals(3, ShadowToast.shownToastCount())
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Player.STATE_BUFFERING, activity.player().playbackState)
        // The fourth invalid answer opens the dialog and stops the player, which drops it to IDLE.
        activity.onPlayerError(invalid)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(Player.STATE_IDLE, activity.player().playbackState)
        ShadowToast.reset()
        // While the dialog shows, a renderer error adds no toast.
        activity.onPlayerError(ExoPlaybackException.createForRenderer(IllegalStateException("decoder")))
        assertNull(ShadowToast.getTextOfLatestToast())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs what the click posted to the main looper before the activity's state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertFalse(activity.isInPictureInPictureMode)
    }

    @Test
    fun playingAsksForTheAudioFocusAndItsGainSetsTheVolume() {
        val activity = launch().get()
        activity.onIsPlayingChanged(true)
        val audio = shadowOf(activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(0.8f, (activity.player() as com.google.android.exoplayer2.SimpleExoPlayer).volume)
    }

    @Test
    fun backEntersPictureInPictureWithoutControlsWhereTheDeviceHasIt() {
        shadowOf(TestHost.context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = launch().get()
        val view = activity.findViewById<View>(R.id.playerView) as PlayerView
        activity.onBackPressed()
        assertTrue(activity.isInPictureInPictureMode)
        assertFalse(view.useController)
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertTrue(view.useController)
        shadowOf(TestHost.context.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopKeepsThePositionAndThePlayStateForThePlayerThatResumeBuilds() {
        val controller = launch()
        val first = controller.get().player()
        first.seekTo(0, 5000)
        first.playWhenReady = false
        controller.pause().resume()
        assertSame(first, controller.get().player())
        controller.pause().stop()
        // The field is private, so reflection reads the 5000 ms kept by stop.
        val kept = ExoPlayerActivity::class.java.getDeclaredField("playbackPosition").apply { isAccessible = true }
        assertEquals(5000L, kept.get(controller.get()))
        controller.start().resume()
        val second = controller.get().player()
        assertNotSame(first, second)
        assertFalse(second.playWhenReady)
        // BUFFERING shows the new player was prepared again rather than left idle.
        assertEquals(Player.STATE_BUFFERING, second.playbackState)
    }
}
