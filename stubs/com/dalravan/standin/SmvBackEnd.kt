// Stand-in for the Smv back end (not to be had here): one HTTP server on a free loopback port serving, under one
// base, api/ (device init, statistics, data counter, remote preferences), oauth/ (access tokens), apps/ (FCM
// registration, live playlists) and the app's own paths (ads menu, IP lookup, user and playout details). It issues
// keys and tokens, checks credentials and tokens, and keeps what it is sent (requests, statistics, counters).
package com.dalravan.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SmvBackEnd(dataFile: File = File("stubs/com/dalravan/standin/backend.json")) {
    class Request(val method: String, val path: String, val query: Map<String, String>,
                  val headers: Map<String, String>, val body: String) {
        val form: Map<String, String> get() = decode(body)
        override fun toString() = "$method $path $query"
    }

    class Identity(val key: String, val secret: String, val endpoint: String)

    private val data = JSONObject(dataFile.readText())
    private val appKey = data.getString("app_key")
    private val clientKey = data.getString("client_key")
    private val clientPassword = data.getString("client_password")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 16)
    val requests = CopyOnWriteArrayList<Request>()
    val identities = CopyOnWriteArrayList<Identity>()
    val tokens = CopyOnWriteArrayList<String>()
    val statistics = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    val consumptions = CopyOnWriteArrayList<Map<String, String>>()
    val counters = CopyOnWriteArrayList<JSONObject>()
    val registrations = CopyOnWriteArrayList<Map<String, String>>()

    /** The ads menu: title to vod id */
    lateinit var ads: Map<String, Int>
    /** The remote preferences' data by environment; an environment without any has no data */
    lateinit var preferences: JSONObject
    /** How many device inits to answer with an error and no identity, as a failing back end does */
    var failingInits = 0

    init {
        reset()
    }

    /** Forgets what was sent and answers from its data file again; the identities and tokens issued stay. */
    fun reset(): SmvBackEnd {
        listOf(requests, statistics, consumptions, counters, registrations).forEach { it.clear() }
        val menu = data.getJSONArray("ads")
        ads = (0 until menu.length()).map { menu.getJSONObject(it) }.associate { it.getString("title") to it.getInt("vod") }
        preferences = JSONObject(data.getJSONObject("preferences").toString())
        failingInits = 0
        return this
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): SmvBackEnd {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                reply(exchange, 500, "{\"code\":500}")
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    fun requests(pathPart: String) = requests.filter { it.path.contains(pathPart) }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val request = Request(exchange.requestMethod, uri.path, decode(uri.rawQuery ?: ""), headers,
            exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        requests.add(request)
        val path = uri.path
        val token = headers["smv-access-token"]
        val (status, body) = when {
            path == "/api/v2/client/device/init/$appKey" -> initDevice()
            path == "/oauth/token.php" -> accessToken(request)
            path == "/apps/" || path == "/apps" -> {
                registrations.add(request.query)
                200 to ""
            }
            path.startsWith("/api/v2/client/$appKey/statistic/") ->
                if (token in tokens) {
                    statistics.add(path.substringAfterLast('/') to request.form)
                    200 to "\"ok\""
                } else 401 to "\"unknown token\""
            path == "/api/v2/client/$appKey/consumption/post" ->
                if (token in tokens) {
                    consumptions.add(request.form)
                    200 to "{\"code\":200,\"status\":\"success\",\"message\":\"ok\"}"
                } else 401 to "{\"code\":401,\"status\":\"unknown token\",\"message\":\"\"}"
            path == "/api/v2/client/$appKey/data/post" -> {
                counters.add(JSONObject(request.body))
                200 to "{\"code\":200,\"status\":\"success\"}"
            }
            path == "/api/v2/client/$appKey/data/get" -> 200 to dataCount(request.query["identity_key"])
            path.matches(Regex("(/api)?/v2/client/preferences/[^/]+")) ->
                if (token in tokens) 200 to JSONObject().put("code", 200)
                    .put("data", preferences.opt(path.substringAfterLast('/')) ?: JSONObject.NULL).toString()
                else 401 to "{\"code\":401}"
            path.endsWith("/menu/menu-padre-pio-ads") -> 200 to adsMenu()
            path == "/" && request.query["format"] == "json" -> 200 to "{\"ip\":\"127.0.0.1\"}"
            path == "/v2/custom/padrepio/update" || path == "/xuniplay-playerweb/playout" -> 200 to "\"ok\""
            path.matches(Regex("/apps/index-live-\\d+-0-.+\\.m3u8")) ->
                if (path.substringAfterLast("-0-").removeSuffix(".m3u8") in tokens) 200 to livePlaylist(path)
                else 403 to ""
            else -> 404 to "{\"code\":404}"
        }
        reply(exchange, status, body)
    }

    private fun initDevice(): Pair<Int, String> {
        if (failingInits > 0) {
            failingInits--
            return 200 to "{\"code\":500,\"status\":\"error\"}"
        }
        val identity = Identity("idk-" + UUID.randomUUID(), "secret-" + UUID.randomUUID(), "ep-" + UUID.randomUUID())
        identities.add(identity)
        return 200 to JSONObject().put("code", 200).put("status", "success").put("data", JSONObject()
            .put("identity_key", identity.key).put("identity_secret", identity.secret)
            .put("endpoint_key", identity.endpoint)).toString()
    }

    private fun accessToken(request: Request): Pair<Int, String> {
        val credentials = request.headers["authorization"]?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)) }
        val form = request.form
        val known = identities.any { it.key == form["identity_key"] && it.secret == form["secret"] }
        if (credentials != "$clientKey:$clientPassword" || form["grant_type"] != "endpoint_credentials" || !known) {
            return 401 to "{\"code\":401,\"status\":\"invalid_client\"}"
        }
        val token = "tok" + UUID.randomUUID().toString().replace("-", "")
        tokens.add(token)
        return 200 to JSONObject().put("code", 200).put("status", "success")
            .put("data", JSONObject().put("access_token", token).put("expires_in", "3600")).toString()
    }

    /** The identity's total as its last upload gave it, and the data limit */
    private fun dataCount(identity: String?): String {
        val total = counters.lastOrNull { it.optString("identity_key") == identity }?.optLong("total_data") ?: 0L
        return JSONObject().put("code", 200).put("data", JSONObject().put("total_data", total.toString())
            .put("limit_data", data.getLong("limit_data").toString())).toString()
    }

    private fun adsMenu(): String {
        val elements = JSONArray()
        ads.forEach { (title, id) ->
            elements.put(JSONObject().put("type", "vod").put("cell", JSONObject().put("title", title))
                .put("vod", JSONObject().put("id", id)))
        }
        return JSONObject().put("code", 200).put("data", JSONObject().put("elements", elements)).toString()
    }

    private fun livePlaylist(path: String): String {
        val live = path.substringAfter("index-live-").substringBefore("-")
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n" +
            (1..3).joinToString("") { "#EXTINF:6.0,\nlive-$live-$it.ts\n" }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body.startsWith("#EXTM3U")) "application/vnd.apple.mpegurl" else "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        fun decode(text: String): Map<String, String> = text.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }
}
