/*
 * Fetches artwork for Coil's image loader over HttpURLConnection, refusing anything but a bodiless
 * GET to an https host. executeRequest opens the connection on the IO dispatcher and reads the
 * status and headers through answer. It then hands the response to the caller's block and
 * disconnects afterwards, whether block returns or throws. The body is wrapped in CappedBody,
 * which applies the same byte cap while streaming that answer checks against the declared length.
 */
package com.talsatix.app.artwork

import coil3.network.NetworkClient
import coil3.network.NetworkHeaders
import coil3.network.NetworkRequest
import coil3.network.NetworkResponse
import coil3.network.NetworkResponseBody
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.source

/**
 * A [NetworkClient] over [HttpURLConnection] for artwork fetches.
 *
 * Only plain GET requests over https are accepted (http only to 127.0.0.1 when
 * [allowLoopbackHttp] is set), credential headers are never forwarded, and a
 * request is refused outright whenever a process-wide [CookieHandler] is
 * installed, so no cookie can be sent along with an image fetch.
 */
class UrlConnectionNetworkClient(private val allowLoopbackHttp: Boolean = false) : NetworkClient {

    override suspend fun <T> executeRequest(
        request: NetworkRequest,
        block: suspend (NetworkResponse) -> T,
    ): T {
        // open runs outside the try because there is no connection to release until it returns, so
        // a refused request's IOException goes straight to the caller.
        val connection = runInterruptible(Dispatchers.IO) { open(request) }
        return try {
            val response = runInterruptible(Dispatchers.IO) { answer(connection) }
            // The body must be consumed inside block, because the connection is disconnected as
            // soon as block returns.
            block(response).also { connection.disconnect() }
        } catch (t: Throwable) {
            // Catching Throwable also covers coroutine cancellation, so the connection is released
            // before the exception propagates.
            connection.disconnect()
            throw t
        }
    }

    private fun open(request: NetworkRequest): HttpURLConnection {
        if (request.method != "GET" || request.body != null) {
            throw IOException("artwork: GET only")
        }
        // Checked per request: the handler is process-wide and may be installed
        // after this client has been built.
        if (CookieHandler.getDefault() != null) {
            throw IOException("artwork: cookie handler present")
        }
        val uri = URI(request.url)
        val https = uri.scheme == "https"
        // The host is compared as a literal string, so names such as localhost or [::1] are still
        // refused.
        val loopback = allowLoopbackHttp && uri.scheme == "http" && uri.host == "127.0.0.1"
        if (!(https || loopback) || uri.host.isNullOrEmpty() || uri.rawUserInfo != null) {
            throw IOException("artwork: https only")
        }
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // HttpURLConnection does not follow a redirect that changes protocol, so an https fetch is
        // not redirected to http.
        connection.instanceFollowRedirects = true
        connection.useCaches = false
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        request.headers.asMap().forEach { (name, values) ->
            if (name.lowercase(Locale.ROOT) !in DROPPED) {
                // The first value replaces any existing property and later ones are appended, so a
                // multi-valued header keeps every value in order.
                values.forEachIndexed { i, value ->
                    if (i == 0) connection.setRequestProperty(name, value) else connection.addRequestProperty(name, value)
                }
            }
        }
        return connection
    }

    private fun answer(connection: HttpURLConnection): NetworkResponse {
        val sent = System.currentTimeMillis()
        // Reading responseCode performs the connect and the request, so sent and received bracket
        // the round trip.
        val code = connection.responseCode
        val received = System.currentTimeMillis()
        val headers = NetworkHeaders.Builder().apply {
            connection.headerFields.forEach { (name, values) ->
                if (name != null) values.forEach { add(name, it) }
            }
        }.build()
        // contentLengthLong is -1 when the length is unknown, so only a declared oversized body is
        // rejected here, and undeclared ones are caught in copy.
        if (connection.contentLengthLong > MAX_BODY_BYTES) {
            throw IOException("artwork: body over the cap")
        }
        // For 4xx and 5xx the error stream is used, and it may be null. A failing inputStream also
        // becomes null, so the response then has no body.
        val stream = if (code >= 400) connection.errorStream else runCatching { connection.inputStream }.getOrNull()
        return NetworkResponse(code, sent, received, headers, stream?.let { CappedBody(it) })
    }

    /**
     * Streams the body to its destination, failing once more than
     * [MAX_BODY_BYTES] have been read.
     */
    private class CappedBody(private val stream: InputStream) : NetworkResponseBody {

        override suspend fun writeTo(sink: BufferedSink) {
            runInterruptible(Dispatchers.IO) { copy(sink) }
        }

        override suspend fun writeTo(fileSystem: FileSystem, path: Path) {
            runInterruptible(Dispatchers.IO) {
                fileSystem.sink(path).buffer().use { copy(it) }
            }
        }

        private fun copy(sink: BufferedSink) {
            val source = stream.source().buffer()
            var total = 0L
            while (true) {
                // Each pass moves at most SEGMENT bytes. A 20 MiB body therefore fails on the pass
                // that crosses 16,777,216 bytes, with at most 8192 extra bytes written.
                val read = source.read(sink.buffer, SEGMENT)
                if (read < 0) break
                total += read
                if (total > MAX_BODY_BYTES) throw IOException("artwork: body over the cap")
                // Writing out complete segments stops the sink's buffer from holding the whole
                // body.
                sink.emitCompleteSegments()
            }
            sink.flush()
        }

        override fun close() {
            runCatching { stream.close() }
        }
    }

    companion object {
        // Credential headers are never forwarded on an artwork fetch.
        private val DROPPED = setOf("authorization", "cookie", "proxy-authorization")
        private const val SEGMENT = 8192L

        /**
         * This is 16,777,216 bytes, and it is checked both in answer and in CappedBody.copy.
         */
        const val MAX_BODY_BYTES = 16L * 1024 * 1024

        const val CONNECT_TIMEOUT_MS = 10_000
        const val READ_TIMEOUT_MS = 20_000
    }
}
