package com.talsatix.app.nearby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.NoPlaceTally
import com.talsatix.app.home.PlaceTally
import com.talsatix.app.home.ScreenCache
import com.talsatix.app.home.exchangeLeg
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.nearby.GeoPoint
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.NearbyMode
import com.talsatix.shared.nearby.NearbyStation
import com.talsatix.shared.nearby.NearbyWindow
import com.talsatix.shared.nearby.StationTab
import com.talsatix.shared.nearby.nearbyCacheKey
import com.talsatix.shared.nearby.nearbyFresh
import com.talsatix.shared.nearby.nearbyMode
import com.talsatix.shared.nearby.nearbyRequest
import com.talsatix.shared.nearby.parseNearbyWindow
import com.talsatix.shared.nearby.parsePoint
import com.talsatix.shared.nearby.pointText
import com.talsatix.shared.nearby.roundPoint
import com.talsatix.shared.nearby.stationTab
import com.talsatix.shared.nearby.useSettingAfter
import com.talsatix.shared.platform.ocSleepMs
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor

private const val LOCAL_CURSOR = "local:"
/**
 * Milliseconds, matching the Ms convention of timeoutMs in LocationSource.
 */
private const val SHORT_RETRY_MS = 1500L

/**
 * Drives the nearby strip and the nearby list: paints local or cached
 * stations first and asks the network only when those are missing or stale.
 * Location is read only while nearby is showing.
 */
class NearbyController(
    private val cache: ScreenCache,
    private val settings: DeviceSettings,
    private val source: LocationSource,
    private val transport: SyncTransport,
    private val io: Executor,
    private val net: Executor,
    private val main: Executor,
    private val nowMs: () -> Long,
    private val log: (String, String) -> Unit,
    private val origin: String = "https://radio.example",
    private val pause: (Long) -> Unit = { ocSleepMs(it) },
    private val places: PlaceTally = NoPlaceTally,
    private val localNearby: LocalNearby = NoLocalNearby,
) {
    var ui by mutableStateOf(NearbyUi())
        private set

    var list by mutableStateOf(NearbyUi())
        private set

    var tab by mutableStateOf(StationTab.RANKED)
        private set

    // Whether the stored settings have been read yet; until then decisions
    // wait for start().
    private var loaded = false

    // A tap made before the settings read finished beats the stored value.
    private var tabTouched = false

    // MIN_VALUE makes the first fix of the process always due.
    private var askedOnce = false
    private var lastFixAtMs = Long.MIN_VALUE
    private var wantPoint: GeoPoint? = null
    private var wantedForce = false
    private var loading = false

    // Explicit use setting, persisted under nearby.use; null until read or set.
    private var use: String? = null
    private var useTouched = false
    private var pendingForce = false

    // Last rounded point this device used; persisted under nearby.point.
    private var storedPoint: GeoPoint? = null

    // Generation for the strip: an older leg that lands late is dropped.
    private var ticket = 0

    // Strip's own resume cursor and basis — the list inherits both on open.
    private var stripCursor: String? = null
    private var stripPoint: GeoPoint? = null

    // Nearby list modal.
    private var listOpen = false
    private var listExtended = false
    private var listTicket = 0
    private var listCursor: String? = null
    private var listPoint: GeoPoint? = null
    private var listPages = 1
    private var localAll: List<NearbyStation>? = null

    private fun say(line: String) = log("OcLocal", line)

    // Nearby work only runs while its tab or the list is showing.
    private fun wanted(): Boolean = tab == StationTab.NEARBY || listOpen

    private fun keyWord(p: GeoPoint?): String = if (p == null) "auto" else "point"

    /**
     * Reads the stored settings off the main thread once, then decides;
     * later calls just refresh.
     */
    fun start() {
        if (loaded) {
            refresh()
            return
        }
        if (loading) return
        loading = true
        io.execute {
            val u = settings.get("nearby.use")
            val p = settings.get("nearby.point")
            val t = settings.get("home.stationTab")
            // A permission revoked since last run forgets the counted places, and says nothing
            // when there were none.
            if (!source.hasPermission()) forgetPlaces("revoked", quietWhenEmpty = true)
            main.execute {
                // A setUse made while the read was in flight wins over the stored value.
                if (!useTouched) use = u
                storedPoint = parsePoint(p)
                if (!tabTouched) tab = stationTab(t)
                loaded = true
                loading = false
                say("tab stored=${tab.wire}")
                if (u != null) say("use setting=$u")
                // Forces requested before loading finished are merged. When nearby is not showing
                // they are kept in wantedForce until pickTab opens it.
                val force = pendingForce || wantedForce
                pendingForce = false
                wantedForce = false
                if (wanted()) decide(force) else {
                    wantedForce = force
                    say("lazy tab=ranked")
                }
            }
        }
    }

    /** Re-runs the decision while nearby is showing: cache first. */
    fun refresh() {
        if (!loaded) {
            start()
            return
        }
        if (wanted()) decide(false)
    }

    /**
     * Back online: retries the strip once while it shows an error or cached
     * rows. Already verified, never asks.
     */
    fun onReachability(reachability: Reachability) {
        if (reachability != Reachability.ONLINE || !loaded || !wanted()) return
        // Only a failed or cached strip is retried, and never with force, so no new fix is taken
        // from here.
        if (ui.state == NearbyState.FAILED || ui.fromCache) decide(false)
    }

    /**
     * Result of the permission prompt: stores the use setting it implies and
     * decides again, forcing a fix when granted. A denial forgets the
     * counted places.
     */
    fun onPermission(granted: Boolean, blocked: Boolean) {
        say("permission result=" + when {
            granted -> "granted"
            blocked -> "blocked"
            else -> "denied"
        })
        // Only a denial forgets places; a grant keeps them.
        if (!granted) io.execute { forgetPlaces("denied", quietWhenEmpty = false) }
        setUse(useSettingAfter(granted))
        redo(granted)
    }

    /** Turns location use off and forgets the stored point and the counted places. */
    fun stopUsingLocation() {
        setUse("off")
        storedPoint = null
        // Lets an open list follow the strip again, since the strip will change basis.
        listExtended = false
        io.execute {
            settings.put("nearby.point", "")
            forgetPlaces("stop", quietWhenEmpty = false)
        }
        redo(false)
    }

    fun hasPermission(): Boolean = source.hasPermission()

    private fun redo(force: Boolean) {
        if (loaded) {
            // The OR keeps an earlier pending force rather than clearing it with false.
            if (wanted()) decide(force) else wantedForce = wantedForce || force
        } else {
            pendingForce = pendingForce || force
            start()
        }
    }

    private fun setUse(value: String) {
        use = value
        useTouched = true
        say("use setting=$value")
        io.execute { settings.put("nearby.use", value) }
    }

    fun pickTab(next: StationTab) {
        tab = next
        tabTouched = true
        say("tab stored=${next.wire}")
        io.execute { settings.put("home.stationTab", next.wire) }
        // Before loading finishes, start()'s own callback makes the decision instead.
        if (next == StationTab.NEARBY && loaded) {
            val force = wantedForce
            wantedForce = false
            decide(force)
        }
    }

    private fun decide(force: Boolean) {
        askedOnce = true
        // Every callback below compares against this value, so starting a new decision silently
        // discards whatever older ones still deliver.
        val t = ++ticket
        // A failed strip shows loading again while this attempt runs.
        if (ui.state == NearbyState.FAILED) ui = ui.copy(state = NearbyState.LOADING)
        val mode = nearbyMode(source.hasPermission(), use)
        if (mode != NearbyMode.DEVICE) {
            // No device basis: no location read, fetch only when the cache isn't fresh.
            showCached(t, null) { fresh -> if (!fresh) fetch(t, null) }
            return
        }
        val stored = storedPoint
        if (stored == null) {
            // No stored point yet: paint what is cached and take a fix.
            showCached(t, null) { }
            fix(t)
            return
        }
        // Paint the stored point; read the location again only when forced
        // or the last fix is old.
        showCached(t, stored) { fresh -> if (!fresh || force) fetch(t, stored) }
        // Runs alongside the stored-point paint. A moved point starts its own paint and fetch
        // under the same ticket.
        if (force || fixDue()) backgroundFix(t, stored)
    }

    private fun fixDue(): Boolean {
        val age = nowMs() - lastFixAtMs
        // An age outside 0 until 600000 ms means a fix is due. The first call subtracts
        // Long.MIN_VALUE, which wraps to a negative age, so it is due. A clock that went backwards
        // also gives a negative age and counts as due.
        return !(age in 0 until 600000L)
    }

    /** Takes a fix and, when it yields a point, stores it and shows stations around it. */
    private fun fix(t: Int) {
        // The time is stamped before the fix is requested, so a fix that yields no point still
        // holds off background fixes for ten minutes.
        lastFixAtMs = nowMs()
        source.fix(10000L) { raw, _ ->
            if (t != ticket) return@fix
            val p = raw?.let { roundPoint(it.lat, it.lng) }
            if (p == null) {
                // No point from the fix falls back to the auto basis.
                showCached(t, null) { fresh -> if (!fresh) fetch(t, null) }
                return@fix
            }
            say("point changed=true")
            remember(p)
            showCached(t, p) { fresh -> if (!fresh) fetch(t, p) }
        }
    }

    /** Background fix: switches point and refreshes only when it moved. */
    private fun backgroundFix(t: Int, shown: GeoPoint) {
        lastFixAtMs = nowMs()
        source.fix(10000L) { raw, _ ->
            if (t != ticket) return@fix
            val p = raw?.let { roundPoint(it.lat, it.lng) }
            // Points are compared after roundPoint, so a fix that rounds to the shown point reads
            // as unchanged.
            if (p != null && p != shown) {
                say("point changed=true")
                remember(p)
                showCached(t, p) { fresh -> if (!fresh) fetch(t, p) }
            } else {
                say("point changed=false")
                // Same place again counts as one more visit.
                if (p != null) countVisit(p)
            }
        }
    }

    private fun remember(p: GeoPoint) {
        storedPoint = p
        val text = pointText(p)
        io.execute { settings.put("nearby.point", text) }
        countVisit(p)
    }

    /** Counts a visit at this point off the main thread; a failing tally is ignored. */
    private fun countVisit(p: GeoPoint) {
        val text = pointText(p)
        io.execute {
            // A throwing tally skips the log line and does not reach the executor.
            val r = try {
                places.visit(text)
            } catch (e: RuntimeException) {
                return@execute
            }
            say("place visit counted=${r.counted} places=${r.places} kept=${r.kept}")
        }
    }

    /** Forgets the counted places; says nothing on an empty tally when asked to be quiet. */
    private fun forgetPlaces(reason: String, quietWhenEmpty: Boolean) {
        // A failure counts as zero removed, so with quietWhenEmpty it logs nothing.
        val n = try {
            places.forget()
        } catch (e: RuntimeException) {
            0
        }
        if (n > 0 || !quietWhenEmpty) say("place forget reason=$reason removed=$n")
    }

    /**
     * Paints local catalogue stations around the point, else the stored
     * answer, and calls [then] once with whether what was painted is fresh
     * (local rows count as fresh; a miss or a stale row does not).
     */
    private fun showCached(t: Int, point: GeoPoint?, then: (Boolean) -> Unit) {
        // Cleared first so that a local: cursor cannot page through rows from an earlier point
        // until new local rows are adopted.
        localAll = null
        if (point == null) {
            showStored(t, point, then)
            return
        }
        wantPoint = point
        io.execute {
            // Local catalogue rows win; the list then pages through them
            // without the network.
            val rows = localNearby.stations(point, 60)
            // No local rows means the stored network answer for this point is tried instead.
            if (rows.isEmpty()) {
                main.execute { if (t == ticket && point == wantPoint) showStored(t, point, then) }
            } else main.execute {
                if (t != ticket) return@execute
                // With 60 local rows this shows rows 0 to 11 with cursor local:12. loadMore then
                // adds 12 to 41 (local:42), then 42 to 59, after which 72 is at least 60 and the
                // cursor becomes null.
                adopt(NearbyWindow(NearbyBasis.POINT, rows.take(12), localCursor(rows, 12)), point, false)
                localAll = rows
                say("shown from=catalogue stations=${rows.size}")
                then(true)
            }
        }
    }

    private fun localCursor(all: List<NearbyStation>, shown: Int): String? =
        if (shown < all.size) "local:$shown" else null

    private fun showStored(t: Int, point: GeoPoint?, then: (Boolean) -> Unit) {
        val key = nearbyCacheKey(point)
        wantPoint = point
        io.execute {
            val row = cache.read(key)
            val window = row?.let { parseNearbyWindow(it.body, origin) }
            main.execute {
                if (t != ticket || point != wantPoint) return@execute
                // A row that does not parse counts as a miss, not as stale.
                val fresh = row != null && window != null && nearbyFresh(row.storedAtMs, nowMs())
                if (row != null && window != null) {
                    adopt(window, point, fromCache = !fresh)
                    say("shown from=stored")
                }
                say("cache key=${keyWord(point)} fresh=$fresh offline=false")
                then(fresh)
            }
        }
    }

    private fun fetch(t: Int, point: GeoPoint?) {
        val key = nearbyCacheKey(point)
        say("ask basis=${keyWord(point)} limit=12 page=1")
        val request = nearbyRequest(point, null, 12)
        net.execute {
            val first = exchangeLeg(transport, request, "NEARBY", nowMs) { say(it) }
            val firstBody = first.answer?.body
            var window = if (first.outcome == FetchOutcome.OK && firstBody != null)
                parseNearbyWindow(firstBody, origin) else null
            // An empty page that still has more is retried once after a pause.
            var body = firstBody
            var ms = first.ms
            var etag = first.answer?.etag
            // The retry's result replaces the first one outright, so a failed retry ends in
            // offline() even though the first page parsed.
            if (window != null && window.stations.isEmpty() && window.nextCursor != null) {
                say("short stations=0 retry=true")
                pause(1500L)
                val retry = exchangeLeg(transport, request, "NEARBY", nowMs) { say(it) }
                body = retry.answer?.body
                ms = retry.ms
                etag = retry.answer?.etag
                window = if (retry.outcome == FetchOutcome.OK && body != null)
                    parseNearbyWindow(body, origin) else null
            }
            // Only pages with stations are cached.
            val worth = window?.stations?.isNotEmpty() == true
            val fetchedBody = body
            val fetchedEtag = etag
            val fetchedMs = ms
            if (worth) io.execute {
                // worth implies window is non-null, and a window only exists when its body was
                // non-null, so the empty fallback is not reached.
                cache.put(key, fetchedEtag, fetchedBody ?: "")
                // offline() reads this key back to find the last answer that had stations.
                settings.put("nearby.lastKey", key)
            }
            main.execute {
                // The ticket check drops answers from older decisions. The point check also drops
                // an answer whose point was replaced within the same decision, for example when a
                // background fix moved the point while the stored-point fetch was in flight.
                if (t != ticket || point != wantPoint) return@execute
                if (window != null) {
                    say("answer basis=${window.basis.name.lowercase()} stations=${window.stations.size} more=${window.nextCursor != null} ms=$fetchedMs")
                    adopt(window, point, fromCache = false)
                    say("shown from=answer")
                } else offline(t)
            }
        }
    }

    /**
     * No answer: stations already shown are marked as cached; otherwise the
     * last stored answer is painted, and without one the strip fails.
     */
    private fun offline(t: Int) {
        // Rows already on screen are kept and only marked as cached. LOADING and FAILED fall
        // through to the last stored answer.
        if (ui.state == NearbyState.OK || ui.state == NearbyState.EMPTY) {
            ui = ui.copy(fromCache = true)
            say("cache key=${keyWord(stripPoint)} fresh=false offline=true")
            return
        }
        io.execute {
            val lastKey = settings.get("nearby.lastKey")
            val row = if (lastKey.isNullOrEmpty()) null else cache.read(lastKey)
            val window = row?.let { parseNearbyWindow(it.body, origin) }
            // The basis comes from the stored key itself.
            val lastPoint = lastKey?.takeIf { it.startsWith("nearby:p:") }
                ?.let { parsePoint(it.removePrefix("nearby:p:")) }
            main.execute {
                if (t != ticket) return@execute
                if (window != null) {
                    say("cache key=${keyWord(lastPoint)} fresh=false offline=true")
                    adopt(window, lastPoint, fromCache = true)
                } else ui = ui.copy(state = NearbyState.FAILED)
            }
        }
    }

    private fun adopt(window: NearbyWindow, point: GeoPoint?, fromCache: Boolean) {
        // Kept so that opening the list can resume from the strip's basis and cursor.
        stripCursor = window.nextCursor
        stripPoint = point
        ui = NearbyUi(
            state = if (window.stations.isEmpty()) NearbyState.EMPTY else NearbyState.OK,
            stations = window.stations,
            basis = window.basis,
            fromCache = fromCache,
            hasMore = window.nextCursor != null,
        )
        // While the list is open and not yet extended, it follows the new
        // strip content.
        if (listOpen && !listExtended) seedList()
    }

    // --- nearby list ------------------------------------------------------

    /**
     * Opens the list seeded from the strip's basis, cursor and stations,
     * then extends it page by page.
     */
    fun openList() {
        listOpen = true
        listExtended = false
        seedList()
        // When the tab never asked for nearby, opening the list makes the first decision.
        if (!loaded) start() else if (!askedOnce) decide(false)
    }

    fun closeList() {
        listOpen = false
        // A page landing after close fails the ticket check and is ignored.
        listTicket++
    }

    private fun seedList() {
        // Drops a page request still in flight for the list it replaces.
        listTicket++
        listCursor = stripCursor
        listPoint = stripPoint
        listPages = 1
        // The list starts as a copy of the strip with its paging flags reset.
        list = ui.copy(loadingMore = false, moreFailed = false)
    }

    /** Loads one more page with the list's own cursor, locally or from the network. */
    fun loadMore() {
        val cursor = listCursor ?: return
        // One page at a time; a request while loadingMore is ignored.
        if (!listOpen || list.loadingMore) return
        if (cursor.startsWith("local:")) {
            val all = localAll ?: return
            val from = cursor.removePrefix("local:").toIntOrNull() ?: return
            val seen = list.stations.mapTo(HashSet()) { it.station.id }
            // seen.add is false for ids already listed and for repeats within this page, so both
            // are dropped.
            val added = all.drop(from).take(30).filter { seen.add(it.station.id) }
            // From here on, strip updates no longer reseed the list.
            listExtended = true
            listPages++
            listCursor = localCursor(all, from + 30)
            list = list.copy(
                stations = list.stations + added,
                loadingMore = false,
                moreFailed = false,
                hasMore = listCursor != null,
            )
            return
        }
        val t = ++listTicket
        val point = listPoint
        list = list.copy(loadingMore = true, moreFailed = false)
        say("ask basis=${keyWord(point)} limit=30 page=${listPages + 1}")
        val request = nearbyRequest(point, cursor, 30)
        net.execute {
            val leg = exchangeLeg(transport, request, "NEARBY", nowMs) { say(it) }
            val body = leg.answer?.body
            val window = if (leg.outcome == FetchOutcome.OK && body != null)
                parseNearbyWindow(body, origin) else null
            main.execute {
                if (t != listTicket) return@execute
                if (window == null) {
                    // A failed page keeps the list and flags the failure.
                    list = list.copy(loadingMore = false, moreFailed = true)
                    return@execute
                }
                say("answer basis=${window.basis.name.lowercase()} stations=${window.stations.size} more=${window.nextCursor != null} ms=${leg.ms}")
                // Drops stations already listed, by id.
                val seen = list.stations.mapTo(HashSet()) { it.station.id }
                val added = window.stations.filter { seen.add(it.station.id) }
                listExtended = true
                listPages++
                listCursor = window.nextCursor
                list = list.copy(
                    stations = list.stations + added,
                    loadingMore = false,
                    moreFailed = false,
                    hasMore = window.nextCursor != null,
                )
            }
        }
    }
}
