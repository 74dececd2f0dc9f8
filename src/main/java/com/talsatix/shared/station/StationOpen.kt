/*
 * The rules of opening a station from any row: the plan for a tap, the lookup step, how player
 * updates settle an attempt, its phase and deadlines, the status line a surface shows, and the
 * log lines each step writes. The app's StationOpener carries these decisions out.
 */
package com.talsatix.shared.station

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.playableId

/** An attempt that has not played after this long shows the SLOW phase. */
const val OPEN_SLOW_MS = 6_000L

/** An attempt that has not played after this long fails as STUCK. */
const val OPEN_STUCK_MS = 20_000L

/** The already-known display facts of the row a station was opened from. */
data class StationHint(val name: String?, val artwork: String?)

/** A hint from a row's [name] and [artwork]; null when it knows neither. */
fun stationHint(name: String?, artwork: String?): StationHint? =
    if (name.isNullOrBlank() && artwork.isNullOrBlank()) null else StationHint(name?.takeIf { it.isNotBlank() }, artwork)

/** Where an open came from: the station already playing, a row that knew the station, or a lookup by slug. */
enum class OpenVia { PLAYING, ROW, LOOKUP }

/** How an open ended up: playing, or why it could not. */
enum class OpenResult { PLAY, NOT_FOUND, NO_STREAM, OFFLINE, UNAVAILABLE }

/** Why an attempt failed. */
enum class OpenFail { NOT_FOUND, NO_STREAM, OFFLINE, UNAVAILABLE, STUCK, PLAYER }

/** Who ended an attempt before it played. */
enum class OpenCancel { TAP, STOP, OTHER }

/** Where an attempt stands: looking the station up, or waiting for the player. */
enum class OpenStep { LOOKUP, PLAYER }

/** The phase a surface renders for an attempt. */
enum class OpenPhase { CONNECTING, SLOW, FAILED }

/** The station page lookup's state, one to one with the detail read's. */
enum class LookupRead { LOADING, OK, NOT_FOUND, OFFLINE, UNAVAILABLE }

/**
 * One open attempt. [token] numbers attempts; [title]/[artwork] are what the surface shows;
 * [item] is null until the station is resolved; [fromMediaId] is what played before it;
 * [fail] is set once it failed.
 */
data class Opening(
    val token: Long,
    val slug: String,
    val via: OpenVia,
    val title: String?,
    val artwork: String?,
    val item: PlayableItem?,
    val fromMediaId: String?,
    val startedAtMs: Long,
    val step: OpenStep,
    val fail: OpenFail?,
)

/** What a tap on a station does. */
sealed class OpenPlan {
    /** The station is already playing: just show the player. */
    data object ShowPlayer : OpenPlan()

    /** The row knew the station and it has a stream: play [item] now. */
    data class PlayKnown(val item: PlayableItem) : OpenPlan()

    /** Nothing can be opened; [result] says why. */
    data class Refuse(val via: OpenVia, val result: OpenResult) : OpenPlan()

    /** Look the station up by [slug] first. */
    data class Lookup(val slug: String) : OpenPlan()
}

/** What a lookup result means for the attempt. */
sealed class LookupStep {
    data object Wait : LookupStep()
    data class Play(val item: PlayableItem) : LookupStep()
    data class Fail(val result: OpenResult) : LookupStep()
}

/** What a player update means for the attempt. */
sealed class PlayerEvent {
    data object Keep : PlayerEvent()
    data object Done : PlayerEvent()
    data class Fail(val fail: OpenFail) : PlayerEvent()
    data class Cancel(val by: OpenCancel) : PlayerEvent()
}

/**
 * The plan for opening [slug]: the player is shown when [playing] is already this station (the
 * [known] station's item, or else the slug's); a [known] station plays at once (or is refused
 * without a stream); an invalid slug is refused as not found; anything else is looked up.
 */
fun planOpen(slug: String, known: CatalogStation?, playing: PlayableItem?): OpenPlan {
    val same = playing != null && playing.kind == PlayableKind.RADIO && if (known != null) {
        playing.id == playableId(PlayableKind.RADIO, known.id)
    } else {
        slug.isNotEmpty() && playing.stationSlug.equals(slug, ignoreCase = true)
    }
    if (same) return OpenPlan.ShowPlayer
    if (known != null) {
        return stationPlayable(known, emptyMap())?.let { OpenPlan.PlayKnown(it) }
            ?: OpenPlan.Refuse(OpenVia.ROW, OpenResult.NO_STREAM)
    }
    if (!isStationSlug(slug)) return OpenPlan.Refuse(OpenVia.LOOKUP, OpenResult.NOT_FOUND)
    return OpenPlan.Lookup(slug)
}

/**
 * The lookup's next step: wait while loading (or before a record arrived), play the record's
 * stream, or fail: a record without a stream is NO_STREAM, and a failed read fails with its cause.
 */
fun lookupStep(read: LookupRead, card: StationRecord?): LookupStep = when (read) {
    LookupRead.LOADING -> LookupStep.Wait
    LookupRead.OK -> when (card) {
        null -> LookupStep.Wait
        else -> stationPlayable(card.station, emptyMap())?.let { LookupStep.Play(it) }
            ?: LookupStep.Fail(OpenResult.NO_STREAM)
    }
    LookupRead.NOT_FOUND -> LookupStep.Fail(OpenResult.NOT_FOUND)
    LookupRead.OFFLINE -> LookupStep.Fail(OpenResult.OFFLINE)
    LookupRead.UNAVAILABLE -> LookupStep.Fail(OpenResult.UNAVAILABLE)
}

/**
 * What the player's [now] means for attempt [o] once its item is playing (step PLAYER): its own
 * item playing ends the attempt; its own item in error fails it, unless the error may predate the
 * attempt ([staleError]); another item than the attempt's and the one before it cancels it.
 */
fun onPlayer(o: Opening, now: NowState?, staleError: Boolean): PlayerEvent {
    val item = o.item ?: return PlayerEvent.Keep
    if (o.step != OpenStep.PLAYER || now == null) return PlayerEvent.Keep
    if (now.mediaId == item.id) {
        return when {
            now.error -> if (staleError) PlayerEvent.Keep else PlayerEvent.Fail(OpenFail.PLAYER)
            now.playing && !now.buffering -> PlayerEvent.Done
            else -> PlayerEvent.Keep
        }
    }
    return if (now.mediaId != o.fromMediaId) PlayerEvent.Cancel(OpenCancel.OTHER) else PlayerEvent.Keep
}

/** Whether attempt [o] is past its deadline at [nowMs] without having failed. */
fun expired(o: Opening, nowMs: Long): Boolean = o.fail == null && nowMs - o.startedAtMs >= OPEN_STUCK_MS

/** The phase of [o] at [nowMs]: FAILED once failed, SLOW after [OPEN_SLOW_MS], else CONNECTING. */
fun phaseOf(o: Opening, nowMs: Long): OpenPhase = when {
    o.fail != null -> OpenPhase.FAILED
    nowMs - o.startedAtMs >= OPEN_SLOW_MS -> OpenPhase.SLOW
    else -> OpenPhase.CONNECTING
}

/** Milliseconds until the next deadline of [o] (SLOW, then STUCK; 0 when past both), or null once it failed. */
fun nextDeadlineMs(o: Opening, nowMs: Long): Long? {
    if (o.fail != null) return null
    val age = nowMs - o.startedAtMs
    return when {
        age < OPEN_SLOW_MS -> OPEN_SLOW_MS - age
        age < OPEN_STUCK_MS -> OPEN_STUCK_MS - age
        else -> 0L
    }
}

/** The failure a refused [result] marks the attempt with; null for PLAY. */
fun openFailOf(result: OpenResult): OpenFail? = when (result) {
    OpenResult.PLAY -> null
    OpenResult.NOT_FOUND -> OpenFail.NOT_FOUND
    OpenResult.NO_STREAM -> OpenFail.NO_STREAM
    OpenResult.OFFLINE -> OpenFail.OFFLINE
    OpenResult.UNAVAILABLE -> OpenFail.UNAVAILABLE
}

/** Whether Retry can help a [fail]: not for a station that is missing or has no stream. */
fun canRetry(fail: OpenFail): Boolean = fail != OpenFail.NOT_FOUND && fail != OpenFail.NO_STREAM

/** The log line of one open: `open slug=<slug> via=<via> result=<result>`. */
fun openLine(slug: String, via: OpenVia, result: OpenResult): String =
    "open slug=$slug via=${via.name} result=${result.name}"

/** The log line of [event] in attempt [o]: its token, step, origin and age in ms. */
fun openingLine(o: Opening, event: String, nowMs: Long): String =
    "attempt=${o.token} $event step=${o.step.name} via=${o.via.name} ms=${(nowMs - o.startedAtMs).coerceAtLeast(0)}"

/** Whether the surface shows [opening] in place of what plays: it is open and the player is not on its item. */
fun isProvisional(opening: Opening?, now: NowState?): Boolean =
    opening != null && (opening.item == null || now?.mediaId != opening.item.id)

/**
 * The now row a surface shows: [now] itself, or while [opening] is provisional, the opening's
 * station (its title, or the slug, and artwork) as a live item that is not playing yet.
 */
fun shownNow(opening: Opening?, phase: OpenPhase?, now: NowState?): NowState? {
    if (opening == null || phase == null || !isProvisional(opening, now)) return now
    return NowState(
        mediaId = opening.item?.id ?: opening.fromMediaId.orEmpty(),
        kind = PlayableKind.RADIO,
        title = opening.title ?: opening.slug,
        artwork = opening.artwork,
        buffering = opening.fail == null,
    )
}

/** What the status line says. */
enum class StatusLine { CONNECTING, SLOW, BUFFERING, STUCK, NOT_FOUND, NO_STREAM, OFFLINE, UNAVAILABLE }

/**
 * The status line for [opening] in [phase]: the failure's cause once failed, SLOW or CONNECTING
 * while pending; without an opening, BUFFERING while a live [now] buffers; else nothing.
 */
fun statusLine(opening: Opening?, phase: OpenPhase?, now: NowState?): StatusLine? {
    if (opening == null) {
        return if (now != null && now.kind == PlayableKind.RADIO && now.buffering) StatusLine.BUFFERING else null
    }
    return when (opening.fail) {
        OpenFail.NOT_FOUND -> StatusLine.NOT_FOUND
        OpenFail.NO_STREAM, OpenFail.PLAYER -> StatusLine.NO_STREAM
        OpenFail.OFFLINE -> StatusLine.OFFLINE
        OpenFail.UNAVAILABLE -> StatusLine.UNAVAILABLE
        OpenFail.STUCK -> StatusLine.STUCK
        null -> if (phase == OpenPhase.SLOW) StatusLine.SLOW else StatusLine.CONNECTING
    }
}
