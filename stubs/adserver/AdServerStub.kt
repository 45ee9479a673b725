// Stand-in for the audio-ad server the SDK talks to (session, ad requests, tracking events, error reports, creatives).
package adserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Answers each request from what it carries: the session configuration hands out URLs built from
 * the request's Host, so every later call comes back here. Every request is kept in [received].
 */
object AdServerStub {
    data class Received(val method: String, val path: String, val body: String)

    private val log = CopyOnWriteArrayList<Received>()
    val received: List<Received> get() = log.toList()

    private var server: HttpServer? = null
    private val gson = Gson()

    /** Length in seconds of `adserver/ad.mp3`, the creative every ad plays. */
    private const val AUDIO_SECONDS = 3f
    private const val MAX_ADS = 2
    private val ECPM_MICROS = mapOf("BACKGROUND" to 1_500_000, "SKIPPABLE" to 2_500_000, "REWARDED" to 4_000_000)
    private val AUDIO_EVENTS = listOf(
        "impression", "start", "first_quartile", "midpoint", "third_quartile",
        "complete", "pause", "resume", "cancel", "skip", "stop"
    )

    @Synchronized
    fun start(port: Int = 18089) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { exchange -> exchange.use { handle(it) } }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "adserver").apply { isDaemon = true } }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.let {
            it.stop(0)
            (it.executor as ExecutorService).shutdown()
        }
        server = null
    }

    fun clear() = log.clear()

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val path = exchange.requestURI.rawPath
        log.add(Received(exchange.requestMethod, exchange.requestURI.toString(), body))
        val base = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "localhost:${exchange.localAddress.port}")
        when {
            path == "/v1/session" -> sendJson(exchange, session(base, parse(body)))
            path.startsWith("/v1/ads/") -> ads(base, parse(body))?.let { sendJson(exchange, it) } ?: send(exchange, 204)
            path.startsWith("/v1/events/") || path == "/v1/errors" -> send(exchange, 204)
            path.startsWith("/media/") && path.endsWith(".mp3") -> send(exchange, 200, "audio/mpeg", resource("ad.mp3"))
            path.startsWith("/media/") && path.endsWith(".png") -> send(exchange, 200, "image/png", resource("banner.png"))
            else -> send(exchange, 404)
        }
    }

    /** Session response: a new id and a configuration pointing back at [base]. */
    private fun session(base: String, request: JsonObject): Map<String, Any> {
        val id = UUID.randomUUID().toString()
        val served = servedPlacements(request)
        val regs = request.obj("regs")
        val configuration = mapOf(
            "ad_request_urls" to mapOf(
                "tracking_enabled" to "$base/v1/ads/tracking",
                "tracking_disabled" to "$base/v1/ads/contextual"
            ),
            "error_url" to "$base/v1/errors",
            "ad_report_url" to "$base/v1/report?id={{AD_ID}}",
            "headers" to listOf(mapOf("key" to "X-Session-Id", "value" to id)),
            "request_timeout" to 5,
            "max_ads" to MAX_ADS,
            "frequency_cap" to mapOf("impressions" to 3, "duration" to 60),
            "volume_thresholds" to listOf("REWARDED" to 0.3, "SKIPPABLE" to 0.1, "BACKGROUND" to 0.0)
                .map { (placement, threshold) -> mapOf("placement" to placement, "threshold" to threshold) },
            "mime_types" to mapOf("audio" to listOf("audio/mpeg"), "companion_banner" to listOf("image/png")),
            "regs" to mapOf(
                "gdpr_applies" to (regs.str("gdpr_applies") == "true"),
                "coppa_applies" to (regs.str("coppa_applies") == "true")
            ),
            "country" to mapOf("code" to "US", "ads" to ECPM_MICROS.map { (placement, micros) ->
                mapOf(
                    "placement" to placement,
                    "available" to (placement in served),
                    "ecpm" to mapOf("value" to micros, "currency" to "USD")
                )
            }),
            "labels" to mapOf(
                "raise_volume_notice" to "Raise volume to earn your reward",
                "unmute_notice" to "Unmute phone to earn your reward",
                "raise_volume_button" to "Turn Up Volume",
                "close_ad_button" to "Stop Ad",
                "report_ad" to "Report Ad"
            ),
            "features" to emptyList<Any>(),
            "allow_markup" to false,
            "time_until_skip_button_appears" to 1,
            "min_ad_duration_for_skip_button_to_appear" to 2,
            "ad_cache" to mapOf(
                "retry_interval" to 30.0,
                "max_impressions" to 2,
                "max_retries" to 3,
                "units" to served.map { "${it.lowercase()}_300x250" }
            ),
            "om_impression_delay" to 400
        )
        return mapOf("session" to mapOf("id" to id, "configuration" to configuration))
    }

    /** Ads for the request's impression, or null (204) when it asks for none or an unserved placement. */
    private fun ads(base: String, request: JsonObject): Map<String, Any>? {
        val impression = request.obj("impression")
        val placement = impression.str("placement")?.uppercase() ?: return null
        val count = (impression.str("max_ads")?.toIntOrNull() ?: 0).coerceAtMost(MAX_ADS)
        if (count <= 0 || placement !in servedPlacements(request)) return null
        val test = impression.str("test") == "true"
        val size = impression.obj("creative").obj("companion_banner").obj("size")
        val width = size.str("width")?.toIntOrNull()?.takeIf { it > 0 } ?: 300
        val height = size.str("height")?.toIntOrNull()?.takeIf { it > 0 } ?: 250
        return mapOf("ads" to (1..count).map { n ->
            val id = "${placement.lowercase()}-$n-" + UUID.randomUUID().toString().take(8)
            val events = "$base/v1/events/$id"
            mapOf(
                "id" to id,
                // Test ads pay nothing.
                "cpm" to mapOf("value" to if (test) 0 else ECPM_MICROS.getValue(placement), "currency" to "USD"),
                "creative" to mapOf(
                    "url" to "$base/media/$id.mp3",
                    "mime_type" to "audio/mpeg",
                    "duration" to AUDIO_SECONDS,
                    "tracking_events" to AUDIO_EVENTS.associateWith { listOf("$events/$it") },
                    "companion_banner" to mapOf(
                        "url" to "$base/media/$id.png",
                        "clickthrough_url" to "$base/click/$id",
                        "mime_type" to "image/png",
                        "size" to mapOf("width" to width, "height" to height),
                        "tracking_events" to mapOf(
                            "impression" to listOf("$events/banner_impression"),
                            "click" to listOf("$events/click")
                        )
                    )
                ),
                "verification" to listOf(
                    mapOf("vendor" to "adserver-stub", "resource" to "$base/om/verification.js", "parameters" to "ad_id=$id")
                )
            )
        })
    }

    /** An app in background mode is served background ads only; one in the foreground, the banner placements. */
    private fun servedPlacements(request: JsonObject): List<String> =
        if (request.obj("sdk").obj("settings").str("background_mode") == "true") listOf("BACKGROUND")
        else listOf("SKIPPABLE", "REWARDED")

    private fun parse(body: String): JsonObject =
        runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: JsonObject()

    private fun JsonObject.obj(key: String): JsonObject =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun resource(name: String): ByteArray =
        AdServerStub::class.java.getResourceAsStream("/adserver/$name")!!.use { it.readBytes() }

    private fun sendJson(exchange: HttpExchange, value: Any) =
        send(exchange, 200, "application/json", gson.toJson(value).toByteArray())

    private fun send(exchange: HttpExchange, code: Int, type: String? = null, bytes: ByteArray = ByteArray(0)) {
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        // 204 must go without a body; -1 tells the JDK server so.
        exchange.sendResponseHeaders(code, if (code == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
