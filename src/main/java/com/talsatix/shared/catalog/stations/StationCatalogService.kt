/*
 * The offline station catalog: downloads the server's station snapshot when it is due (or when
 * asked), keeps it on disk with its etag and time, publishes it to the reader, and reports how a
 * run went and what is kept.
 */
package com.talsatix.shared.catalog.stations

import com.talsatix.shared.catalog.parseCatalogStation
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Why a run failed: no usable answer ([NETWORK]), an answer that does not parse ([PARSE]), the disk ([STORAGE]). */
enum class CatalogFailure { NETWORK, PARSE, STORAGE }

/** How a run ended. */
sealed interface CatalogRunReport {
    /** A new snapshot of [stations] stations is kept. */
    data class Updated(val stations: Int) : CatalogRunReport

    /** The server's snapshot is the kept one; its time was renewed. */
    data object Unchanged : CatalogRunReport

    /** Not due and not asked for: nothing was fetched. */
    data object NotDue : CatalogRunReport

    /** The catalog is switched off. */
    data object Disabled : CatalogRunReport

    data class Failed(val failure: CatalogFailure) : CatalogRunReport
}

/**
 * What is kept: [stations] in the snapshot, when it was last confirmed ([lastSyncMs]), its size on
 * disk, whether a new download is due, and whether the catalog is switched off.
 */
data class CatalogStatus(
    val stations: Int = 0,
    val lastSyncMs: Long? = null,
    val sizeBytes: Long = 0,
    val snapshotDue: Boolean = false,
    val disabled: Boolean = false,
)

/** How old a kept snapshot may get before a new one is due. */
const val SNAPSHOT_MAX_AGE_MS = 7 * 24 * 60 * 60_000L

/** `GET /api/stations/snapshot`, conditional on [etag]: the whole station catalog ([parseSnapshot]). */
fun stationSnapshotRequest(etag: String?): SyncRequest =
    SyncRequest(null, "GET", "/api/stations/snapshot", null, etag, false)

/**
 * Reads a snapshot: `{"stations": [<station> + "lat"?, "lng"?, "rb"?]}` (see
 * [parseCatalogStation]); rows without id, slug or name are skipped. Null when the body does not
 * parse or has no `stations` array.
 */
fun parseSnapshot(body: String, origin: String): List<CatalogEntry>? = try {
    Json.parseToJsonElement(body).jsonObject["stations"]?.jsonArray?.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val station = parseCatalogStation(o, origin) ?: return@mapNotNull null
        CatalogEntry(
            station,
            (o["lat"] as? JsonPrimitive)?.doubleOrNull,
            (o["lng"] as? JsonPrimitive)?.doubleOrNull,
            (o["rb"] as? JsonPrimitive)?.contentOrNull,
        )
    }
} catch (e: IllegalArgumentException) {
    null
}

/**
 * Keeps the snapshot in [dir] (`stations.json` and its `stations.meta.json` with etag and time)
 * and publishes it to [reader]. [enabled] switches the catalog off; [origin] makes the snapshot's
 * URLs absolute. Blocking: run it off the main thread.
 */
class StationCatalogService(
    private val transport: SyncTransport,
    private val dir: File,
    val reader: StationCatalogReader,
    private val nowMs: () -> Long,
    private val origin: String,
    private val enabled: () -> Boolean = { true },
) {
    private val file = File(dir, "stations.json")
    private val meta = File(dir, "stations.meta.json")

    /** Publishes the kept snapshot to [reader], if one is kept and parses. */
    fun publish() {
        val body = try {
            if (file.isFile) file.readText() else null
        } catch (e: IOException) {
            null
        }
        body?.let { parseSnapshot(it, origin) }?.let { reader.entries = it }
    }

    /**
     * One run: Disabled when off; NotDue when not [manual] and the kept snapshot is fresh;
     * otherwise asks the server (conditional on the kept etag): Updated and published for a new
     * snapshot, Unchanged for a 304, Failed for no usable answer, an unparseable one or a disk
     * error.
     */
    @Synchronized
    fun run(manual: Boolean): CatalogRunReport {
        if (!enabled()) return CatalogRunReport.Disabled
        val kept = readMeta()
        if (!manual && !due(kept)) return CatalogRunReport.NotDue
        val answer = transport.exchange(stationSnapshotRequest(kept?.first?.takeIf { file.isFile }))
        val http = answer as? SyncAnswer.Http ?: return CatalogRunReport.Failed(CatalogFailure.NETWORK)
        return when (http.status) {
            304 -> {
                if (!writeMeta(kept?.first)) return CatalogRunReport.Failed(CatalogFailure.STORAGE)
                CatalogRunReport.Unchanged
            }
            in 200..299 -> {
                val rows = parseSnapshot(http.body, origin) ?: return CatalogRunReport.Failed(CatalogFailure.PARSE)
                if (!keep(http.body) || !writeMeta(http.etag)) return CatalogRunReport.Failed(CatalogFailure.STORAGE)
                reader.entries = rows
                CatalogRunReport.Updated(rows.size)
            }
            else -> CatalogRunReport.Failed(CatalogFailure.NETWORK)
        }
    }

    /** What is kept now. */
    fun status(): CatalogStatus {
        val on = enabled()
        val kept = readMeta()
        val count = reader.entries.size.takeIf { it > 0 } ?: (if (file.isFile) parseSnapshot(file.readText(), origin)?.size else null) ?: 0
        return CatalogStatus(
            stations = count,
            lastSyncMs = kept?.second,
            sizeBytes = if (file.isFile) file.length() else 0,
            snapshotDue = on && due(kept),
            disabled = !on,
        )
    }

    private fun due(kept: Pair<String?, Long>?): Boolean =
        kept == null || !file.isFile || nowMs() - kept.second !in 0 until SNAPSHOT_MAX_AGE_MS

    private fun readMeta(): Pair<String?, Long>? = try {
        if (!meta.isFile) {
            null
        } else {
            val o = Json.parseToJsonElement(meta.readText()).jsonObject
            val at = o["syncedAt"]?.jsonPrimitive?.longOrNull
            at?.let { (o["etag"] as? JsonPrimitive)?.contentOrNull to it }
        }
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IOException) {
        null
    }

    private fun writeMeta(etag: String?): Boolean = write(
        meta,
        buildJsonObject {
            etag?.let { put("etag", JsonPrimitive(it)) }
            put("syncedAt", JsonPrimitive(nowMs()))
        }.toString(),
    )

    private fun keep(body: String): Boolean = write(file, body)

    /** Writes [text] to [to] through a temporary file, so a failed write leaves the old one whole. */
    private fun write(to: File, text: String): Boolean = try {
        dir.mkdirs()
        val tmp = File(dir, to.name + ".tmp")
        tmp.writeText(text)
        Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        true
    } catch (e: IOException) {
        false
    }
}
