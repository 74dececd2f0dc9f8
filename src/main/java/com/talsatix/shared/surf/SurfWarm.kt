/*
 * Warming the surf feed's next page: while the current page plays on a shown screen, the next page's
 * item is handed to the player to pre-buffer, and let go when it is no longer worth its bandwidth.
 */
package com.talsatix.shared.surf

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.StoreClock

/** Where a warm goes: the player that can pre-buffer one item. */
interface WarmTarget {
    /** Starts pre-buffering [item]; false when the target won't. */
    fun warm(item: PlayableItem): Boolean

    /** Lets the warmed item go. */
    fun release()

    companion object {
        /** A target that warms nothing. */
        val NONE: WarmTarget = object : WarmTarget {
            override fun warm(item: PlayableItem): Boolean = false
            override fun release() = Unit
        }
    }
}

/** Why a warm was let go. */
enum class WarmRelease { RESET, LEAVE, HIDDEN, KEPT, EXPIRED, CHANGED, GATED }

/**
 * Why nothing is warmed. A platform's warm gate answers [NONE] to allow warming, or another value
 * (such as [OFF]) to hold it back.
 */
enum class WarmSkip { NONE, OFF, NO_ITEM, HIDDEN, KEPT, EXPIRED, NOT_PLAYING, REFUSED }

/** What to do about the next page now. */
sealed interface WarmStep {
    data class Warm(val item: PlayableItem) : WarmStep
    data class Release(val reason: WarmRelease) : WarmStep
    data class Skip(val reason: WarmSkip) : WarmStep
}

/**
 * The warm machine. It warms the next page's item while the current page plays (not buffering) on a
 * shown screen, within the page's warm window, unless the page is kept or the target refused that
 * item; it lets a warm go when any of that stops holding or the next item changes. A warm whose item
 * the current page now plays was used, and is forgotten without a release. A repeated skip reason is
 * reported once. Not thread-safe: the main thread drives it.
 */
class SurfWarm(private val clock: StoreClock) {
    private var warmed: PlayableItem? = null
    private var nextItem: PlayableItem? = null
    private var currentIds: Set<String> = emptySet()
    private var refusedId: String? = null
    private var shown = true
    private var playing = false
    private var kept = false
    private var pageStartMs = 0L
    private var windowMs = Long.MAX_VALUE
    private var lastSkip: WarmSkip? = null

    fun shown(value: Boolean) { shown = value }
    fun playing(value: Boolean) { playing = value }

    /** The listener keeps the current page, so the next one won't come soon. */
    fun keep() { kept = true }

    /** The ids the current page plays. */
    fun current(ids: Set<String>) { currentIds = ids }

    /** The next page's item, or null when it has none to warm. */
    fun next(item: PlayableItem?) { nextItem = item }

    /** A page settled: a warm is worth keeping for [windowMs] from now. */
    fun page(windowMs: Long) {
        pageStartMs = clock.monotonicMs()
        this.windowMs = windowMs
        kept = false
        lastSkip = null
    }

    /** The target would not take the warm just handed out. */
    fun refused() {
        refusedId = warmed?.id
        warmed = null
    }

    /** Forgets the warm for [reason]; returns the item that was warm, or null when none was. */
    fun drop(reason: WarmRelease): PlayableItem? {
        if (reason == WarmRelease.RESET || reason == WarmRelease.LEAVE) refusedId = null
        val was = warmed ?: return null
        warmed = null
        lastSkip = null
        return was
    }

    /** The next thing to do, or null when nothing changes; [gate] is the platform's say. */
    fun step(gate: () -> WarmSkip): WarmStep? {
        val gated = gate().takeIf { it != WarmSkip.NONE }
        val expired = clock.monotonicMs() - pageStartMs > windowMs
        val w = warmed
        if (w != null) {
            if (w.id in currentIds) {
                warmed = null
                return null
            }
            val reason = when {
                gated != null -> WarmRelease.GATED
                !shown -> WarmRelease.HIDDEN
                kept -> WarmRelease.KEPT
                expired -> WarmRelease.EXPIRED
                nextItem?.id != w.id -> WarmRelease.CHANGED
                else -> return null
            }
            warmed = null
            lastSkip = null
            return WarmStep.Release(reason)
        }
        val item = nextItem
        val skip = gated ?: when {
            item == null || item.id in currentIds -> WarmSkip.NO_ITEM
            !shown -> WarmSkip.HIDDEN
            kept -> WarmSkip.KEPT
            expired -> WarmSkip.EXPIRED
            !playing -> WarmSkip.NOT_PLAYING
            item.id == refusedId -> WarmSkip.REFUSED
            else -> null
        }
        if (skip != null || item == null) {
            val reason = skip ?: WarmSkip.NO_ITEM
            if (reason == lastSkip) return null
            lastSkip = reason
            return WarmStep.Skip(reason)
        }
        warmed = item
        lastSkip = null
        return WarmStep.Warm(item)
    }
}
