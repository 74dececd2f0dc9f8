/*
 * The player's items made from catalogue records: a station's stream, an episode, a book's
 * chapters.
 */
package com.talsatix.shared.catalog

import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlayableRef
import com.talsatix.shared.player.playableId
import com.talsatix.shared.store.RecordKind
import java.time.Instant
import java.time.format.DateTimeParseException

/**
 * The live item of [station]: its stream, or the stream remembered in [picks] (station id ->
 * stream URL). Null when the station has no stream.
 */
fun stationPlayable(station: CatalogStation, picks: Map<String, String>): PlayableItem? {
    val source = picks[station.id] ?: station.stream ?: return null
    return PlayableItem(
        id = playableId(PlayableKind.RADIO, station.id),
        kind = PlayableKind.RADIO,
        title = station.name,
        source = source,
        subtitle = listOfNotNull(station.city, station.country?.uppercase()).joinToString(", ").ifEmpty { null },
        artwork = station.logo,
        stationSlug = station.slug,
        ref = PlayableRef(RecordKind.STATION, station.id),
    )
}

/**
 * The item of [episode] of [podcast] as read at [atMs]: null when it has no media, or when it is
 * published after [atMs] (announced, not out yet). An unreadable date does not hold it back.
 */
fun episodePlayable(podcast: CatalogPodcast, episode: CatalogEpisode, atMs: Long): PlayableItem? {
    val source = episode.audioUrl ?: return null
    val published = episode.publishedAt?.let {
        try {
            Instant.parse(it).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }
    if (published != null && published > atMs) return null
    return PlayableItem(
        id = playableId(PlayableKind.PODCAST_EPISODE, episode.id),
        kind = PlayableKind.PODCAST_EPISODE,
        title = episode.title,
        source = source,
        subtitle = podcast.title,
        artwork = episode.image ?: podcast.image,
        durationMs = episode.durationSeconds?.let { it * 1000L },
        ref = PlayableRef(
            RecordKind.EPISODE, episode.id, parentId = podcast.id,
            podcastSlug = podcast.slug, episodeSlug = episode.slug,
        ),
    )
}

/**
 * The queue of [book]: one item per chapter that has media, in chapter order. [atMs] is when the
 * page was read; chapters carry no release date, so it leaves none out.
 */
fun chapterPlayables(book: BookPage, atMs: Long): List<PlayableItem> =
    book.chapters.mapNotNull { ch ->
        val source = ch.audioUrl ?: return@mapNotNull null
        PlayableItem(
            id = playableId(PlayableKind.AUDIOBOOK_CHAPTER, ch.id),
            kind = PlayableKind.AUDIOBOOK_CHAPTER,
            title = ch.title,
            source = source,
            subtitle = book.title,
            artwork = book.cover,
            durationMs = ch.durationSeconds?.let { it * 1000L },
            ref = PlayableRef(
                RecordKind.CHAPTER, ch.id, parentId = book.id, bookSlug = book.slug,
                chapterNumber = ch.number.toLong(),
            ),
        )
    }
