/*
 * The desktop player: the queue, the now-playing state, transport, seeking and skipping, speed,
 * the sleep and sound seams, volume, the ring's spectrum, positions kept in LocalStore and the
 * session brought back from the last run, all over an AudioOutput that plays the streams.
 */
package com.talsatix.app.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.playback.BoostResult
import com.talsatix.app.playback.QueueOffer
import com.talsatix.app.playback.QueuePort
import com.talsatix.app.playback.ShowPlayback
import com.talsatix.app.playback.SleepController
import com.talsatix.app.playback.SleepPlayer
import com.talsatix.app.playback.SoundApplier
import com.talsatix.app.playback.SoundController
import com.talsatix.app.playback.StoredQueue
import com.talsatix.app.player.VolumeControl
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.library.playedEpisodeRecord
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.ListenClock
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueAction
import com.talsatix.shared.player.QueueRow
import com.talsatix.shared.player.QueueTarget
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.RingSpectrum
import com.talsatix.shared.player.SPEED_STEPS
import com.talsatix.shared.player.SeekBy
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.SkipLengths
import com.talsatix.shared.player.encodePlayable
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.positionKeyOf
import com.talsatix.shared.player.queueAccepts
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.LocalStore
import com.talsatix.shared.store.PositionInput
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import java.io.File
import java.util.concurrent.Executor

/**
 * The desktop [PlaybackPort], playing through [output]. Members are called on [main], where
 * device events and [schedule]d ticks are delivered too; store writes go to [io]. [monotonicMs]
 * is the clock of the listen clock; [skipLengths] the skip lengths in force. The [sleep] and
 * [sound] controllers, when given, are attached to this player. Positions, the stored queue and
 * the last-played item are kept under [account] in [store], and the last session is brought back
 * (paused) when the player is made and after [accountChanged], unless a guest's session plays on.
 */
class DesktopPlayback(
    private val output: AudioOutput,
    private val store: () -> LocalStore,
    private val account: () -> AccountId,
    private val io: Executor,
    private val main: Executor,
    private val schedule: (Long, Runnable) -> () -> Unit,
    private val monotonicMs: () -> Long,
    private val skipLengths: () -> SkipLengths,
    private val sleep: SleepController? = null,
    private val sound: SoundController? = null,
    private val log: (String) -> Unit = {},
) : PlaybackPort, QueuePort, SleepPlayer, SoundApplier, VolumeControl {

    /** One queue row: the item and whether it came from the auto tail or a "Playing from" list. */
    private data class Entry(val item: PlayableItem, val auto: Boolean = false, val context: Boolean = false)

    private var rows by mutableStateOf(emptyList<Entry>())
    private var current by mutableIntStateOf(-1)
    private var playing by mutableStateOf(false)
    private var buffering by mutableStateOf(false)
    private var error by mutableStateOf(false)
    private var ended by mutableStateOf(false)
    private var duration by mutableStateOf<Long?>(null)
    private var rate by mutableFloatStateOf(1f)
    /** The speed of the playing episode's show, over [rate]; null when the show sets none. */
    private var showRate by mutableStateOf<Float?>(null)
    private var restored by mutableStateOf(false)
    private var restoredAt by mutableStateOf(0L)

    /** The opened track of the current item; null before the first play, after a failure or a stop. */
    private var track: AudioTrack? = null

    /** Where the current item starts when its track is opened. */
    private var resumeMs = 0L

    /** Raised with each open, so events of an older track are ignored. */
    private var openSeq = 0
    private var warmed: Pair<PlayableItem, AudioTrack>? = null
    private var pauseAtEnd = false
    private var sleepLevel = 1f
    private var spectrumOn = false
    private var cancelTick: (() -> Unit)? = null
    private var lastRecordMs = 0L

    /** The account the loaded session belongs to. */
    private var sessionAccount: AccountId = account()

    private var listened = 0L
    private var listenSince: Long? = null

    private var levelState by mutableFloatStateOf(1f)
    private var mutedState by mutableStateOf(false)

    override var level: Float
        get() = levelState
        set(value) {
            levelState = value.coerceIn(0f, 1f)
            applyVolume()
        }

    override val muted: Boolean get() = mutedState

    /** The spectrum of what plays, for the Now Playing ring. */
    val spectrum: RingSpectrum = object : RingSpectrum {
        override fun start() {
            spectrumOn = true
        }

        override fun stop() {
            spectrumOn = false
        }

        override fun read(out: FloatArray, nowMs: Long) {
            val t = track
            if (!spectrumOn || !playing || t == null) out.fill(0f) else t.levels(out)
        }
    }

    /** Events of a warmed track until it is played. */
    private var warmEvents: Relay? = null

    override var autoUpNext: AutoUpNextActions? = null

    /** The per-show settings applied to each episode as it plays. */
    var showPlayback: ShowPlayback? = null

    override var onPlayer: ((item: PlayableItem?, playWhenReady: Boolean) -> Unit)? = null

    /** Told of each item heard to the end, after its position is kept as completed. */
    var onHeard: ((PlayableItem) -> Unit)? = null

    /** Told after a play is kept in the listening history, so views of it read it again. */
    var onRecorded: (() -> Unit)? = null

    override val listenClock = ListenClock { nowMs -> listened + (listenSince?.let { nowMs - it } ?: 0L) }

    init {
        restore(sessionAccount)
        sleep?.attach(this)
        sound?.attach(this)
    }

    // ---- state ------------------------------------------------------------------------------

    override val now: NowState?
        get() {
            val item = nowItem() ?: return null
            return NowState(
                mediaId = item.id,
                kind = item.kind,
                title = item.title,
                subtitle = item.subtitle,
                artwork = item.artwork,
                playing = playing,
                buffering = buffering,
                error = error,
                ended = ended,
                durationMs = if (item.kind.isLive) null else duration,
                speed = if (item.kind.isLive) 1f else showRate ?: rate,
                restored = restored,
                restoredPositionMs = restoredAt,
                index = current,
                count = rows.size,
            )
        }

    override val playingId: String? get() = nowItem()?.id

    override val previousItem: PlayableItem? get() = rows.getOrNull(current - 1)?.item

    override val queue: List<QueueRow>
        get() = rows.mapIndexed { i, e ->
            QueueRow(i, e.item.id, e.item.title, e.item.subtitle, e.item.artwork, e.auto, e.context)
        }

    override val queueCurrent: Int get() = current

    override val queueCount: Int get() = rows.size

    override val contextBookSlug: String?
        get() = rows.firstOrNull { it.context }?.item?.ref?.bookSlug

    override fun nowItem(): PlayableItem? = rows.getOrNull(current)?.item

    /** The item of queue row [index]; null outside the queue. */
    fun itemAt(index: Int): PlayableItem? = rows.getOrNull(index)?.item

    override fun positionMs(): Long = track?.positionMs() ?: resumeMs

    override fun goTo(): List<GoToTarget> {
        val item = nowItem() ?: return emptyList()
        val ref = item.ref
        return buildList {
            if (item.kind == PlayableKind.PODCAST_EPISODE && ref?.podcastSlug != null) {
                add(GoToTarget(GoToKind.SHOW, Screen.Show(ref.podcastSlug)))
                ref.episodeSlug?.let { add(GoToTarget(GoToKind.EPISODE, Screen.Episode(ref.podcastSlug, it))) }
            }
            if (item.kind == PlayableKind.AUDIOBOOK_CHAPTER) {
                ref?.bookSlug?.let { add(GoToTarget(GoToKind.BOOK, Screen.Book(it))) }
            }
            // A recording leads back to the station it was recorded from.
            if (isRecording(item)) item.stationSlug?.let { add(GoToTarget(GoToKind.STATION, Screen.PlayStation(it))) }
        }
    }

    // ---- transport --------------------------------------------------------------------------

    override fun toggle() {
        if (playing) {
            pause()
            return
        }
        val item = nowItem()
        if (item == null) {
            if (rows.isNotEmpty()) load(0, true, null)
            return
        }
        resume(item)
    }

    override fun stop() {
        val item = nowItem() ?: return
        record(item, completed = false)
        log("stop id=${item.id}")
        rows = emptyList()
        unload()
    }

    override fun pause() {
        val item = nowItem() ?: return
        if (!playing) return
        track?.pause()
        playing = false
        stopClock()
        stopTick()
        showPlayback?.refresh()
        record(item, completed = false)
        onPlayer?.invoke(item, false)
    }

    override fun skip(dir: SkipDir) {
        val item = nowItem() ?: return
        if (item.kind.isLive) return
        val lengths = skipLengths()
        val step = if (dir == SkipDir.BACK) -lengths.back * 1000L else lengths.forward * 1000L
        seek(item, positionMs() + step)
        log("skip dir=${dir.name} by=${kotlin.math.abs(step) / 1000}")
    }

    override fun setSpeed(speed: Float) {
        val item = nowItem()
        if (item != null && item.kind.isLive) return
        rate = speed.coerceIn(SPEED_STEPS.first(), SPEED_STEPS.last())
        showRate = null
        track?.setSpeed(rate)
        showPlayback?.refresh()
    }

    /** Plays at the show's own [speed]; null gives the listener's speed back. */
    fun setShowSpeed(speed: Float?) {
        showRate = speed
        if (nowItem()?.kind?.isLive == false) track?.setSpeed(speed ?: rate)
    }

    override fun seekTo(ms: Long, by: SeekBy) {
        val item = nowItem() ?: return
        if (item.kind.isLive) return
        seek(item, ms)
        log("seek by=${by.name}")
    }

    override fun seekToPlace(key: PositionKey, chapterId: String?, ms: Long): Boolean {
        val item = nowItem() ?: return false
        if (positionKeyOf(item) != key) return false
        if (chapterId != null && item.kind == PlayableKind.AUDIOBOOK_CHAPTER && item.ref?.id != chapterId) {
            // Another chapter of the same book: play that chapter's row from [ms].
            val at = rows.indexOfFirst { it.item.ref?.id == chapterId && positionKeyOf(it.item) == key }
            if (at < 0) return false
            load(at, playing, ms)
            return true
        }
        seek(item, ms)
        return true
    }

    // ---- play -------------------------------------------------------------------------------

    override fun play(items: List<PlayableItem>, startIndex: Int) {
        if (items.isEmpty()) return
        // A list of several items is the "Playing from" context; the auto tail stays after it.
        val context = items.size > 1
        val old = nowItem()
        rows = items.map { Entry(it, context = context) } +
            rows.filter { e -> e.auto && items.none { it.id == e.item.id } }
        load(startIndex.coerceIn(0, items.size - 1), true, null, old)
    }

    override fun playNow(item: PlayableItem) {
        val at = rows.indexOfFirst { it.item.id == item.id }
        if (at == current && at >= 0) {
            if (!playing) resume(item)
            return
        }
        if (at >= 0) {
            load(at, true, null)
            return
        }
        val to = current + 1
        rows = rows.take(to) + Entry(item) + rows.drop(to)
        load(to, true, null)
    }

    override fun warm(item: PlayableItem): Boolean {
        if (item.source.isBlank() || item.id == playingId) return false
        releaseWarm()
        val relay = Relay()
        warmEvents = relay
        warmed = item to output.open(sourceOf(item), item.durationMs, 0L, relay)
        return true
    }

    override fun releaseWarm() {
        warmed?.second?.close()
        warmed = null
        warmEvents = null
    }

    // ---- queue ------------------------------------------------------------------------------

    override fun tailIds(): Set<String> = rows.filter { it.auto }.map { it.item.id }.toSet()

    override fun contextIds(): Set<String> = rows.filter { it.context }.map { it.item.id }.toSet()

    override fun dropContext() {
        rows = rows.filterIndexed { i, e -> i <= current || !e.context }
        saveQueue()
    }

    override fun clearUpNext() {
        rows = rows.take(current + 1)
        saveQueue()
    }

    override fun playAt(index: Int) {
        if (index !in rows.indices) return
        load(index, true, null)
    }

    override fun move(from: Int, to: Int, action: QueueAction) {
        // Rows up to the current one stay where they are.
        if (from <= current || to <= current || from !in rows.indices || to !in rows.indices || from == to) return
        val next = rows.toMutableList()
        next.add(to, next.removeAt(from))
        rows = next
        log("queue move action=${action.name} from=$from to=$to")
        saveQueue()
    }

    override fun removeAt(index: Int) {
        if (index !in rows.indices) return
        if (index == current) {
            // The playing row goes: the next one plays in its place, or playback stops at the end.
            val hasNext = index + 1 < rows.size
            val wasPlaying = playing
            val gone = rows[index].item
            record(gone, completed = false)
            closeTrack()
            rows = rows.filterIndexed { i, _ -> i != index }
            if (hasNext) {
                load(index, wasPlaying, null, gone)
            } else {
                unload()
                saveQueue()
            }
            return
        }
        rows = rows.filterIndexed { i, _ -> i != index }
        if (index < current) current--
        saveQueue()
    }

    override fun enqueue(item: PlayableItem, where: QueueWhere, done: (EnqueueResult) -> Unit) {
        if (item.id == playingId) return done(EnqueueResult.CURRENT)
        if (!queueAccepts(item)) return done(EnqueueResult.REFUSED)
        insert(listOf(item), where)
        saveQueue()
        done(EnqueueResult.OK)
    }

    override fun offer(items: List<PlayableItem>, where: QueueWhere, done: (QueueOffer) -> Unit) {
        main.execute {
            // A session brought back is the live playlist too: "next" lands after its item.
            if (nowItem() == null) {
                // No live playlist: the caller writes the stored queue and tells [storedWritten].
                val empty = try {
                    store().queue(account()).isEmpty()
                } catch (e: RuntimeException) {
                    false
                }
                done(QueueOffer(if (empty) QueueTarget.STORED_EMPTY else QueueTarget.STORED, 0, true))
            } else {
                val added = insert(items.filter(::queueAccepts), where)
                saveQueue()
                done(QueueOffer(QueueTarget.PLAYLIST, added, true))
            }
        }
    }

    override fun setLibraryTail(items: List<PlayableItem>) {
        main.execute {
            val kept = rows.filterIndexed { i, e -> !e.auto || i <= current }
            val ids = kept.map { it.item.id }.toHashSet()
            rows = kept + items.filter { ids.add(it.id) }.map { Entry(it, auto = true) }
        }
    }

    override fun storedWritten() {
        // Only a player with no live playlist shows the stored queue.
        main.execute { if (nowItem() == null || (restored && !playing)) restore(account()) }
    }

    /** Puts [items] after the current row (NEXT) or before the auto tail (END); returns how many went in. */
    private fun insert(items: List<PlayableItem>, where: QueueWhere): Int {
        val ids = items.map { it.id }.toSet()
        // A row played before the playing one moves to its new place too; the playing row stays.
        val moved = rows.take(current.coerceAtLeast(0)).count { it.item.id in ids }
        val kept = rows.filterIndexed { i, e -> i == current || e.item.id !in ids }
        current -= moved
        val at = when (where) {
            QueueWhere.NEXT -> current + 1
            QueueWhere.END -> kept.indexOfFirst { it.auto }.let { if (it <= current) kept.size else it }
        }.coerceIn(0, kept.size)
        val add = items.filter { i -> kept.take(current + 1).none { it.item.id == i.id } }.distinctBy { it.id }
        rows = kept.take(at) + add.map { Entry(it) } + kept.drop(at)
        return add.size
    }

    // ---- account and session ----------------------------------------------------------------

    override fun accountChanged() {
        val next = account()
        if (next == sessionAccount) return
        nowItem()?.let { record(it, completed = false) }
        if (playing && sessionAccount == AccountId.DEVICE) {
            // A guest signing in keeps what plays: the session goes on as the account's own.
            sessionAccount = next
            nowItem()?.let(::writeLast)
            saveQueue()
            return
        }
        closeTrack()
        stopClock()
        stopTick()
        playing = false
        restore(next)
        onPlayer?.invoke(nowItem(), false)
    }

    override fun hideContinuePill() {
        restored = false
    }

    /** Brings back [acct]'s last session, paused: the last-played item inside the stored queue. */
    private fun restore(acct: AccountId) {
        sessionAccount = acct
        val s = store()
        val last = try {
            StoredQueue.lastPlayed(s, acct)
        } catch (e: RuntimeException) {
            null
        }
        val stored = try {
            StoredQueue.read(s, acct)
        } catch (e: RuntimeException) {
            emptyList()
        }
        val at = last?.let { l -> stored.indexOfFirst { it.id == l.id } } ?: -1
        val list = if (last != null && at < 0) listOf(last) + stored else stored
        rows = list.map { Entry(it) }
        current = if (last == null) -1 else maxOf(at, 0)
        error = false
        ended = false
        buffering = false
        listened = 0
        val item = nowItem()
        duration = item?.durationMs
        resumeMs = item?.let(::startOf) ?: 0L
        restored = item != null
        restoredAt = resumeMs
        log("restore items=${rows.size} current=$current")
    }

    // ---- SleepPlayer, SoundApplier, VolumeControl, RingSpectrum -----------------------------

    override fun setVolume(v: Float) {
        sleepLevel = v.coerceIn(0f, 1f)
        applyVolume()
    }

    override fun setPauseAtEnd(on: Boolean) {
        pauseAtEnd = on
    }

    override fun mediaId(): String? = playingId

    /** The output device has no silence-trimming stage either: the switch is only logged. */
    override fun setSkipSilence(on: Boolean) {
        log("sound trim=$on")
    }

    /** The output device has no voice-boost stage. */
    override fun setVoiceBoost(on: Boolean): BoostResult = if (on) BoostResult.UNAVAILABLE else BoostResult.OFF

    override fun toggleMute() {
        mutedState = !mutedState
        applyVolume()
    }

    // ---- inside -----------------------------------------------------------------------------

    /**
     * Loads row [index]; it plays when [play], else waits paused. Starts at [startMs] or where it was
     * left. [old] is the item loaded until now, whose position is kept.
     */
    private fun load(index: Int, play: Boolean, startMs: Long?, old: PlayableItem? = nowItem()) {
        if (old != null && track != null) record(old, completed = ended)
        closeTrack()
        stopClock()
        stopTick()
        current = index
        val item = rows[index].item
        if (item.id != old?.id) listened = 0
        error = false
        ended = false
        restored = false
        buffering = false
        duration = item.durationMs
        resumeMs = startMs ?: startOf(item).let { showPlayback?.introStart(item, it, null) ?: it }
        playing = false
        sound?.setLive(item.kind.isLive)
        writeLast(item)
        saveQueue()
        log("load id=${item.id} at=$resumeMs play=$play")
        if (play) open(item) else onPlayer?.invoke(item, false)
    }

    /** Plays the loaded [item]: resumes its track, or opens one (again after a failure, a stop or its end). */
    private fun resume(item: PlayableItem) {
        val t = track
        if (t != null && !error && !ended) {
            t.play()
            playing = true
            startClock()
            startTick()
            showPlayback?.refresh()
            onPlayer?.invoke(item, true)
            return
        }
        if (ended) resumeMs = 0
        open(item)
    }

    private fun open(item: PlayableItem) {
        closeTrack()
        val seq = ++openSeq
        error = false
        ended = false
        restored = false
        buffering = true
        val events = object : AudioEvents {
            override fun ready(durationMs: Long?) = main.execute {
                if (seq != openSeq) return@execute
                buffering = false
                if (duration == null && durationMs != null) duration = durationMs
            }

            override fun failed(reason: String) = main.execute {
                if (seq != openSeq) return@execute
                log("error id=${item.id} reason=$reason")
                resumeMs = track?.positionMs() ?: resumeMs
                closeTrack()
                error = true
                buffering = false
                playing = false
                stopClock()
                stopTick()
                onPlayer?.invoke(item, false)
            }
        }
        val w = warmed
        val relay = warmEvents
        val t = if (w != null && relay != null && w.first.id == item.id) {
            warmed = null
            warmEvents = null
            // A warmed track already reads the stream; its events come here from now on.
            relay.handTo(events)
            w.second.also { it.seekTo(resumeMs) }
        } else {
            output.open(sourceOf(item), item.durationMs, resumeMs, events)
        }
        track = t
        showRate = null
        t.setSpeed(if (item.kind.isLive) 1f else rate)
        applyVolume()
        t.play()
        playing = true
        startClock()
        startTick()
        onPlayer?.invoke(item, true)
        showPlayback?.itemChanged(item)
        recordPlay(item)
    }

    /**
     * Adds [item] to the session account's listening history (a chapter counts as its book); an
     * episode's record is kept with it, for the history row.
     */
    private fun recordPlay(item: PlayableItem) {
        val key = if (item.kind.isLive) item.ref?.let { PositionKey(RecordKind.STATION, it.id) } else positionKeyOf(item)
        key ?: return
        val acct = sessionAccount
        val at = ocNowMs()
        io.execute {
            try {
                store().recordPlay(acct, key.kind, key.id, at)
                playedEpisodeRecord(item)?.let { store().putSeen(acct, listOf(it)) }
                onRecorded?.invoke()
            } catch (e: RuntimeException) {
                log("history write failed")
            }
        }
    }

    private fun seek(item: PlayableItem, ms: Long) {
        val end = duration
        val to = if (end != null) ms.coerceIn(0L, end) else ms.coerceAtLeast(0L)
        val t = track
        if (t != null && !error) t.seekTo(to) else resumeMs = to
        if (restored) restoredAt = to
        ended = false
        sleep?.onSeeked(to)
        showPlayback?.refresh()
        record(item, completed = false, at = to)
    }

    /** The tick while playing: an item that reached its end ends, and the position is kept every 10 s. */
    private fun tick() {
        cancelTick = null
        val item = nowItem() ?: return
        val t = track ?: return
        if (!playing) return
        if (!item.kind.isLive && t.ended()) {
            itemEnded(item)
            return
        }
        if (monotonicMs() - lastRecordMs >= RECORD_EVERY_MS) record(item, completed = false)
        startTick()
    }

    private fun itemEnded(item: PlayableItem) {
        val hold = pauseAtEnd
        track?.pause()
        playing = false
        ended = true
        stopClock()
        record(item, completed = true)
        onHeard?.invoke(item)
        log("ended id=${item.id}")
        sleep?.onItemEnded()
        if (!hold && current + 1 < rows.size) load(current + 1, true, null) else onPlayer?.invoke(item, false)
    }

    /** Lets the current item go: nothing is loaded afterwards. */
    private fun unload() {
        closeTrack()
        stopClock()
        stopTick()
        current = -1
        resumeMs = 0
        playing = false
        buffering = false
        error = false
        ended = false
        restored = false
        sound?.setLive(false)
        onPlayer?.invoke(null, false)
    }

    private fun startTick() {
        if (cancelTick == null) cancelTick = schedule(TICK_MS) { tick() }
    }

    private fun stopTick() {
        cancelTick?.invoke()
        cancelTick = null
    }

    private fun startClock() {
        if (listenSince == null) listenSince = monotonicMs()
    }

    private fun stopClock() {
        listenSince?.let { listened += monotonicMs() - it }
        listenSince = null
    }

    private fun closeTrack() {
        openSeq++
        track?.close()
        track = null
    }

    private fun applyVolume() {
        track?.setVolume(if (muted) 0f else level.coerceIn(0f, 1f) * sleepLevel)
    }

    /** Where [item] starts: its kept position (a chapter's when the book was left in it), else 0. */
    private fun startOf(item: PlayableItem): Long {
        val key = positionKeyOf(item) ?: return 0L
        val kept = try {
            store().positionOf(sessionAccount, key.kind, key.id)?.input
        } catch (e: RuntimeException) {
            null
        } ?: return 0L
        return when {
            kept.completed -> 0L
            key.kind == RecordKind.BOOK && kept.chapterId != item.ref?.id -> 0L
            else -> kept.positionMs
        }
    }

    /** Where [item] plays from: the file of its finished download, else its stream. */
    private fun sourceOf(item: PlayableItem): String {
        val file = try {
            store().downloads(sessionAccount).firstOrNull { it.item.id == item.id && it.state == DownloadState.DONE }?.file
        } catch (e: RuntimeException) {
            null
        }
        return file?.let(::File)?.takeIf { it.isFile }?.toURI()?.toString() ?: item.source
    }

    /** Keeps [item]'s position ([at], else the playhead) under the session's account. */
    private fun record(item: PlayableItem, completed: Boolean, at: Long = positionMs()) {
        val key = positionKeyOf(item) ?: return
        val ref = item.ref ?: return
        lastRecordMs = monotonicMs()
        val input = if (key.kind == RecordKind.BOOK) {
            PositionInput(key.kind, key.id, null, at, item.durationMs, completed, ref.id, ref.chapterNumber)
        } else {
            PositionInput(key.kind, key.id, ref.parentId, at, duration ?: item.durationMs, completed)
        }
        val acct = sessionAccount
        io.execute {
            try {
                store().recordPosition(acct, input)
            } catch (e: RuntimeException) {
                log("position write failed")
            }
        }
    }

    /** Keeps [item] as the `playback.last` setting of the device, naming the session's account. */
    private fun writeLast(item: PlayableItem) {
        val value = buildJsonObject {
            put("account", JsonPrimitive(sessionAccount.value))
            put("item", encodePlayable(item))
        }.toString()
        io.execute {
            try {
                store().putSetting(AccountId.DEVICE, "playback.last", value, false)
            } catch (e: RuntimeException) {
                log("last played write failed")
            }
        }
    }

    /** Keeps the queue's own rows (not the auto tail) as the stored queue. */
    private fun saveQueue() {
        val items = rows.filterNot { it.auto }.map { it.item }
        val acct = sessionAccount
        io.execute {
            try {
                StoredQueue.write(store(), acct, items)
            } catch (e: RuntimeException) {
                log("queue write failed")
            }
        }
    }

    /** Holds a warmed track's events until [handTo] names who hears them. */
    private class Relay : AudioEvents {
        private var to: AudioEvents? = null
        private var readyWith: Long? = null
        private var isReady = false
        private var failure: String? = null

        @Synchronized
        override fun ready(durationMs: Long?) {
            to?.ready(durationMs) ?: run {
                isReady = true
                readyWith = durationMs
            }
        }

        @Synchronized
        override fun failed(reason: String) {
            to?.failed(reason) ?: run { failure = reason }
        }

        /** From now on [events] hears this track, first what it already missed. */
        @Synchronized
        fun handTo(events: AudioEvents) {
            to = events
            failure?.let { events.failed(it) } ?: if (isReady) events.ready(readyWith) else Unit
        }
    }

    private companion object {
        const val TICK_MS = 500L
        const val RECORD_EVERY_MS = 10_000L
    }
}
