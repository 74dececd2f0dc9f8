package com.talsatix.app.home

import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.store.LocalStore

/**
 * Local "places you've listened" tally: the [PlaceTally] port over the store's visit registry, keyed by point.
 * [visit] reads the point's visit count before and after [LocalStore.recordVisit], so [PlaceResult.added] and the
 * reported place count derive only from the registry's own state. [forget] delegates to [LocalStore.forgetPlaces].
 */
internal class StorePlaceTally(
    private val store: () -> LocalStore,
    private val nowMs: () -> Long = { ocNowMs() },
) : PlaceTally {
    // A point missing from the registry before or after the write counts as 0 visits, so added is
    // then false.
    override fun visit(point: String): PlaceResult {
        val s = store()
        // Compare the registry before and after the write to tell whether this point gained a visit.
        val before = s.places().firstOrNull { it.point == point }?.visits ?: 0L
        val kept = s.recordVisit(point, nowMs())
        val after = s.places()
        val now = after.firstOrNull { it.point == point }?.visits ?: 0L
        // places is the registry size after the write; removed is never negative, as a negative
        // recordVisit result is reported as 0.
        return PlaceResult(counted = now > before, places = after.size, kept = kept.coerceAtLeast(0))
    }

    override fun forget(): Int = store().forgetPlaces()
}
