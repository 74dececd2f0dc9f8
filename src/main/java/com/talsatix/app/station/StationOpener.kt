package com.talsatix.app.station

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.DetailRead
import com.talsatix.app.detail.DetailState
import com.talsatix.app.home.ScreenCache
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.station.LookupRead
import com.talsatix.shared.station.LookupStep
import com.talsatix.shared.station.OpenCancel
import com.talsatix.shared.station.OpenFail
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.OpenPlan
import com.talsatix.shared.station.OpenResult
import com.talsatix.shared.station.OpenStep
import com.talsatix.shared.station.OpenVia
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.PlayerEvent
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.expired
import com.talsatix.shared.station.nextDeadlineMs
import com.talsatix.shared.station.onPlayer
import com.talsatix.shared.station.openingLine
import com.talsatix.shared.station.phaseOf
import com.talsatix.shared.station.planOpen
import com.talsatix.shared.station.lookupStep
import com.talsatix.shared.station.openFailOf
import com.talsatix.shared.station.openLine
import com.talsatix.shared.station.isStationSlug
import com.talsatix.shared.station.stationInfoKey
import com.talsatix.shared.station.stationInfoRequest
import com.talsatix.shared.station.parseStationPage
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.strings.OcStr
import java.util.concurrent.Executor

/** Opens stations from any row: a known item plays at once, an unknown
 *  slug is looked up first, and a failed open is reported and logged. */
class StationOpener(
    private val lookup: DetailRead<StationRecord>,
    private val log: (tag: String, line: String) -> Unit,
    private val nowMs: () -> Long = { ocNowMs() },
) {
    companion object {
        /** Builds an opener whose lookup reads station pages through a
         *  [DetailRead]. */
        fun create(
            cache: ScreenCache,
            transport: SyncTransport,
            io: Executor,
            net: Executor,
            main: Executor,
            nowMs: () -> Long,
            log: (tag: String, line: String) -> Unit,
            origin: String = "https://stations.example",
        ) = StationOpener(
            lookup = DetailRead(
                "OcStation",
                "STATION_LOOKUP",
                cache, transport,
                io, net, main, nowMs, log,
                { slug -> stationInfoKey(slug) },
                { slug, etag -> stationInfoRequest(slug, etag) },
                { p -> parseStationPage(p, origin) },
                { 1 },
            ),
            log = log,
            nowMs = nowMs,
        )
    }
    /** Everything about the current open attempt. `opening == null` =
     *  nothing pending. */
    var opening by mutableStateOf<Opening?>(null)
        private set

    /** The rendered phase, advanced by [tick]; transitions put a line
     *  in the log. */
    var phase by mutableStateOf<OpenPhase?>(null)
        private set

    // Registered once; settle() itself skips publishes that no longer fit the current attempt.
    init {
        // every lookup result is handled by settle()
        lookup.onPublish = ::settle
    }

    private class Last(
        val slug: String,
        val known: CatalogStation?,
        val host: OpenHost,
        /** Just the already-known display facts of the caller's row,
         *  or null. */
        val hint: StationHint?,
    )

    // Outlives end and fail so that Retry can repeat the last attempt after it failed or was
    // cancelled. Retry does nothing until one open has happened.
    private var last: Last? = null

    private var seq = 0L

    /** Item id of a pending attempt that a new attempt replaces; the new
     *  attempt starts from it instead of what the host is playing. */
    private var heldId: String? = null

    /** Set while a player error may still belong to the stream playing
     *  before this attempt; cleared once the attempt's own item plays
     *  without error. */
    private var staleError = false

    // A fresh open passes what the host is playing now, so the plan can simply show the player.
    fun open(slug: String, known: CatalogStation?, host: OpenHost, hint: StationHint? = null) =
        launch(slug, known, host, hint, host.playing())

    /** The opening line's Retry: the same attempt, knocking again. */
    fun retry() {
        val l = last ?: return
        // Passes null for playing, so the plan for a retry never depends on what the host is
        // playing at that moment.
        launch(l.slug, l.known, l.host, l.hint, playing = null)
    }

    /** Ends the pending attempt, logging who cancelled it. */
    fun cancel(by: OpenCancel) = end("cancel by=${by.name}")

    /** Now-playing changed. The decision is `onPlayer`; this function
     *  only carries it out. */
    fun onNow(now: NowState?) {
        val o = opening ?: return
        // Player updates after a fail are ignored, so the failure cause is never overwritten.
        if (o.fail != null) return // a failed attempt stays as it is
        // clear staleError before deciding, once our own item plays without error
        if (staleError && now != null && now.mediaId == o.item?.id && !now.error) staleError = false
        when (val e = onPlayer(o, now, staleError)) {
            is PlayerEvent.Fail -> fail(e.fail)
            PlayerEvent.Done -> end("done")
            is PlayerEvent.Cancel -> end("cancel by=${e.by.name}")
            PlayerEvent.Keep -> {}
        }
    }

    /** When `tick` should visit the opener next, or null when no attempt
     *  is open. */
    fun nextTickMs(): Long? = opening?.let { nextDeadlineMs(it, nowMs()) }

    /** Fails an attempt past its deadline, otherwise advances and logs
     *  its phase. */
    fun tick() {
        val o = opening ?: return
        if (o.fail != null) return // a failed attempt stays as it is
        // The deadline is checked before the phase, so an expired attempt fails and never advances
        // to a later phase.
        if (expired(o, nowMs())) {
            // a player stuck on the attempt is stopped before it fails
            if (o.step == OpenStep.PLAYER) last?.host?.let { it.stop() }
            // The phase is not advanced after a fail, because fail() has already set FAILED.
            fail(OpenFail.STUCK); return
        }
        val p = phaseOf(o, nowMs())
        // Logs and writes state only on a change, so repeated ticks in the same phase stay silent.
        if (p != phase) {
            phase = p
            log("OcOpening", openingLine(o, "phase=${p.name}", nowMs()))
        }
    }

    private fun launch(
        slug: String,
        known: CatalogStation?,
        host: OpenHost,
        hint: StationHint?,
        playing: PlayableItem?,
    ) {
        // a pending attempt hands its item on as the held id
        heldId = if (opening?.fail == null) opening?.item?.id else null
        // a pending attempt is replaced and logged as cancelled
        opening?.let { if (it.fail == null) end("cancel by=TAP") }
        // Also clears a failed attempt, which end() left in place, without logging it as
        // cancelled. The old lookup is closed before a new one can open.
        opening = null; phase = null; lookup.close()
        last = Last(slug, known, host, hint)
        when (val plan = planOpen(slug, known, playing)) {
            // Nothing is opened here, so no attempt is tracked and no deadline applies.
            OpenPlan.ShowPlayer -> {
                say(slug, OpenVia.PLAYING, OpenResult.PLAY)
                host.resume(); host.showPlayer()
            }
            is OpenPlan.PlayKnown -> {
                // begin() runs before play(), so an update caused by play() already finds the
                // attempt.
                begin(slug, OpenVia.ROW, host, plan.item.title, plan.item.artwork, plan.item, OpenStep.PLAYER)
                host.showPlayer()
                say(slug, OpenVia.ROW, OpenResult.PLAY)
                host.play(plan.item)
            }
            is OpenPlan.Refuse -> {
                // nothing opened: show the station's name and logo from
                // the hint or the catalog
                begin(slug, plan.via, host, hint?.name ?: known?.name, hint?.artwork ?: known?.logo, null, OpenStep.LOOKUP)
                host.showPlayer()
                refuse(slug, plan.via, plan.result, host)
            }
            is OpenPlan.Lookup -> {
                // The title and artwork come from the hint only, because no catalog station is
                // known on this path.
                begin(slug, OpenVia.LOOKUP, host, hint?.name, hint?.artwork, null, OpenStep.LOOKUP)
                host.showPlayer()
                // the result arrives in settle()
                lookup.open("s/${plan.slug.lowercase()}")
            }
        }
    }

    private fun begin(slug: String, via: OpenVia, host: OpenHost, title: String?, artwork: String?,
                      item: PlayableItem?, step: OpenStep) {
        // Every begin, including a retry, gets a fresh sequence number, so log lines of successive
        // attempts stay apart.
        seq++
        // without a held id, start from what the host is playing now
        val held = heldId ?: host.playing()?.id
        val o = Opening(seq, slug, via, title, artwork, item, held, nowMs(), step, null)
        opening = o
        // the item is already playing: its errors may predate this attempt
        staleError = item != null && item.id == o.fromMediaId
        // Every attempt starts at CONNECTING, whatever its step.
        phase = OpenPhase.CONNECTING
        log("OcOpening", openingLine(o, "begin", nowMs()))
    }

    private fun end(event: String) {
        val o = opening
        // Clears a failed attempt as well as a pending one, and logs only when one existed.
        opening = null; phase = null; lookup.close()
        if (o != null) log("OcOpening", openingLine(o, event, nowMs()))
    }

    private fun fail(f: OpenFail) {
        // Without an attempt there is nothing to fail. A failed attempt stays in opening until a
        // new launch or a cancel replaces it.
        val o = opening ?: return
        val dead = o.copy(fail = f)
        opening = dead
        phase = OpenPhase.FAILED
        // the attempt's lookup ends with it
        lookup.close()
        log("OcOpening", openingLine(dead, "phase=FAILED fail=${f.name}", nowMs()))
    }

    /** The lookup card published: play the resolved item, refuse when
     *  the lookup failed, or keep waiting. */
    fun settle() {
        val o = opening ?: return
        // last is set in launch before begin, so any opening has a host. This only guards the
        // first-ever publish.
        val host = last?.host ?: return
        // settle runs on every publish. Once the item is resolved or the attempt has failed, a
        // later publish changes nothing.
        if (o.step != OpenStep.LOOKUP || o.fail != null) return
        val card = lookup.ui.value
        // Maps every card state one to one; a new DetailState must be added here.
        val read = when (lookup.ui.state) {
            DetailState.LOADING -> LookupRead.LOADING
            DetailState.OK -> LookupRead.OK
            DetailState.NOT_FOUND -> LookupRead.NOT_FOUND
            DetailState.OFFLINE -> LookupRead.OFFLINE
            DetailState.UNAVAILABLE -> LookupRead.UNAVAILABLE
        }
        when (val plan = lookupStep(read, card)) {
            LookupStep.Wait -> return
            is LookupStep.Play -> {
                // The lookup ends once an item is resolved; playback is tracked through onNow from
                // here on.
                lookup.close()
                // keep the opening's artwork when the item has none
                val after = o.copy(title = plan.item.title, artwork = plan.item.artwork ?: o.artwork, item = plan.item, step = OpenStep.PLAYER)
                // Stored before play() so that now-playing updates are measured against the
                // resolved item and the PLAYER step.
                opening = after
                log("OcOpening", openingLine(after, "resolve", nowMs()))
                say(o.slug, OpenVia.LOOKUP, OpenResult.PLAY)
                host.play(plan.item)
            }
            is LookupStep.Fail -> {
                // a record that came back shows its own name and logo
                if (card != null) opening = o.copy(title = card.station.name, artwork = card.station.logo ?: o.artwork)
                // Closed on a refusal too, so the failed lookup publishes no more.
                lookup.close()
                refuse(o.slug, OpenVia.LOOKUP, plan.result, host)
            }
        }
    }

    private fun refuse(slug: String, via: OpenVia, result: OpenResult, host: OpenHost) {
        say(slug, via, result)
        // Only results that openFailOf maps to a fail mark the attempt failed. Any other result
        // leaves the opening as it was.
        openFailOf(result)?.let { fail(it) }
        // hosts that don't show the opening get a message instead
        if (!host.showsOpening) {
            host.say(when (result) {
                OpenResult.NO_STREAM -> OcStr.station_no_stream
                OpenResult.OFFLINE -> OcStr.station_offline
                OpenResult.UNAVAILABLE -> OcStr.station_unavailable
                else -> OcStr.station_not_found_desc
            })
        }
    }

    /** Logs every open's slug, origin and result; a slug that fails the
     *  slug check is logged as "invalid". */
    private fun say(slug: String, via: OpenVia, result: OpenResult) =
        log("OcStation", openLine(if (isStationSlug(slug)) slug else "invalid", via, result))
}
