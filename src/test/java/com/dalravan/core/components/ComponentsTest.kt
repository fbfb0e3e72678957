/*
 * Exercises the shell's components under Robolectric: the SQLite database, DownloadAsync,
 * MediaPlayerAsync, SmvSlideShow, the surface view and DeviceDetail. Each test launches
 * MainActivity against a test back end and replaces the router with one that only records "pack
 * name {sorted params}". Background jobs therefore show up as callback events and never reach the
 * panel. waitFor runs the main looper until the expected event appears, which lets the tests
 * follow work done on other threads.
 */
package com.dalravan.core.components

import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import com.dalravan.core.SmvApplication
import com.dalravan.core.activities.MainActivity
import com.dalravan.core.bridge.Router
import com.dalravan.core.utils.DeviceDetail
import com.dalravan.padrepio.tv.TestHost
import com.dalravan.standin.SmvBackEnd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private lateinit var backEnd: SmvBackEnd
    private lateinit var activity: MainActivity
    private lateinit var app: SmvApplication
    /**
     * Copy-on-write because background jobs record events from their own threads while the test
     * reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun launch() {
        backEnd = TestHost.backEnd()
        TestHost.prepare(backEnd)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app = activity.application as SmvApplication
        // This router only records and never forwards, so the panel receives nothing.
        app.router = object : Router(app, app.webView) {
            override fun route(event: Event) {
                events.add("${event.pack} ${event.name} ${event.params.toSortedMap()}")
            }
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Returns the first recorded event starting with the prefix, idling the main looper until
     * there is one.
     */
    private fun waitFor(event: String) = TestHost.idleUntil { events.firstOrNull { it.startsWith(event) } }

    @Test
    fun databaseCreatesItsTableQueriesAndExecutes() {
        val database = app.database
        // querySync returns rows as JSON with string values, so SELECT 1 AS one gives
        // {"data":[{"one":"1"}]}.
        assertEquals("{\"data\":[{\"one\":\"1\"}]}", database.querySync("SELECT 1 AS one").toString())
        // execute runs in the background and reports through events named after its second
        // argument: each row as a data event, then end.
        database.execute("INSERT INTO [binary] ([key], [mimetype], [data]) VALUES ('page', 'text/html', '<p>Hi</p>')", "insert")
        waitFor("callback:insert end")
        database.execute("SELECT [key], [data] FROM [binary]", "select")
        waitFor("callback:select end")
        // The launch created the table, hence view-database create comes first.
        assertEquals(listOf("view-database create {}", "callback:insert end {}", "callback:select data {data=<p>Hi</p>, key=page}",
            "callback:select end {}"), events)
        // querySyncFirstToHttp turns the first row into an HTTP-like object: the Body column
        // becomes content and the other columns become headers.
        val page = database.querySyncFirstToHttp("SELECT [mimetype] AS [Content-Type], [data] AS Body FROM [binary]")
        assertEquals("<p>Hi</p>", page.getString("content"))
        assertEquals("text/html", page.getJSONObject("headers").getString("Content-Type"))
        // Opening the same database at version 7 triggers an upgrade reported as old_version 6,
        // new_version 7.
        DatabaseSQLite(app, app.packageName, 7, app).writableDatabase
        idle()
        assertEquals("view-database upgrade {new_version=7, old_version=6}", events.last())
    }

    @Test
    fun databaseRunsItsJobsInTheBackgroundRefusesWhatIsNotASelectAndReportsErrors() {
        val database = app.database
        // The test thread holds the database's monitor, which its own querySync can reenter, while
        // the job's thread must wait for it. The table is therefore still empty here.
        synchronized(database) {
            database.execute("INSERT INTO [binary] ([key], [data]) VALUES ('raw', 'x')", "raw")
            // the job waits for the database on its own thread
            assertEquals("{\"data\":[]}", database.querySync("SELECT [key] FROM [binary]").toString())
        }
        waitFor("callback:raw end")
        // A NULL column value is reported as the string null.
        database.execute("SELECT [key], [mimetype] FROM [binary]", "null")
        assertEquals("callback:null data {key=raw, mimetype=null}", waitFor("callback:null data"))
        database.execute("SELECT [nothing] FROM [none]", "bad")
        assertTrue(waitFor("callback:bad").startsWith("callback:bad error {errstr="))
        // querySync refuses anything but SELECT, returning an error field instead of running the
        // statement.
        assertEquals("Bad request, only SELECT allowed", database.querySync("DELETE FROM [binary]").getString("error"))
        // Unlike the other jobs, the error for a null query uses the bare callback name as pack,
        // without the callback: prefix.
        database.execute(null, "missing")
        assertEquals("missing error {errstr=query_is_null}", waitFor("missing error"))
        // sqlEscapeString doubles single quotes and wraps the text in quotes.
        assertEquals("'it''s'", DatabaseSQLite.sqlEscapeString("it's"))
    }

    @Test
    fun downloadGetsWithItsQueryAndPostsItsBodyAndHeaders() {
        // A GET sends the data option as its query. Each data event carries the body, the content
        // length, the bytes downloaded and a part number.
        DownloadAsync(app, hashMapOf("data" to "{\"format\":\"json\"}"), "get").execute(backEnd.baseUrl)
        assertEquals("callback:get data {contentDownloaded=18, contentLength=18, data={\"ip\":\"127.0.0.1\"}, number=0}",
            waitFor("callback:get data"))
        assertTrue(waitFor("callback:get header").contains("Code=200"))
        waitFor("callback:get end")
        // A POST sends data as the body and the headers option, a JSON object, as request headers;
        // the back end's records are looked up by lowercase header names.
        DownloadAsync(app, hashMapOf("type" to "POST", "data" to "first_name=Pio", "headers" to "{\"X-Client\":\"tv\"}"), "post")
            .execute(backEnd.baseUrl + "v2/custom/padrepio/update")
        waitFor("callback:post end")
        val posted = backEnd.requests("/v2/custom/padrepio/update").single()
        assertEquals("first_name=Pio", posted.body)
        assertEquals("tv", posted.headers["x-client"])
        assertTrue(posted.headers["user-agent"]!!.contains("DALRAVAN HybridApp/Host"))
    }

    @Test
    fun downloadHandsANonAsciiBodyBackAsItsText() {
        // A body with non-ASCII text must come back as exactly the text read directly from the
        // same URL.
        backEnd.ads = mapOf("Preghiera è già" to 101)
        val url = backEnd.baseUrl + "menu/menu-padre-pio-ads"
        DownloadAsync(app, hashMapOf(), "menu").execute(url)
        val body = URL(url).readText()
        assertTrue(waitFor("callback:menu data").contains("data=$body, number=0}"))
    }

    @Test
    fun downloadReportsFailingStatusesAndUnknownMethodsAndSendsWhatDoesNotDecode() {
        // A 404 still produces a header event with the code, then an error event with the status
        // code and reason phrase.
        DownloadAsync(app, hashMapOf(), "missing").execute(backEnd.baseUrl + "nothing/here")
        assertTrue(waitFor("callback:missing header").contains("Code=404"))
        assertEquals("callback:missing error {message=status code: 404, reason phrase: Not Found}", waitFor("callback:missing error"))
        // Headers that are not JSON only cause a warning and the request goes on. The data
        // flag&format=json becomes the query, with the bare key given an empty value.
        DownloadAsync(app, hashMapOf("data" to "flag&format=json", "headers" to "not json"), "plain").execute(backEnd.baseUrl)
        assertEquals("callback:plain warning {message=Unable to decode request headers.}", waitFor("callback:plain warning"))
        waitFor("callback:plain end")
        val sent = backEnd.requests("/").last { it.headers["user-agent"]!!.contains("DALRAVAN HybridApp/Host") }
        assertEquals(mapOf("flag" to "", "format" to "json"), sent.query)
        assertTrue(sent.headers["user-agent"]!!.contains("DALRAVAN HybridApp/Host"))
        // Methods other than GET and POST end in a Method not implemented error.
        DownloadAsync(app, hashMapOf("type" to "DELETE"), "delete").execute(backEnd.baseUrl)
        assertEquals("callback:delete error {message=Method not implemented}", waitFor("callback:delete"))
    }

    /** A player on its own thread for a media of 10 minutes that Robolectric's MediaPlayer knows */
    private fun startPlayer(path: String, callback: String, video: Boolean): MediaPlayerAsync {
        val uri = Uri.parse(backEnd.baseUrl + path)
        // Registers a duration of 600000 ms and a preparation delay of 0 for this data source, so
        // the shadow player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri, null), ShadowMediaPlayer.MediaInfo(600000, 0))
        return MediaPlayerAsync(app, uri, null, callback).apply {
            // false plays at once; true waits for the surface, as
            // mediaPlayerWaitsForTheSurfaceBeforePreparingAVideo shows.
            force_video(video)
            start()
        }
    }

    @Test
    fun mediaPlayerPlaysAudioAtOnceAndAnswersItsControls() {
        val player = startPlayer("radio/live.mp3", "radio", video = false)
        waitFor("callback:radio player-start")
        assertTrue(events.contains("view-player start {}"))
        waitFor("callback:player time")
        player.player_pause()
        player.player_play()
        player.player_seekTo(5000)
        player.player_next()
        player.player_reset(null)
        // player_reset restarts playback, so the test waits for a second player-start before
        // stopping.
        TestHost.idleUntil { events.count { it.startsWith("callback:radio player-start") }.takeIf { it == 2 } }
        player.player_stop()
        idle()
        // The second word of each radio event is its name. player-start can repeat, so it is
        // filtered out before the order check.
        val names = events.filter { it.startsWith("callback:radio") }.map { it.split(" ")[1] }
        assertEquals("player-start", names.first())
        assertEquals(listOf("player-pause", "player-play", "player-seek", "player-next", "player-reset", "player-stop", "end"),
            names.filter { it != "player-start" })
        // Stopping leaves a position in the activity's options and clears app.playing.
        assertTrue(activity.options.containsKey("position"))
        assertFalse(app.playing)
    }

    @Test
    fun mediaPlayerErrorsAreWarningsAndAnIoErrorIsDenied() {
        // The listener collects each MediaPlayer the shadow creates, so the test can fire its
        // error listener. created is declared below.
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ ->
            created.add(mediaPlayer)
        }
        val player = startPlayer("radio/live.mp3", "radio", video = false)
        waitFor("callback:radio player-start")
        // MEDIA_ERROR_UNKNOWN (1) with the extra MEDIA_ERROR_IO (-1004) yields a warning event and
        // a denied event.
        shadowOf(created.single()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        idle()
        assertTrue(events.contains("callback:radio player-warning {errno=1, extra=-1004}"))
        assertTrue(events.contains("callback:radio player-denied {errno=1, extra=-1004}"))
        player.player_stop()
    }

    private val created = CopyOnWriteArrayList<MediaPlayer>()

    @Test
    fun mediaPlayerOfAVodAttachesItsControllerReloadsAtAPositionAndStopsWhenPaused() {
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> created.add(mediaPlayer) }
        val player = startPlayer("vod/film.mp3", "film", video = false)
        // This vod path is expected to attach a controller, which the radio path above does not
        // report.
        waitFor("callback:film player-control-attach")
        // player_reload(5000) reopens the media at 5000 ms. The sleep gives the player thread time
        // before the position is read.
        player.player_reload(5000)
        Thread.sleep(300)
        assertTrue("${created.single().currentPosition}", created.single().currentPosition >= 5000)
        player.player_pause()
        // Stopping after a pause still reports player-stop and then end.
        player.player_stop()
        assertEquals("callback:film end {}", waitFor("callback:film end"))
        assertTrue(events.contains("callback:film player-stop {}"))
    }

    @Test
    fun mediaPlayerWaitsForTheSurfaceBeforePreparingAVideo() {
        val player = startPlayer("films/advent.mp4", "film", video = true)
        // The test waits until the player thread has its handler, then gives it time to show that
        // nothing starts yet.
        TestHost.idleUntil { player.handler }
        Thread.sleep(200)
        idle()
        assertTrue(events.none { it.startsWith("callback:film") })
        // A "ready" message on the player's handler lets the video preparation go on, after which
        // playback starts.
        player.handler.sendMessage(android.os.Message.obtain().apply { obj = "ready" })
        waitFor("callback:film player-start")
        player.player_stop()
    }

    @Test
    fun slideShowQueuesCallsUntilThePageLoadsAndReportsClicks() {
        val show = SmvSlideShow(activity, 0)
        show.add("https://apps.streaming.example/a.png", "vod-101")
        var clicked: String? = null
        val webView = show.commit { clicked = it }
        val shadow = shadowOf(webView)
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("var SmvSlideShow"))
        assertEquals(null, shadow.lastLoadedUrl)
        // Calls made before the page finishes are queued: the first onPageFinished sends
        // start(1500) as a javascript: URL.
        shadow.webViewClient.onPageFinished(webView, "http://localhost/")
        assertEquals("javascript:SmvSlideShow.start(1500);void(0);", shadow.lastLoadedUrl)
        shadow.webViewClient.onPageFinished(webView, "http://localhost/")
        // Once loaded, add goes out at once as a javascript: URL with the item as JSON; a null id
        // is left out of the object.
        show.add("https://apps.streaming.example/b.png", null)
        assertEquals("javascript:SmvSlideShow.add(({\"url\":\"https:\\/\\/apps.streaming.example\\/b.png\"}).url);void(0);",
            shadow.lastLoadedUrl)
        // onclick: links hand the id to the callback given to commit.
        shadow.webViewClient.shouldOverrideUrlLoading(webView, "onclick:vod-101")
        assertEquals("vod-101", clicked)
    }

    @Test
    fun surfaceViewReportsItsStateAndFitsTheSourceToTheScreen() {
        val surface = app.surfaceView
        surface.surfaceCreated(surface.holder)
        idle()
        assertTrue(surface.isReady)
        // Creating the surface sets isReady and routes app-surface ready; destroying it clears
        // isReady.
        assertEquals("app-surface ready {}", events.last())
        surface.surfaceDestroyed(surface.holder)
        assertFalse(surface.isReady)
        app.parameters.put("device_screen_width", 1920).put("device_screen_height", 1080)
        // Keeps the 4:3 source ratio within 1920x1080: height 1080 gives width 1080 * 4 / 3 =
        // 1440.
        surface.fitToScreen(4f, 3f)
        assertEquals(1440, surface.width)
        assertEquals(1080, surface.height)
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    fun deviceDetailsDescribeTheDevice() {
        val details = DeviceDetail(app, activity).details
        assertEquals("B5.2.7", details.getString("app_version"))
        assertEquals("Android", details.getString("os_name"))
        assertEquals(2, details.getInt("store_id"))
        assertTrue(details.getInt("device_screen_width") > details.getInt("device_screen_height"))
        assertTrue(details.getBoolean("device_is_tablet"))
        assertEquals("0", details.getString("operator_mcc"))
    }
}
