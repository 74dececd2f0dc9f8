/*
 * Stands in for the program's own server: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that hands each request to the area routes in Routes.kt, which compute
 * their answers from the seed data in stubs/seed. It adds an ETag to every 200 GET and answers 304
 * to a matching If-None-Match. Start: TALSATIX_STUB_PORT (default 8787), TALSATIX_STUB_SEED
 * (default stubs/seed).
 */
package com.talsatix.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One request as the routes see it: [query] holds the first value of each parameter (decoded),
 * [headers] the request headers with lower-case names, [account] the account whose bearer token
 * came with the request (null when none or unknown).
 */
class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val account: String?,
) {
    /** The body as UTF-8 text. */
    val text: String get() = String(body, Charsets.UTF_8)
}

/** A route's answer; [headers] are sent as they are (an ETag here replaces the computed one). */
class StubAnswer(
    val status: Int,
    val body: ByteArray,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        /** A JSON answer. */
        fun json(element: JsonElement, status: Int = 200): StubAnswer =
            StubAnswer(status, element.toString().toByteArray(Charsets.UTF_8))

        /** An answer with only a status and no body. */
        fun status(status: Int): StubAnswer = StubAnswer(status, ByteArray(0))
    }
}

/** One area's answers: returns null for a request that is not the area's. */
fun interface StubRoutes {
    fun answer(req: StubRequest, seed: Seed): StubAnswer?
}

/**
 * The seed data in [dir] (`<name>.json`, read once) and the server's in-memory state: what writes
 * change lives in [state] until the server stops; [tokens] maps bearer tokens to accounts.
 */
class Seed(val dir: File) {
    private val files = ConcurrentHashMap<String, JsonElement>()

    /** Writes kept in memory, by a key each area chooses. */
    val state = ConcurrentHashMap<String, Any>()

    /** Bearer token -> account id, filled by the sign-in stand-in. */
    val tokens = ConcurrentHashMap<String, String>()

    /**
     * The parsed stubs/seed/<name>.json. Its dates were written for [SEED_DAY]; each is moved by the
     * days since, so the seed stays as recent as it was written (new episodes stay new).
     */
    fun json(name: String): JsonElement = files.getOrPut(name) {
        val file = File(dir, "$name.json")
        require(file.isFile) { "no seed file ${file.path}" }
        val days = ChronoUnit.DAYS.between(SEED_DAY, LocalDate.now(ZoneOffset.UTC))
        Json.parseToJsonElement(
            DATE.replace(file.readText()) { m -> "\"" + LocalDate.parse(m.groupValues[1]).plusDays(days) + "T" },
        )
    }

    private companion object {
        val SEED_DAY: LocalDate = LocalDate.of(2026, 12, 16)
        val DATE = Regex("\"(\\d{4}-\\d{2}-\\d{2})T")
    }

    /** The state under [key], made by [init] the first time. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, init: () -> T): T = state.getOrPut(key, init) as T

    /** Issues a new bearer token for [account]. */
    fun issueToken(account: String): String {
        val token = java.util.UUID.randomUUID().toString()
        tokens[token] = account
        return token
    }
}

/** The stand-in server over [seed], asking [routes] in order. */
class StubServer(
    val seed: Seed,
    private val routes: List<StubRoutes> = ROUTES,
) {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts on 127.0.0.1:[port] (0 picks a free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val executor = Executors.newCachedThreadPool()
        http.executor = executor
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        server = http
        pool = executor
        return http.address.port
    }

    /** Stops the server at once. */
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders.entries.associate { (name, values) ->
            name.lowercase() to values.joinToString(",")
        }
        val token = headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        val req = StubRequest(
            method = exchange.requestMethod.uppercase(),
            path = exchange.requestURI.path,
            query = parseQuery(exchange.requestURI.rawQuery),
            headers = headers,
            body = exchange.requestBody.readAllBytes(),
            account = token?.let { seed.tokens[it] },
        )
        val answer = try {
            routes.firstNotNullOfOrNull { it.answer(req, seed) } ?: StubAnswer.status(404)
        } catch (e: Exception) {
            StubAnswer(500, (e.message ?: e.toString()).toByteArray(Charsets.UTF_8), "text/plain")
        }
        val out = exchange.responseHeaders
        answer.headers.forEach { (name, value) -> out.set(name, value) }
        var status = answer.status
        var body = answer.body
        if (status == 200 && req.method == "GET") {
            val etag = answer.headers.entries.firstOrNull { it.key.equals("ETag", true) }?.value
                ?: etagOf(body).also { out.set("ETag", it) }
            val held = headers["if-none-match"]?.split(',')?.map { it.trim() }.orEmpty()
            if (etag in held || "*" in held) {
                status = 304
                body = ByteArray(0)
            }
        }
        if (body.isNotEmpty()) out.set("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}

/** A strong ETag from the body's SHA-256. */
fun etagOf(body: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(body)
    return "\"" + digest.take(8).joinToString("") { "%02x".format(it) } + "\""
}

private fun parseQuery(raw: String?): Map<String, String> {
    if (raw.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, String>()
    for (pair in raw.split('&')) {
        if (pair.isEmpty()) continue
        val eq = pair.indexOf('=')
        val name = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), Charsets.UTF_8)
        val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), Charsets.UTF_8)
        out.putIfAbsent(name, value)
    }
    return out
}

private fun setting(name: String): String? =
    System.getProperty(name) ?: System.getenv(name)?.takeIf { it.isNotBlank() }

/** Runs the stand-in server until the process ends. */
fun main() {
    val port = setting("TALSATIX_STUB_PORT")?.toInt() ?: 8787
    val seedDir = File(setting("TALSATIX_STUB_SEED") ?: "stubs/seed")
    val bound = StubServer(Seed(seedDir)).start(port)
    println("stand-in server on http://127.0.0.1:$bound (seed ${seedDir.path})")
}
