/*
 * The desktop SyncTransport: sends each SyncRequest to the server origin over java.net.http, with
 * the held etag (If-None-Match) and the account's bearer token, and reports every outcome.
 */
package com.talsatix.app.desktop

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration

/**
 * Sends requests to [origin]. [token] gives an account's bearer token for authenticated requests;
 * [seen] hears every answer (the connection monitor listens there). A connection that fails or is
 * refused answers [SyncAnswer.Unreachable]; redirects are not followed (callers read Location).
 */
class HttpSyncTransport(
    private val origin: String,
    private val token: (AccountId) -> String? = { null },
    private val timeoutMs: Long = 20_000,
    private val seen: (SyncAnswer) -> Unit = {},
) : SyncTransport {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(timeoutMs))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    override fun exchange(request: SyncRequest): SyncAnswer {
        val answer = try {
            val response = client.send(build(request), HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
            val headers = response.headers()
            SyncAnswer.Http(
                status = response.statusCode(),
                contentType = headers.firstValue("Content-Type").orElse(""),
                etag = headers.firstValue("ETag").orElse(null),
                location = headers.firstValue("Location").orElse(null),
                body = response.body() ?: "",
            )
        } catch (_: HttpTimeoutException) {
            SyncAnswer.Unreachable(UnreachableReason.TIMEOUT)
        } catch (_: IOException) {
            SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
        }
        seen(answer)
        return answer
    }

    private fun build(request: SyncRequest): HttpRequest {
        val query = request.query.orEmpty().entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
        val uri = URI.create(origin.trimEnd('/') + request.path + if (query.isEmpty()) "" else "?$query")
        val body = request.rawBody ?: request.body?.toByteArray(Charsets.UTF_8)
        val builder = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofMillis(timeoutMs))
            .method(
                request.method.uppercase(),
                if (body == null) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofByteArray(body),
            )
        request.etag?.let { builder.header("If-None-Match", it) }
        if (body != null) builder.header("Content-Type", request.contentType ?: "application/json")
        if (request.authenticated) {
            request.who?.let(token)?.let { builder.header("Authorization", "Bearer $it") }
        }
        return builder.build()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
}
