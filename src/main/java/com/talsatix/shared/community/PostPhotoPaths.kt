/*
 * Posting photos for a community page: reading the server's answer to one image upload, which
 * failures end the run, and the return address that hands the result back to the page.
 */
package com.talsatix.shared.community

import com.talsatix.shared.sync.SyncAnswer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URLEncoder

/** The rules of a photo-posting run (uploads go to POST /api/v2/community/images). */
object PostPhotoPaths {
    /** Why one photo did not post; [code] is its name in logs and in the return address. */
    enum class Failure(val code: String) {
        /** Not a readable image (415 or locally unreadable). */
        TYPE("type"),

        /** Too large (413 or locally over the limit). */
        SIZE("size"),

        /** No answer from the server, or no account. */
        NET("net"),

        /** The account may not post (401/403). */
        AUTH("auth"),

        /** Too many uploads for now (429). */
        RATE("rate"),

        /** Any other answer. */
        SERVER("server"),
    }

    /** One upload's outcome: the stored image's [Done.path], or a [Failed.failure]. */
    sealed interface Upload {
        data class Done(val path: String) : Upload
        data class Failed(val failure: Failure) : Upload
    }

    /**
     * Reads the answer to an image upload: a 200/201 body `{"path": "/community/images/<id>.jpg"}`
     * is [Upload.Done]; a body without a path is a [Failure.SERVER].
     */
    fun readUpload(answer: SyncAnswer): Upload {
        val http = answer as? SyncAnswer.Http ?: return Upload.Failed(Failure.NET)
        return when (http.status) {
            200, 201 -> runCatching {
                Json.parseToJsonElement(http.body).jsonObject["path"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()?.takeIf { it.isNotBlank() }?.let { Upload.Done(it) } ?: Upload.Failed(Failure.SERVER)
            413 -> Upload.Failed(Failure.SIZE)
            415 -> Upload.Failed(Failure.TYPE)
            401, 403 -> Upload.Failed(Failure.AUTH)
            429 -> Upload.Failed(Failure.RATE)
            else -> Upload.Failed(Failure.SERVER)
        }
    }

    /** A failure that would fail every later photo too (offline, not allowed, rate limited). */
    fun stopsQueue(failure: Failure): Boolean =
        failure == Failure.NET || failure == Failure.AUTH || failure == Failure.RATE

    /**
     * [returnUrl] with the run's result added: `key`, one `photo` per posted path, and `failed`
     * with the failures' codes (comma-separated) when there were any.
     */
    fun returnUrl(returnUrl: String, key: String, paths: List<String>, failures: List<Failure>): String {
        val params = buildList {
            add("key" to key)
            paths.forEach { add("photo" to it) }
            if (failures.isNotEmpty()) add("failed" to failures.joinToString(",") { it.code })
        }
        val query = params.joinToString("&") { (n, v) -> "$n=" + URLEncoder.encode(v, Charsets.UTF_8) }
        val (base, fragment) = returnUrl.split('#', limit = 2).let { it[0] to it.getOrNull(1) }
        val sep = if ('?' in base) "&" else "?"
        return base + sep + query + (fragment?.let { "#$it" } ?: "")
    }
}
