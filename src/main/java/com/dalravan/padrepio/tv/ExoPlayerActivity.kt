package com.dalravan.padrepio.tv

import android.app.PictureInPictureParams
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dci.dev.ktimber.logDebug
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.l
import com.google.android.exoplayer2.b1.d_2
import com.google.android.exoplayer2.d0
import com.google.android.exoplayer2.m0
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.source.x
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.n
import com.google.android.exoplayer2.upstream.p
import com.google.android.exoplayer2.util.f0
import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.midedex.analytics.AnalyticsManager

import java.util.Random

/**
 * Activity that plays the HLS stream passed in the intent.
 */
class ExoPlayerActivity : AppCompatActivity(), com.google.android.exoplayer2.a1.c_2, m0.b_2,
    AudioManager.OnAudioFocusChangeListener {

    companion object {
        private fun log(message: String) {
            logDebug("[${ExoPlayerActivity::class.java.simpleName}] $message")
        }

        private fun logThrowable(e: Throwable) {
            logDebug(e)
        }
    }

    private val TAG = ExoPlayerActivity::class.simpleName

    private lateinit var player: SimpleExoPlayer
    private var audioManager: AudioManager? = null
    private lateinit var componentListener: ComponentListener
    private var floatingWindow: FloatingWindow? = null

    private lateinit var liveMediaSource: x
    private var liveSourcePending: Boolean = false
    private var relaunchAttempts: Int = 0
    private var playlistEntry: Map.Entry<String, String>? = null

    private var playWhenReady = true
    private var playbackPosition: Long = 0
    private var playbackWindow: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate is invoked")
        super.onCreate(savedInstanceState)

        supportActionBar?.l()
        window.decorView.systemUiVisibility = 0

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }


        setContentView(R.layout.activity_exo_player)

        // The activity is fixed to landscape, either way up, following the sensor.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        componentListener = ComponentListener()

        findViewById<TextView>(R.id.exo_duration_live).visibility = View.GONE
        findViewById<TextView>(R.id.exo_duration).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.exo_prev).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.exo_next).visibility = View.VISIBLE

        // The screen is kept on for as long as this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The extra is read twice and cast without a check; a value that is not a HashMap<String,
        // String> throws here.
        if (intent.getSerializableExtra("video_playlist") != null) {
            val playlist: HashMap<String, String> =
                intent.getSerializableExtra("video_playlist") as HashMap<String, String>
            if (playlist.isNotEmpty()) {
                val rand = Random()
                // One entry is picked uniformly at random: with 4 entries nextInt(4) returns 0 to
                // 3. Picking happens once per onCreate, so the same preroll is kept across
                // resumes.
                playlistEntry = playlist.entries.elementAt(rand.nextInt(playlist.size))
                AnalyticsManager.getInstance().logEvent("preroll", "play", playlistEntry!!.key)
            }
        }

    }

    /**
     * The loading overlay is shown as soon as a window exists, before the first buffering callback
     * arrives.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        showFloatingWindow()
    }

    public override fun onResume() {
        log("onResume is invoked")
        super.onResume()
        // A new player is built on every resume and released in onStop, so playback state lives in
        // playWhenReady, playbackWindow and playbackPosition between the two.
        initializePlayer()
        loadMedia()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        enterPictureInPicture()
    }

    /**
     * Where picture-in-picture is available, back shrinks the video instead of closing the
     * activity; elsewhere it finishes as usual.
     */
    override fun onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        ) {
            enterPictureInPicture()
        } else {
            super.onBackPressed()
        }
    }

    public override fun onPause() {
        log("onPause is invoked")
        super.onPause()
    }

    public override fun onStop() {
        log("onStop is invoked")
        super.onStop()
        releasePlayer()
    }

    public override fun onDestroy() {
        super.onDestroy()
        log("onDestroy is invoked")
    }

    /**
     * Only a full gain is handled; loss and ducking changes are ignored.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            player.L0(0.8f)
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration?
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // The on-screen controls are hidden in picture-in-picture and shown again when leaving it.
        findViewById<SimpleExoPlayerView>(R.id.playerView).useController = !isInPictureInPictureMode
    }


    private inner class ComponentListener : m0.a_2(), com.google.android.exoplayer2.video.u, l,
        com.google.android.exoplayer2.a1.c_2 {

        /**
         * This listener records the error to Crashlytics; the error1 to error4 strings are built
         * from the error's parts.
         */
        override fun z(error: ExoPlaybackException) {
            log("ComponentListener -> onPlayerError is invoked ")
            logThrowable(error)

            val error1 = "Cause: " + error.cause + " Message:" + error.message
            val error2 = "Cause: outOfMemoryError " + error.e().cause + " Message:" + error.e().message
            val error3 = "Cause: rendererException " + error.f().cause + " Message:" + error.f().message
            val error4 = "Cause: sourceException " + error.g().cause + " Message:" + error.g().message

            FirebaseCrashlytics.getInstance().recordException(error)
        }

        // The renderer callbacks below are intentionally left empty.
        override fun B(counters: d_2) {}

        override fun N(format: d0) {}

        override fun R(size: Int, sizeMs: Long, elapsedMs: Long) {}

        override fun T(counters: d_2) {}

        override fun U(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

        override fun W(count: Int, elapsedMs: Long) {}

        override fun a(audioSessionId: Int) {}

        override fun b(width: Int, height: Int, rotationDegrees: Int, pixelRatio: Float) {}

        override fun e(playWhenReady: Boolean, playbackState: Int) {}

        override fun i(counters: d_2) {}

        override fun k(counters: d_2) {}

        override fun q(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

        override fun x(format: d0) {}

    }

    /**
     * Each call builds its own bandwidth meter and data source factory, so the preroll and main
     * stream do not share them.
     */
    private fun buildMediaSource(uri: Uri): x {
        val bandwidthMeter = n.b_2(applicationContext).a()
        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory = p(this, f0.V(this, "yourApplicationName"), bandwidthMeter)
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun showErrorDialog() {
        log("displayErrorAlertDialog is invoked")
        // The dialog cannot be dismissed by tapping outside or back, so OK is the only way out.
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.g(getString(R.string.error_dialog_message))
        builder.i(resources.getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ ->
            onBackPressed()
        })
        builder.d(false)
        builder.m()
    }

    /**
     * Any failure building or showing the overlay is printed and ignored, so playback goes on
     * without it; floatingWindow may then hold a partly set-up window.
     */
    private fun showFloatingWindow() {
        try {
            floatingWindow = FloatingWindow(this)
            floatingWindow?.setWindowHeight(300)
            floatingWindow?.setWindowWidth(300)
            floatingWindow?.setBackgroundColor(Color.TRANSPARENT)
            floatingWindow?.setHideCloseIcon(true)
            floatingWindow?.setImageOnClickClose(false)
            floatingWindow?.setImage(ContextCompat.f(applicationContext, R.drawable.loading_video))
            floatingWindow?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initializePlayer() {

        val trackSelectionFactory = com.google.android.exoplayer2.e1.a_2.d_2()
        player = SimpleExoPlayer.Builder(applicationContext).build()
        player.w0(
            com.google.android.exoplayer2.util.k(
                com.google.android.exoplayer2.e1.c_2(
                    trackSelectionFactory
                )
            )
        )

        player.z(this)

        val playerView: PlayerView = findViewById<View>(R.id.playerView) as SimpleExoPlayerView
        playerView.player = player
        player.c(playWhenReady)
        // Resumes at the window and position saved by releasePlayer(); on the first start both are
        // 0.
        player.i(playbackWindow, playbackPosition)

        com.google.android.exoplayer2.util.n.h(true)

    }

    /**
     * Buffering shows the loading overlay again and every other state except ended dismisses it.
     */
    override fun e(playWhenReady: Boolean, playbackState: Int) {
        when (playbackState) {
            // Playback ended: switch to the queued live source, if any.
            4 -> {
                // liveSourcePending is only ever cleared here; when it is false nothing happens on
                // end of playback.
                if (liveSourcePending) {
                    player.C0(liveMediaSource, true, false)
                    liveSourcePending = false
                }
            }
            // Buffering.
            2 -> {
                showFloatingWindow()
            }
            else -> {
                floatingWindow?.dismiss()
            }
        }

    }

    override fun z(error: ExoPlaybackException) {
        log("onPlayerError is invoked")
        error.message?.let { message ->
            log("error.message != null")
            log(message)
        }
        log("error.type")
        log("error.type -> ${error.c}")

        error.e()?.let { e ->
            log("error.outOfMemoryError")
            log(e.toString())
        }
        error.cause?.let { c ->
            log("error.cause != null")
            logThrowable(c)
        }


        log("Firebase")
        // The same error is recorded three times, once as the original and twice wrapped with its
        // message and cause, so each form appears separately in Crashlytics.
        FirebaseCrashlytics.getInstance().recordException(Exception(error.message, error.cause))
        FirebaseCrashlytics.getInstance().recordException(error)
        FirebaseCrashlytics.getInstance().recordException(Throwable(error.message, error.cause))

        // Only these three causes lead to a reload of the same intent through loadMedia(); any
        // other playback error is logged and reported but leaves the player as it is.
        if (error.cause is BehindLiveWindowException || error.cause is HttpDataSource.HttpDataSourceException || error.cause is HlsPlaylistTracker.PlaylistStuckException) {
            log("Relaunch the media")
            loadMedia()
            // InvalidResponseCodeException is checked inside the outer test, so it must also match
            // the HttpDataSourceException branch to reach this point.
            if (error.cause is HttpDataSource.InvalidResponseCodeException) {
                log("onPlayerError attemptToRelaunchTheStream: $relaunchAttempts ")
                // Above three attempts only a toast is shown; at three or fewer the error dialog
                // is shown, and its OK button routes through onBackPressed().
                if (relaunchAttempts > 3) {
                    log("onPlayerError Toast ${getString(R.string.error_problem_playing_stream)}")

                    Toast.makeText(
                        applicationContext,
                        getString(R.string.error_problem_playing_stream),
                        Toast.LENGTH_LONG
                    ).show()

                } else {
                    log("attemptToRelaunchTheStream > 3")
                    showErrorDialog()
                    player.Z()
                }

            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.error_problem_playing_stream),
                    Toast.LENGTH_LONG
                ).show()
                // Only this branch writes relaunchAttempts, setting it back to zero.
                relaunchAttempts = 0
            }
        }

    }

    /**
     * Audio focus is requested on every call, with delayed gain accepted on API 26 and above.
     */
    override fun y0(isPlaying: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes).setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this).build()
            // audioManager is set in onCreate, before any player exists to call back here.
            audioManager!!.requestAudioFocus(focusRequest)
        } else {
            audioManager!!.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }


    private fun loadMedia() {
        log("loadMedia is invoked")

        val concatenatedSource = ConcatenatingMediaSource()
        // The preroll is queued only when onCreate picked a playlist entry and the intent action
        // is "playAds".
        playlistEntry?.let { playlistEntry ->
            if (intent.action == "playAds") {
                val keyEntry = "title ${playlistEntry.key}"
                concatenatedSource.F(
                    buildMediaSource(
                        Uri.parse("https://apps.vod-portal.example/index-vod-${playlistEntry.value}-0-0.m3u8")
                    )
                )
                // Clearing the action means the preroll is queued only on the first loadMedia()
                // call; later resumes or error reloads play just the main stream.
                intent.action = ""
            }
        }

        // The log event is chosen by whether the intent URI string contains the portal host; a
        // null data gives the text "null", which goes to the else branch.
        if (intent.data.toString().contains("apps.vod-portal.example")) {
            AnalyticsManager.getInstance().logLive("12", "Sample Channel")
            AnalyticsManager.getInstance().logLive("12", "Sample Channel")
        } else {
            AnalyticsManager.getInstance().logLive("not from vod portal", "Sample Channel")
        }

        // The main stream is added after any preroll, so it plays second. A null intent.data
        // throws here.
        concatenatedSource.F(
            buildMediaSource(
                intent.data!!
            )
        )

        // The player is handed a new concatenated source on each call, from onResume and from the
        // reload path in z().
        player.C0(concatenatedSource, true, false)

    }

    private fun releasePlayer() {
        player.Z()
        // Position, window and play flag are read after Z() and before D0(), so they are saved
        // while the player still exists.
        playbackPosition = player.U()
        playbackWindow = player.P()
        playWhenReady = player.l()
        player.N(componentListener)
        player.G0(componentListener)
        player.E0(componentListener)
        player.D0()

    }

    fun enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        ) {
            // Controls are hidden before entering picture-in-picture, since the small window has
            // no room for them.
            findViewById<SimpleExoPlayerView>(R.id.playerView).useController = false

            // API 26 and above takes a params object; API 24 and 25 use the call without
            // arguments.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } else {
                enterPictureInPictureMode()
            }
        }
    }
}
