/*
 * Plays an HLS stream taken from the intent's data URI in landscape, optionally preceded by a
 * preroll chosen at random from a "video_playlist" extra. onCreate picks the preroll entry, each
 * onStart builds a fresh SimpleExoPlayer and loadMedia prepares a concatenated source on it, and
 * onStop saves position, window and play flag before releasing the player, so those three fields
 * carry state across a stop and start. Player callbacks show a loading overlay while buffering,
 * request audio focus when playback starts, and reload the stream on network, playlist or
 * live-window errors, with a retry count that ends in a blocking error dialog. Back and home
 * presses enter picture-in-picture where the device supports it.
 */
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
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistTracker
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.midedex.analytics.AnalyticsManager

import java.util.Random

/**
 * Activity that plays the HLS stream passed in the intent.
 */
class ExoPlayerActivity : AppCompatActivity(), AnalyticsListener, Player.EventListener,
    AudioManager.OnAudioFocusChangeListener {

    /**
     * The logging helpers prefix each message with the class's simple name, so this activity's
     * entries can be told apart in the debug log.
     */
    companion object {
        private fun log(message: String) {
            logDebug("[${ExoPlayerActivity::class.java.simpleName}] $message")
        }

        private fun logThrowable(e: Throwable) {
            logDebug(e)
        }
    }

    private val TAG = ExoPlayerActivity::class.simpleName

    /**
     * Assigned in initializePlayer on every onStart; a callback that reads it before the first
     * start throws UninitializedPropertyAccessException.
     */
    private lateinit var player: SimpleExoPlayer
    private var audioManager: AudioManager? = null
    private lateinit var componentListener: ComponentListener
    private var floatingWindow: FloatingWindow? = null

    private lateinit var liveMediaSource: MediaSource
    private var liveSourcePending: Boolean = false
    /**
     * Counts InvalidResponseCodeException reloads in onPlayerError; any other reloadable error
     * sets it back to zero.
     */
    private var relaunchAttempts: Int = 0
    /**
     * The preroll picked in onCreate: the key goes to analytics and the value is placed into the
     * preroll URL in loadMedia. It stays null when the playlist extra is missing or empty.
     */
    private var playlistEntry: Map.Entry<String, String>? = null

    /**
     * These defaults describe a first start that plays from window 0 at 0 ms; releasePlayer
     * overwrites them on every stop.
     */
    private var playWhenReady = true
    private var playbackPosition: Long = 0
    private var playbackWindow: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate is invoked")
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        // A value of 0 clears every system UI visibility flag, so the status and navigation bars
        // are not hidden.
        window.decorView.systemUiVisibility = 0

        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.navigationBarColor = Color.BLACK
        }


        setContentView(R.layout.activity_exo_player)

        // Sensor landscape lets the screen turn between the two landscape orientations but never
        // into portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        componentListener = ComponentListener()

        // Sets the controller layout up for on-demand playback: the live duration view is hidden,
        // and the regular duration and the previous/next buttons are shown.
        findViewById<TextView>(R.id.exo_duration_live).visibility = View.GONE
        findViewById<TextView>(R.id.exo_duration).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.exo_prev).visibility = View.VISIBLE
        findViewById<ImageButton>(R.id.exo_next).visibility = View.VISIBLE

        // The flag is set once and never cleared, so the screen stays on for the activity's whole
        // life and not only while video plays.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (intent.getSerializableExtra("video_playlist") != null) {
            val playlist: HashMap<String, String> =
                intent.getSerializableExtra("video_playlist") as HashMap<String, String>
            if (playlist.isNotEmpty()) {
                val rand = Random()
                // nextInt(size) returns a value from 0 to size-1, so each entry is equally likely.
                // With three entries, a draw of 2 takes the third entry in the entry set's
                // iteration order.
                playlistEntry = playlist.entries.elementAt(rand.nextInt(playlist.size))
                AnalyticsManager.getInstance().logEvent("preroll", "play", playlistEntry!!.key)
            }
        }

    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Shows the loading overlay as soon as the window exists, before the player reports any
        // buffering.
        showFloatingWindow()
    }

    public override fun onStart() {
        super.onStart()
        // A new player is built on every start and released in onStop, so playback state lives in
        // playWhenReady, playbackWindow and playbackPosition between the two. A pause and resume
        // without a stop (picture-in-picture, a covering dialog) keeps the player that plays.
        initializePlayer()
        loadMedia()
    }

    public override fun onResume() {
        log("onResume is invoked")
        super.onResume()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Runs when the user leaves with the home button, so leaving turns the video into a
        // picture-in-picture window; enterPictureInPicture does its own API and feature check.
        enterPictureInPicture()
    }

    override fun onBackPressed() {
        // When picture-in-picture is available, back keeps playback in a small window instead of
        // finishing. Without it, the default handling closes the activity.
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
        // The player is released on every stop, and onStart rebuilds both the player and its
        // source, so nothing plays while the activity is stopped.
        releasePlayer()
        audioManager?.abandonAudioFocus(this)
    }

    public override fun onDestroy() {
        super.onDestroy()
        log("onDestroy is invoked")
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // Only a gain is handled, by setting the volume to 0.8. A loss or a duck request leaves
        // the player untouched, so playback continues at its current volume.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            player.volume = 0.8f
        }
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean, newConfig: Configuration?
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Hides the playback controls inside the small window and brings them back on return to
        // full screen.
        findViewById<PlayerView>(R.id.playerView).useController = !isInPictureInPictureMode
    }


    /**
     * Implements the player, renderer and analytics listener interfaces, but only onPlayerError
     * does any work. releasePlayer removes it from the player both as a listener and as an
     * analytics listener.
     */
    private inner class ComponentListener : Player.EventListener, VideoRendererEventListener,
        AudioRendererEventListener, AnalyticsListener {

        /**
         * This listener records the error to Crashlytics.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            log("ComponentListener -> onPlayerError is invoked ")
            logThrowable(error)

            FirebaseCrashlytics.getInstance().recordException(error)
        }

        // The renderer callbacks below are intentionally left empty.
        override fun onVideoEnabled(counters: DecoderCounters) {}

        override fun onVideoInputFormatChanged(format: Format) {}

        override fun onAudioUnderrun(size: Int, sizeMs: Long, elapsedMs: Long) {}

        override fun onVideoDisabled(counters: DecoderCounters) {}

        override fun onAudioDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

        override fun onDroppedFrames(count: Int, elapsedMs: Long) {}

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

        override fun onAudioEnabled(counters: DecoderCounters) {}

        override fun onAudioDisabled(counters: DecoderCounters) {}

        override fun onVideoDecoderInitialized(decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long) {}

        override fun onAudioInputFormatChanged(format: Format) {}

    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // The bandwidth meter is passed to the data source factory as its transfer listener, so it
        // measures every load made through those data sources.
        val bandwidthMeter = DefaultBandwidthMeter.Builder(applicationContext).build()
        // Produces DataSource instances through which media data is loaded.
        val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, "yourApplicationName"), bandwidthMeter)
        // Every URI is built as HLS, both the preroll playlist and the stream from the intent.
        return HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun showErrorDialog() {
        log("displayErrorAlertDialog is invoked")
        // The dialog cannot be dismissed by tapping outside or back, so OK is the only way out: it
        // closes the activity, whose player is stopped.
        val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
        builder.setMessage(getString(R.string.error_dialog_message))
        builder.setPositiveButton(resources.getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ ->
            finish()
        })
        builder.setCancelable(false)
        builder.show()
    }

    private fun showFloatingWindow() {
        try {
            // Dismissing the previous window first keeps at most one overlay on screen, because
            // this runs again on every buffering state.
            floatingWindow?.dismiss()
            floatingWindow = FloatingWindow(this)
            // The overlay is configured as 300 by 300 with a transparent background, its close
            // icon hidden, and the loading_video drawable as its image.
            floatingWindow?.setWindowHeight(300)
            floatingWindow?.setWindowWidth(300)
            floatingWindow?.setBackgroundColor(Color.TRANSPARENT)
            floatingWindow?.setHideCloseIcon(true)
            floatingWindow?.setImageOnClickClose(false)
            floatingWindow?.setImage(ContextCompat.getDrawable(applicationContext, R.drawable.loading_video))
            floatingWindow?.show()
        } catch (e: Exception) {
            // Any failure to build or show the overlay is only printed, so playback setup goes on
            // without it.
            e.printStackTrace()
        }

    }

    private fun initializePlayer() {

        val trackSelectionFactory = AdaptiveTrackSelection.Factory()
        // The player is built with default settings. The listener added below is this activity, so
        // its onPlayerStateChanged, onPlayerError and onIsPlayingChanged receive the player's
        // events.
        player = SimpleExoPlayer.Builder(applicationContext).build()
        player.addAnalyticsListener(
            EventLogger(
                DefaultTrackSelector(
                    trackSelectionFactory
                )
            )
        )

        player.addListener(this)

        val playerView = findViewById<PlayerView>(R.id.playerView)
        playerView.player = player
        player.playWhenReady = playWhenReady
        player.seekTo(playbackWindow, playbackPosition)

        // Makes ExoPlayer's own log print full stack traces for the throwables it logs.
        com.google.android.exoplayer2.util.Log.setLogStackTraces(true)

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Buffering shows the overlay. Every other state (idle, ready or ended) dismisses it.
        when (playbackState) {
            // Playback ended: switch to the queued live source, if any.
            Player.STATE_ENDED -> {
                if (liveSourcePending) {
                    player.prepare(liveMediaSource, true, false)
                    liveSourcePending = false
                }
            }
            Player.STATE_BUFFERING -> {
                showFloatingWindow()
            }
            else -> {
                floatingWindow?.dismiss()
            }
        }

    }

    /**
     * Logs the message, type and cause, then reports the same error to Crashlytics in three
     * wrappings. Only some causes lead to a reload.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        log("onPlayerError is invoked")
        error.message?.let { message ->
            log("error.message != null")
            log(message)
        }
        log("error.type")
        log("error.type -> ${error.type}")

        (error.cause as? OutOfMemoryError)?.let { e ->
            log("error.outOfMemoryError")
            log(e.toString())
        }
        error.cause?.let { c ->
            log("error.cause != null")
            logThrowable(c)
        }


        log("Firebase")
        FirebaseCrashlytics.getInstance().recordException(Exception(error.message, error.cause))
        FirebaseCrashlytics.getInstance().recordException(error)
        FirebaseCrashlytics.getInstance().recordException(Throwable(error.message, error.cause))

        // A reload happens on falling behind the live window, on HTTP failures and on a playlist
        // that stops updating. Any other cause is only logged and reported.
        if (error.cause is BehindLiveWindowException || error.cause is HttpDataSource.HttpDataSourceException || error.cause is HlsPlaylistTracker.PlaylistStuckException) {
            log("Relaunch the media")
            // loadMedia prepares a new source before the retry count is checked, so even the
            // fourth attempt starts a reload just before player.stop().
            loadMedia()
            // InvalidResponseCodeException is a subclass of HttpDataSourceException, so this
            // separates HTTP status failures from the other reload causes. Example: four
            // response-code errors in a row give counts 1, 2 and 3 with toasts, then 4 with the
            // dialog. A BehindLiveWindowException between them resets the count to 0.
            if (error.cause is HttpDataSource.InvalidResponseCodeException) {
                relaunchAttempts++
                log("onPlayerError attemptToRelaunchTheStream: $relaunchAttempts ")
                // Attempts one to three reload with a toast; past three the error dialog is shown,
                // the player stops, and the dialog's OK button closes the activity.
                if (relaunchAttempts <= 3) {
                    log("onPlayerError Toast ${getString(R.string.error_problem_playing_stream)}")

                    Toast.makeText(
                        applicationContext,
                        getString(R.string.error_problem_playing_stream),
                        Toast.LENGTH_LONG
                    ).show()

                } else {
                    log("attemptToRelaunchTheStream > 3")
                    showErrorDialog()
                    player.stop()
                }

            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.error_problem_playing_stream),
                    Toast.LENGTH_LONG
                ).show()
                // This branch sets relaunchAttempts back to zero.
                relaunchAttempts = 0
            }
        }

    }

    /**
     * Audio focus is requested when playback starts, with delayed gain accepted on API 26 and
     * above; onStop abandons it.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // A pause does nothing here; focus is given up only in onStop.
        if (!isPlaying) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes).setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(this).build()
            // Focus is requested again each time playback starts, with this activity as the
            // focus-change listener.
            audioManager!!.requestAudioFocus(focusRequest)
        } else {
            audioManager!!.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN
            )
        }
    }


    /**
     * Builds the source queue, with the optional preroll first and the intent's stream after it,
     * then prepares the current player with that queue.
     */
    private fun loadMedia() {
        log("loadMedia is invoked")

        val concatenatedSource = ConcatenatingMediaSource()
        playlistEntry?.let { playlistEntry ->
            if (intent.action == "playAds") {
                concatenatedSource.addMediaSource(
                    buildMediaSource(
                        Uri.parse("https://apps.vod-portal.example/index-vod-${playlistEntry.value}-0-0.m3u8")
                    )
                )
                intent.action = ""
            }
        }

        // Analytics labels the live view differently depending on whether the data URI's text
        // contains this host.
        if (intent.data.toString().contains("apps.vod-portal.example")) {
            AnalyticsManager.getInstance().logLive("12", "Sample Channel")
        } else {
            AnalyticsManager.getInstance().logLive("not from vod portal", "Sample Channel")
        }

        concatenatedSource.addMediaSource(
            buildMediaSource(
                intent.data!!
            )
        )

        // The player is handed a new concatenated source on each call, from onStart and from the
        // reload path in onPlayerError().
        player.prepare(concatenatedSource, true, false)

    }

    private fun releasePlayer() {
        // Stopping first halts loading and playback. The listeners are removed before release()
        // frees the player's resources.
        player.stop()
        // Position, window and play flag are read after stop() and before release(), so they are saved
        // while the player still exists.
        playbackPosition = player.currentPosition
        playbackWindow = player.currentWindowIndex
        playWhenReady = player.playWhenReady
        player.removeListener(componentListener)
        player.removeAnalyticsListener(componentListener)
        player.release()

    }

    /**
     * Hides the controller before entering, so the small window shows only the video;
     * onPictureInPictureModeChanged restores it on exit. API 26 and above use the params form with
     * default params, while API 24 and 25 use the older call with no arguments.
     */
    fun enterPictureInPicture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && packageManager.hasSystemFeature(
                PackageManager.FEATURE_PICTURE_IN_PICTURE
            )
        ) {
            findViewById<PlayerView>(R.id.playerView).useController = false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            } else {
                enterPictureInPictureMode()
            }
        }
    }
}
