/*
 * Stands in for the web browser on a machine that has none: it fetches the page in the
 * background, following redirects (also to the program's own loopback return address), so a
 * round trip through a web page completes as it would when a person clicks through.
 */
package com.talsatix.stubs.browser

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlin.concurrent.thread

/** Opens pages by fetching them; [seen] hears each final address and status (or -1: no answer). */
class FetchingBrowser(
    private val seen: (url: String, status: Int) -> Unit = { _, _ -> },
) {
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.ALWAYS)
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** Fetches [url] in the background; false for an address that is not http(s). */
    fun open(url: String): Boolean {
        val uri = runCatching { URI.create(url) }.getOrNull() ?: return false
        if (uri.scheme != "http" && uri.scheme != "https") return false
        thread(name = "stand-in-browser", isDaemon = true) {
            val status = try {
                val request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20)).GET().build()
                val response = client.send(request, HttpResponse.BodyHandlers.discarding())
                seen(response.uri().toString(), response.statusCode())
                return@thread
            } catch (_: Exception) {
                -1
            }
            seen(url, status)
        }
        return true
    }
}
