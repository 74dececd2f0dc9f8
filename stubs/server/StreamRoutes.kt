/*
 * Stands in for the radio stations' live streams: every "/stream/..." address named in the seed
 * data answers with a short audio body computed from its path; any other stream is not found.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** GET /stream/... for the stations of every seed file. */
object StreamRoutes : StubRoutes {
    /** How much of a stream one request carries: a few seconds at 128 kbit/s. */
    private const val BODY_BYTES = 64 * 1024

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        if (req.method != "GET" || !req.path.startsWith("/stream/")) return null
        val streams = seed.state("stream.paths") { seedPaths(seed) { it.startsWith("/stream/") } }
        if (req.path !in streams) return StubAnswer.status(404)
        val seedByte = req.path.hashCode()
        val body = ByteArray(BODY_BYTES) { i -> (i * 7 + seedByte + (i shr 9)).toByte() }
        return StubAnswer(200, body, "audio/mpeg", mapOf("Cache-Control" to "no-store"))
    }
}

/** Every string in the seed files that [wanted] accepts, without its query. */
internal fun seedPaths(seed: Seed, wanted: (String) -> Boolean): Set<String> {
    val out = HashSet<String>()
    fun walk(e: JsonElement) {
        when (e) {
            is JsonObject -> e.values.forEach(::walk)
            is JsonArray -> e.forEach(::walk)
            is JsonPrimitive -> e.contentOrNull?.takeIf { e.isString }?.substringBefore('?')?.takeIf(wanted)?.let(out::add)
        }
    }
    seed.dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty().forEach { walk(seed.json(it.name.removeSuffix(".json"))) }
    return out
}
