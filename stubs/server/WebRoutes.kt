/*
 * Stands in for the server side of the site pages the app shows: the community photo upload
 * (a signed-in account posts a JPEG, which is kept in memory and served back at the path the
 * answer names) and the app-web session mint (a session cookie for the bearer token's account,
 * or a guest one when no token came, at most a few mints a minute each), and the site pages
 * themselves as plain pages computed from the request: the path, and whom the session cookie
 * belongs to (an account, or a guest who is offered the sign-in link).
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * POST /api/v2/community/images, GET /community/images/<n>.jpg, POST /api/v2/app-web/session, and
 * GET of any other page path (not under /api/, no file name) the other areas leave.
 */
object WebRoutes : StubRoutes {
    private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024
    private const val SESSION_COOKIE = "web_session"
    private const val SESSION_SECONDS = 3600L
    private const val MINTS_PER_MINUTE = 2

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        val images = seed.state("web.images") { ConcurrentHashMap<String, ByteArray>() }
        return when {
            req.method == "POST" && req.path == "/api/v2/community/images" -> upload(req, seed, images)
            req.method == "GET" && req.path.startsWith("/community/images/") ->
                images[req.path]?.let { StubAnswer(200, it, "image/jpeg") } ?: StubAnswer.status(404)
            req.method == "POST" && req.path == "/api/v2/app-web/session" -> mint(req, seed)
            req.method == "GET" && !req.path.startsWith("/api/") && '.' !in req.path.substringAfterLast('/') -> page(req, seed)
            else -> null
        }
    }

    /** Keeps a signed-in account's JPEG (checked by type and magic bytes) and names its path (201). */
    private fun upload(req: StubRequest, seed: Seed, images: MutableMap<String, ByteArray>): StubAnswer {
        if (req.account == null) return StubAnswer.status(401)
        if (req.body.size > MAX_IMAGE_BYTES) return StubAnswer.status(413)
        val jpeg = req.body.size > 2 && req.body[0] == 0xFF.toByte() && req.body[1] == 0xD8.toByte()
        if (req.headers["content-type"]?.substringBefore(';')?.trim() != "image/jpeg" || !jpeg) {
            return StubAnswer.status(415)
        }
        val path = "/community/images/${seed.state("web.imageSeq") { AtomicInteger() }.incrementAndGet()}.jpg"
        images[path] = req.body
        return StubAnswer.json(buildJsonObject { put("path", path) }, 201)
    }

    /**
     * A site page named after its path's last segment, for the account whose session cookie came
     * (else a guest, offered the sign-in link), with the photo a posting returned (`photo`, `failed`);
     * Community offers members its photo upload, which returns to the page.
     */
    private fun page(req: StubRequest, seed: Seed): StubAnswer {
        val cookie = req.headers["cookie"]?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')
        val holder = cookie?.let { seed.state("web.sessions") { ConcurrentHashMap<String, String>() }[it] }
            ?.takeIf { it != "guest" }
        val name = req.path.split('/').lastOrNull { it.isNotEmpty() }?.replace('-', ' ')?.replaceFirstChar { it.uppercase() } ?: "Home"
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        val html = buildString {
            append("<!doctype html><meta charset=\"utf-8\"><title>${esc(name)}</title>")
            append("<p>Page ${esc(req.path)}</p>")
            if (holder == null) append("<p>You are reading as a guest. <a href=\"/signin\">Sign in</a></p>")
            else append("<p>Signed in as ${esc(AccountRoutes.profileOf(seed, holder)["name"] ?: holder)}</p>")
            req.query["photo"]?.let { append("<p>Photo posted at ${esc(it)}</p><img src=\"${esc(it)}\" alt=\"\">") }
            req.query["failed"]?.let { append("<p>Not posted: ${esc(it)}</p>") }
            if (holder != null && req.path.startsWith("/community")) {
                append("<p>Add a photo</p><input type=\"file\" accept=\"image/jpeg\" data-key=\"community\" data-return=\"${esc(req.path)}\">")
            }
        }
        return StubAnswer(200, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8")
    }

    /**
     * Mints a session for the token's account, or a guest session when no token came; a token the
     * server does not know is refused (401), and more than [MINTS_PER_MINUTE] mints a minute for one
     * account (or for guests) are answered 429 with the seconds until the next one may go.
     */
    private fun mint(req: StubRequest, seed: Seed): StubAnswer {
        if (req.account == null && req.headers["authorization"] != null) return StubAnswer.status(401)
        val holder = req.account ?: "guest"
        val recent = seed.state("web.mints") { ConcurrentHashMap<String, MutableList<Long>>() }
            .getOrPut(holder) { mutableListOf() }
        val now = System.currentTimeMillis()
        synchronized(recent) {
            recent.removeAll { it <= now - 60_000 }
            if (recent.size >= MINTS_PER_MINUTE) {
                val wait = (recent.first() + 60_000 - now + 999) / 1000
                return StubAnswer.json(buildJsonObject { put("retry_after", wait) }, 429)
            }
            recent += now
        }
        val value = UUID.randomUUID().toString()
        seed.state("web.sessions") { ConcurrentHashMap<String, String>() }[value] = holder
        return StubAnswer.json(buildJsonObject {
            put("cookie", SESSION_COOKIE)
            put("value", value)
            put("max_age", SESSION_SECONDS)
        })
    }
}
