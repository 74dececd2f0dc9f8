/*
 * What the Now Playing screen shows about the loaded item: its pages, the subject its info tab
 * reads (station, episode or book), which info sections stand, and how often a station's live
 * state is polled.
 */
package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind

/** The pages of the Now Playing pager. */
enum class NowPage { ARTWORK, CHAPTERS, TRANSCRIPT, NOTES }

/** The sections of the info tab, in the order they can appear. */
enum class NowSection {
    ON_AIR,
    PLAYED,
    STATION_ABOUT,
    RELATED,
    SHOW,
    EPISODE_ABOUT,
    BOOK,
    BOOK_ABOUT,
    CHAPTERS,
    GO_TO,
    QUIET,
}

/** The subject the info tab reads for the loaded item. */
sealed interface NowInfoTarget {
    /** A station: [pageArg] opens its info page (`s/<slug>` or its id); [liveId] polls its live state. */
    data class Station(val pageArg: String, val liveId: String?) : NowInfoTarget

    /** A podcast episode, by its slugs (page) and ids (chapters) when known. */
    data class Episode(
        val podcastSlug: String,
        val episodeSlug: String,
        val podcastId: String?,
        val episodeId: String?,
    ) : NowInfoTarget

    /** A chapter of the book [bookSlug]. */
    data class Chapter(val bookSlug: String) : NowInfoTarget
}

/**
 * The info subject of [item]: a radio item's station (by slug, else by its record id), an
 * episode by its show and episode slugs, a chapter by its book slug. Null when there is no item
 * or it lacks what its subject needs.
 */
fun nowInfoTarget(item: PlayableItem?): NowInfoTarget? {
    if (item == null) return null
    val ref = item.ref
    return when (item.kind) {
        PlayableKind.RADIO -> {
            val id = ref?.id?.takeIf { ref.kind == RecordKind.STATION }
            val pageArg = item.stationSlug?.let { "s/$it" } ?: id ?: return null
            NowInfoTarget.Station(pageArg, item.stationSlug ?: id)
        }
        PlayableKind.PODCAST_EPISODE -> {
            val show = ref?.podcastSlug ?: return null
            val episode = ref.episodeSlug ?: return null
            NowInfoTarget.Episode(show, episode, ref.parentId, ref.id)
        }
        PlayableKind.AUDIOBOOK_CHAPTER -> ref?.bookSlug?.let { NowInfoTarget.Chapter(it) }
    }
}

/**
 * What the reads for a [target] carry. Station: [onAir], [recent] plays, [stationPage], [recs]
 * (related stations). Episode: [episodePage], [about] text. Chapter: [bookPage], [chapters].
 * Any: [hasGoTo] (an episode Go-to target), [unavailable] (the read failed) and [hasDetail]
 * (something was read).
 */
data class NowSectionInput(
    val target: NowInfoTarget?,
    val onAir: Boolean = false,
    val recent: Boolean = false,
    val stationPage: Boolean = false,
    val hasGoTo: Boolean = false,
    val unavailable: Boolean = false,
    val hasDetail: Boolean = false,
    val recs: Boolean = false,
    val episodePage: Boolean = false,
    val about: Boolean = false,
    val bookPage: Boolean = false,
    val chapters: Boolean = false,
)

/**
 * The info sections that stand for [input], in order. Each needs what it shows; a failed read
 * with nothing to show gives the QUIET notice alone. No target gives none.
 */
fun nowSections(input: NowSectionInput): List<NowSection> {
    val target = input.target ?: return emptyList()
    if (input.unavailable && !input.hasDetail) return listOf(NowSection.QUIET)
    return buildList {
        when (target) {
            is NowInfoTarget.Station -> {
                if (input.onAir) add(NowSection.ON_AIR)
                if (input.recent) add(NowSection.PLAYED)
                if (input.stationPage) add(NowSection.STATION_ABOUT)
                if (input.recs) add(NowSection.RELATED)
            }
            is NowInfoTarget.Episode -> {
                if (input.episodePage) add(NowSection.SHOW)
                if (input.about) add(NowSection.EPISODE_ABOUT)
                if (input.hasGoTo) add(NowSection.GO_TO)
            }
            is NowInfoTarget.Chapter -> {
                if (input.bookPage) add(NowSection.BOOK)
                if (input.bookPage) add(NowSection.BOOK_ABOUT)
                if (input.chapters) add(NowSection.CHAPTERS)
            }
        }
    }
}

/** Live poll cadence while nothing changes. */
private const val LIVE_POLL_MS = 30_000L

/** The longest wait after repeated failures. */
private const val LIVE_POLL_MAX_MS = 300_000L

/** How soon after the stream's own title changed the server is asked for the new song. */
private const val LIVE_TITLE_LAG_MS = 5_000L

/** The shortest wait between two polls. */
private const val LIVE_POLL_MIN_MS = 1_000L

/**
 * The wait before the next live poll: every 30 s; after [failures] failed polls in a row it
 * doubles per failure up to 5 min; a stream title that changed at [titleChangedAt] brings the poll
 * forward to 5 s after the change (at least 1 s from [nowMs]) while that moment is still ahead,
 * as the server then has the new song.
 */
fun livePollDelayMs(failures: Int, titleChangedAt: Long?, nowMs: Long): Long {
    val base = if (failures <= 0) LIVE_POLL_MS
    else (LIVE_POLL_MS shl failures.coerceAtMost(4)).coerceAtMost(LIVE_POLL_MAX_MS)
    if (failures > 0 || titleChangedAt == null) return base
    val untilTitle = titleChangedAt + LIVE_TITLE_LAG_MS - nowMs
    // Once the poll after the change is due or done, the plain cadence applies again.
    if (untilTitle <= 0) return base
    return untilTitle.coerceIn(LIVE_POLL_MIN_MS, base)
}
