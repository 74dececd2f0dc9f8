/*
 * Merges local and server station rows keyed by kind and id. Local order comes first, each local
 * row is replaced by its server twin, and then the other server rows follow.
 */
@file:JvmName("LocalStationRowsKt")

package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow

/** Identity, not text: server-wins collapses real twins, spares same-named stations. */
internal fun mergeStationRows(local: List<SearchRow>, server: List<SearchRow>): List<SearchRow> {
    if (local.isEmpty()) return server
    val serverByKey = server.associateBy { it.kind to it.id }
    val merged =
        local.map { row ->
            serverByKey[row.kind to row.id] ?: row
        }
    val seen = merged.mapTo(HashSet()) { it.kind to it.id }
    // seen.add is false for a key already present, so each server key is kept once.
    return merged + server.filter { seen.add(it.kind to it.id) }
}
