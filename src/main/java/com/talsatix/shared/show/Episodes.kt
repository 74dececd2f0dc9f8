/*
 * Episode progress and labels: the played / in-progress / unplayed state derived from a stored
 * position, the position a "mark played" writes, and what kind of episode a row shows.
 */
package com.talsatix.shared.show

import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.RecordKind

/** Where the listener stands in an episode. */
sealed class EpisodeState {
    data object Unplayed : EpisodeState()

    data object Played : EpisodeState()

    /** Started: [fraction] of it heard (0 when the length is unknown), [leftMs] still to go when known. */
    data class InProgress(val fraction: Float, val leftMs: Long?) : EpisodeState()
}

/** A position this close to the end counts as played. */
private const val END_SLACK_MS = 30_000L

/** A position before this counts as not started. */
private const val START_SLACK_MS = 1_000L

/**
 * The state of a stored position: completed, or within 30 s of the end, is Played; under a
 * second in is Unplayed; anything else is InProgress.
 */
fun episodeState(positionMs: Long, durationMs: Long?, completed: Boolean): EpisodeState {
    if (completed) return EpisodeState.Played
    if (positionMs < START_SLACK_MS) return EpisodeState.Unplayed
    val d = durationMs?.takeIf { it > 0 }
    if (d != null && positionMs >= d - END_SLACK_MS) return EpisodeState.Played
    return EpisodeState.InProgress(
        fraction = if (d == null) 0f else (positionMs.toFloat() / d).coerceIn(0f, 1f),
        leftMs = d?.let { it - positionMs },
    )
}

/**
 * The position a mark writes for episode [id] of show [parentId]: played puts it at its end
 * (the known length, else where it stood) and completed; unplayed puts it back at the start.
 * The length is [durationMs], else the stored one of [existing].
 */
fun markInput(id: String, parentId: String?, played: Boolean, existing: PositionInput?, durationMs: Long?): PositionInput {
    val length = durationMs ?: existing?.durationMs
    return PositionInput(
        kind = RecordKind.EPISODE,
        id = id,
        parentId = parentId ?: existing?.parentId,
        positionMs = if (played) length ?: existing?.positionMs ?: 0L else 0L,
        durationMs = length,
        completed = played,
    )
}

/** What kind of episode: a trailer, a bonus, or a normal one. */
enum class EpisodeKind { NORMAL, TRAILER, BONUS }

/** An episode's row facts: its kind, season and number, and length in seconds. */
data class EpisodeMeta(val kind: EpisodeKind, val season: Int?, val number: Int?, val seconds: Long?)

/** The row facts of [episode]; the kind comes from its feed type ("trailer", "bonus"; else normal). */
fun episodeMeta(episode: CatalogEpisode): EpisodeMeta = EpisodeMeta(
    kind = when (episode.episodeType?.lowercase()) {
        "trailer" -> EpisodeKind.TRAILER
        "bonus" -> EpisodeKind.BONUS
        else -> EpisodeKind.NORMAL
    },
    season = episode.season,
    number = episode.number,
    seconds = episode.durationSeconds,
)
