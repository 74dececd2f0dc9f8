/*
 * Stands in for the server's media files: the episode and chapter audio that downloads fetch.
 * A file exists for every "media" path in the catalog seed; its bytes are computed from the path
 * and its length from the item's duration (100 bytes a second), and a `Range: bytes=N-` request
 * is answered with the rest of the file (206).
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** GET /media/... for the catalog's episode and chapter audio. */
object MediaRoutes : StubRoutes {
    private const val BYTES_PER_SECOND = 100L

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.method != "GET" || !req.path.startsWith("/media/") || req.path.startsWith("/media/avatars/")) return null
        val files = seed.state("media.lengths") { lengths(seed.json("catalog")) }
        val length = files[req.path] ?: return StubAnswer.status(404)
        val from = req.headers["range"]?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        if (from >= length) return StubAnswer.status(416)
        val seedByte = req.path.hashCode()
        val body = ByteArray((length - from).toInt()) { i -> ((from + i) * 31 + seedByte).toByte() }
        if (from == 0L) return StubAnswer(200, body, "audio/mpeg", mapOf("Accept-Ranges" to "bytes"))
        return StubAnswer(206, body, "audio/mpeg", mapOf("Content-Range" to "bytes $from-${length - 1}/$length"))
    }

    /** Every "media" path of [catalog] with its length, from the object's "durationS". */
    private fun lengths(catalog: JsonElement): Map<String, Long> {
        val out = HashMap<String, Long>()
        fun walk(e: JsonElement) {
            when (e) {
                is JsonObject -> {
                    (e["media"] as? JsonPrimitive)?.contentOrNull?.let { media ->
                        val seconds = (e["durationS"] as? JsonPrimitive)?.longOrNull ?: 60
                        out[media] = seconds * BYTES_PER_SECOND
                    }
                    e.values.forEach(::walk)
                }
                is JsonArray -> e.forEach(::walk)
                else -> Unit
            }
        }
        walk(catalog)
        return out
    }
}
