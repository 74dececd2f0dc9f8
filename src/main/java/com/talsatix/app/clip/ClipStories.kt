package com.talsatix.app.clip

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.detail.DetailState
import com.talsatix.app.detail.DetailUi
import com.talsatix.shared.clip.Capture
import com.talsatix.shared.clip.CaptureSpec
import com.talsatix.shared.clip.ClipDeck
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.shared.clip.ClipPage
import com.talsatix.shared.clip.ClipPlayback
import com.talsatix.shared.clip.ClipSource
import com.talsatix.shared.clip.Decision
import com.talsatix.shared.clip.MainResume
import com.talsatix.shared.clip.ReferenceEnvelope
import com.talsatix.shared.clip.VerifyResult
import com.talsatix.shared.clip.acceptedOffset
import com.talsatix.shared.clip.align
import com.talsatix.shared.clip.aroundMs
import com.talsatix.shared.clip.captureSpec
import com.talsatix.shared.clip.clipDecision
import com.talsatix.shared.clip.clipProgress
import com.talsatix.shared.clip.daiClass
import com.talsatix.shared.clip.outlineFetchUrl
import com.talsatix.shared.clip.singleDeck
import com.talsatix.shared.clip.verifyScore
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs

// Progress tick.
private const val TICK_MS = 100L

// Load timeout.
private const val LOAD_TIMEOUT_MS = 15_000L

// Delay before skipping past a notice.
private const val SKIP_AFTER_NOTICE_MS = 3_000L

// Finding→Playing flash.
private const val FINDING_MS = 500L

/**
 * Matched as a prefix, so every error-code name that begins with it counts.
 */
private const val NETWORK_ERROR_PREFIX = "ERROR_CODE_IO_NETWORK"

// The deck loop engine as an observable controller: callers show the viewer
// when [viewerOpen] goes true and treat [closeRequested] as the viewer's
// onClose. One [audio] session per viewer session, and one take/release of
// main's audio across the whole deck.
//
// Without an outline the verify gate cannot confirm the clock and routes to
// the "around here" notice.
class ClipStories(
    private val newAudio: () -> ClipAudioPort,
    private val openClip: (String) -> Unit,
    private val openAhead: (String) -> Unit,
    private val closeReads: () -> Unit,
    private val detail: () -> DetailUi<ClipPage>,
    private val markSeen: (String) -> Unit,
    private val offer: (Screen, Long) -> Unit,
    private val scheduler: ClipScheduler,
    private val log: (String) -> Unit,
    // Default delivers no envelope.
    private val outlineFetch: OutlineFetch = OutlineFetch { _, done -> done(null) },
    // Used for verify durations only.
    private val clock: () -> Long = ::ocNowMs,
) {
    // Wired by the app root. [aroundPort] may be absent — listen-around then
    // falls back to the offer.
    var main: MainPort? = null
    var aroundPort: AroundPort? = null
    var autoPlay: Boolean = true

    // Turning it off cancels a running unavailable-skip countdown.
    var autoAdvance: Boolean = true
        set(value) {
            field = value
            // Cancelling the countdown here keeps an unavailable card in place once auto-advance
            // is off.
            if (!value) { cancelSkip?.invoke(); cancelSkip = null }
            if (active) publish()
        }

    var ui: StoriesUi by mutableStateOf(StoriesUi())
        private set

    // The viewer's onClose: the deck reached its end. The caller observes;
    // only close() clears it.
    var closeRequested: Boolean by mutableStateOf(false)
        private set

    var viewerOpen: Boolean by mutableStateOf(false)
        private set

    var openedFrom: ClipFrom = ClipFrom.RESTORE
        private set

    // Staged before the viewer mounts; consumed by the next enter().
    private var prepared: ClipDeck? = null
    private var preparedFrom: ClipFrom = ClipFrom.RESTORE

    private var active = false
    private var visible = false
    private var restored = false
    private var playOnReady = false
    private var finding = false
    private var cancelFinding: (() -> Unit)? = null
    private var deck: List<ClipDeckEntry> = emptyList()
    private var index = 0
    private var phase = ClipPhase.LOADING
    private var progress = 0f
    private var notice: ClipNotice? = null
    // Drift path only: the estimated position around this card. Null means
    // the footer falls back.
    private var around: Long? = null
    private var muted = false

    private var heldBy: String? = null
    private var loadedCode: String? = null
    private var source: ClipSource? = null
    private var audio: ClipAudioPort? = null
    private val audioListener = object : ClipAudioListener {
        override fun onReady(durationMs: Long?) = audioReady(durationMs)
        override fun onEnded() = audioEnded()
        override fun onError(kind: String) = audioError(kind)
        override fun onPausedBySystem() {
            // Same rules as a screen hide; a system pause mid-verify cancels it.
            if (active && verifying) cancelVerify("SYSTEM")
            else if (active && phase == ClipPhase.PLAYING)
                // A system pause drops the source like a screen hide, so a verified clip
                // re-verifies on resume.
                pauseClip(ClipPhase.PAUSED, "SYSTEM", session = true)
        }
        // Verify feed: only acts while a verify wants a capture.
        override fun onCaptured(capture: Capture?, firstMediaUs: Long?) = audioCaptured(capture, firstMediaUs)
    }
    private var holdTaken = false
    private var hold: MainHold? = null
    private var startedDuringClip = false

    private var cancelTick: (() -> Unit)? = null
    private var cancelLoad: (() -> Unit)? = null
    private var cancelSkip: (() -> Unit)? = null

    // Side-fetched alignment reference for the verify gate.
    private var outline: ReferenceEnvelope? = null
    private var outlineGen = 0
    private var outlinePending = false // fetch requested, still unresolved
    private var outlineWaiting = false // audio is ready, parked on the outline
    private var decided = false // the gate decision already ran for `source`
    private var cancelOutlineWait: (() -> Unit)? = null
    private var readyDurationMs: Long? = null
    private var lastVerify: Decision.Verify? = null
    private var verifyPending = false // a Verify awaits the first play
    private var verifying = false
    private var verifyGen = 0
    private var verifyStartAt = 0L
    private var candidateStartAt = 0L
    private var cancelBudget: (() -> Unit)? = null
    private var candidates = emptyList<Long>()
    private var candidateIndex = 0
    private var captureWanted: CaptureSpec? = null
    // Set when a verify runs on resume: the cause to log once it verifies.
    private var resumeCause: String? = null
    private var verifiedOffset: Long? = null // cleared per card
    // A session pause that dropped a verified source; the next PLAY re-verifies.
    private var droppedVerified = false
    // Audio heard in the dropped session, credited to the resume position.
    private var heardMs = 0L
    // A cancelled verify: the next PLAY restarts the card.
    private var reverifyOnPlay = false

    // ── public intents ──────────────────────────────────────────────────────

    // Stage the deck the next enter() consumes.
    fun prepare(deck: ClipDeck, from: ClipFrom) { prepared = deck; preparedFrom = from }

    fun showViewer() { viewerOpen = true }

    // Open the viewer on one card; a prepared deck that already holds the
    // card is kept, otherwise a single-card deck is staged.
    fun playFromPage(code: String) {
        val p = prepared
        // A staged deck without this card is replaced, so enter() can find the code.
        if (p == null || p.entries.none { it.code == code })
            prepare(singleDeck(code), ClipFrom.LINK)
        viewerOpen = true
    }

    fun enter(code: String) {
        // Re-entering the card already showing only marks it visible. Any other card tears down
        // the running session first.
        if (active && c0() == code) { visible = true; return }
        if (active) close(ClipClose.BACK)
        val p = prepared
        prepared = null
        // The staged deck is used only if it contains the code. Otherwise the entry is a
        // single-card deck logged as RESTORE, and the stage is consumed either way.
        val at = p?.entries?.indexOfFirst { it.code == code } ?: -1
        val d = if (p != null && at >= 0) p.copy(index = at) else singleDeck(code)
        val from = if (p != null && at >= 0) preparedFrom else ClipFrom.RESTORE

        deck = d.entries
        index = d.index
        restored = (from == ClipFrom.RESTORE)
        openedFrom = from
        viewerOpen = true
        active = true
        visible = true
        holdTaken = false; hold = null
        startedDuringClip = false
        closeRequested = false

        val a = newAudio()
        a.listener = audioListener
        audio = a

        log("open from=${from.name} deck=${deck.size} index=$index")
        begin(userPlay = false)
    }

    // Play/pause tap; the action depends on the current phase.
    fun toggle() {
        if (!active) return
        visible = true
        restored = false
        when (phase) {
            ClipPhase.PLAYING -> pauseClip(ClipPhase.PAUSED, "TAP", session = true)
            // A pending verify runs on the first play.
            ClipPhase.READY ->
                if (verifyPending) startVerify() else startAudio(resumed = false)
            ClipPhase.PAUSED, ClipPhase.HELD ->
                if (reverifyOnPlay) begin(userPlay = true)
                else startAudio(resumed = true, cause = "TAP")
            ClipPhase.ENDED -> begin(userPlay = true)
            ClipPhase.NOTICE -> if (notice == ClipNotice.PLAY_FAILED || notice == ClipNotice.OFFLINE || notice == ClipNotice.UNAVAILABLE) {
                begin(userPlay = true) // retry the same card
            }
            ClipPhase.LOADING -> if (verifying) cancelVerify("TAP")
        }
    }

    fun next(cause: ClipAdvance) {
        if (!active) return
        visible = true; restored = false
        // On the last card a multi-card deck asks to close. A single-card deck ignores next.
        if (index < deck.lastIndex) go(index + 1, cause, "NEXT") else if (deck.size > 1) requestClose()
    }

    fun previous(cause: ClipAdvance) {
        if (!active) return
        visible = true; restored = false
        // On the first card, previous restarts that card.
        go(if (index > 0) index - 1 else 0, cause, "PREV")
    }

    // Press-hold: pauses without releasing the source; a hold during a
    // verify cancels it. Release resumes only the hold with the same cause.
    fun hold(on: Boolean, cause: String = "HOLD") {
        if (!active) return
        if (on && verifying) cancelVerify(cause)
        else if (on && phase == ClipPhase.PLAYING) { pauseClip(ClipPhase.HELD, cause, session = false); heldBy = cause }
        else if (!on && phase == ClipPhase.HELD && heldBy == cause)
            startAudio(resumed = true, cause = cause)
    }

    // Hidden: a running skip countdown is cancelled (never restarted), and a
    // playing or held clip pauses.
    fun onHidden() {
        if (!active) return
        visible = false
        cancelSkip?.invoke(); cancelSkip = null
        if (verifying) cancelVerify("HIDDEN")
        else if (phase == ClipPhase.PLAYING || phase == ClipPhase.HELD) pauseClip(ClipPhase.PAUSED, "HIDDEN", session = true)
        else audio?.releaseSource()
    }

    fun onShown() { if (active) visible = true }

    // Main's track started while the hold is taken: mark the take changed
    // and pause the clip.
    fun onMainPlaying() {
        if (active && holdTaken) {
            startedDuringClip = true
            if (verifying) cancelVerify("MAIN")
            else if (phase == ClipPhase.PLAYING || phase == ClipPhase.HELD)
                pauseClip(ClipPhase.PAUSED, "MAIN", session = true)
        }
    }

    fun setMuted(m: Boolean) {
        muted = m
        audio?.setMuted(m)
        log("mute on=$m")
        publish()
    }

    // Opens the full player for the current card. Episodes are offered at
    // the drift anchor or the clip start (plus verified offset); Book always
    // has a null position.
    fun openFull(): Pair<Screen, Long?>? {
        if (!active) return null
        val p = detail().value ?: return null
        if (p.code != c0()) return null
        val target = p.mediaTarget ?: return null
        val start = when {
            target is Screen.Book -> null
            // On drift, the estimated position wins. With no estimate it falls back to the page
            // start.
            notice == ClipNotice.DRIFT -> around ?: p.startMs
            else -> source?.let { it.startMs + (verifiedOffset ?: 0) } ?: p.startMs
        }
        if (target is Screen.Episode && start != null) offer(target, start)
        // Offer position is logged in whole seconds.
        log("full target=${if (target is Screen.Book) "BOOK" else "EPISODE"} offer=${start?.div(MS) ?: "none"}")
        close(ClipClose.FULL)
        return target to start
    }

    // "Listen from here": plays the episode at the clip's position through
    // [aroundPort]; when that doesn't play, falls back to the offer.
    // Returns null when it played.
    fun listenAround(): Pair<Screen, Long?>? {
        if (!active) return null
        val p = detail().value ?: return null
        if (p.code != c0()) return null
        val target = p.mediaTarget ?: return null
        val c0 = if (target is Screen.Book) null
                 else around ?: source?.startMs ?: p.startMs
        // Marks the take as changed so release hands control to the new playback instead of
        // resuming main's earlier track.
        startedDuringClip = true // main resumes nothing on release
        val played = target is Screen.Episode && c0 != null &&
            aroundPort?.playAt(target, c0) == true
        if (!played)
            if (target is Screen.Episode && c0 != null) offer(target, c0)
        log("full target=${if (target is Screen.Book) "BOOK" else "EPISODE"} offer=${c0?.div(MS) ?: "none"} played=$played")
        close(ClipClose.FULL)
        return if (played) null else target to c0
    }

    // Teardown: releases the audio and hands the hold back to main.
    fun close(cause: ClipClose) {
        if (!active) return
        active = false
        stopTimers()
        endVerifyState()
        // Bumping the generation makes any outline result still in flight a no-op.
        outlineGen++ // strand any in-flight outline fetch
        audio?.listener = null
        audio?.release()
        audio = null

        val h = hold
        hold = null
        if (h != null) {
            // startedDuringClip tells main not to resume what it held. With no main the result
            // logs as NONE.
            val result = main?.release(h, startedDuringClip) ?: MainResume.NONE
            log("main resume result=${if (result == MainResume.RESUME) "RESUMED" else result.name}")
        }
        log("close cause=${cause.name}")

        closeReads()
        // Only close() clears the request. requestClose sets it and the caller must act on it.
        closeRequested = false
        viewerOpen = false
        loadedCode = null
        source = null
        deck = emptyList()
        // A fresh state keeps only the mute choice across sessions.
        ui = StoriesUi(muted = muted)
    }

    // Detail state changed; reacts only while active.
    fun onDetail() {
        if (!active) return
        val c = c0()
        val s = detail()
        val p = s.value
        if (p != null && p.code == c) {
            // A re-emission of the already resolved card must not reload the audio.
            if (loadedCode == c) return // same card re-emitted
            loadedCode = c
            resolve(p)
            return
        }
        // Error states only matter while this card is still loading. Once resolved or noticed,
        // detail errors are ignored.
        if (loadedCode != c && phase == ClipPhase.LOADING) {
            when (s.state) {
                DetailState.OFFLINE -> showNotice(ClipNotice.OFFLINE)
                DetailState.UNAVAILABLE, DetailState.NOT_FOUND -> showNotice(ClipNotice.UNAVAILABLE)
                else -> {}
            }
        }
    }

    // ── internals ───────────────────────────────────────────────────────────

    private fun c0() = deck.getOrNull(index)?.code ?: ""

    private fun go(to: Int, cause: ClipAdvance, dir: String) {
        index = to
        log("advance cause=${cause.name} dir=$dir to=${c0()}")
        begin(userPlay = false)
    }

    // Deck end: ask the caller to close the viewer.
    private fun requestClose() { stopTick(); closeRequested = true }

    private fun begin(userPlay: Boolean) {
        stopTimers()
        audio?.releaseSource()
        loadedCode = null
        source = null
        endVerifyState(); outlineGen++ // strand any in-flight outline fetch
        outline = null; outlinePending = false; outlineWaiting = false; decided = false
        verifyPending = false; verifiedOffset = null; droppedVerified = false; reverifyOnPlay = false; heardMs = 0L // a card never inherits a verified session's offset or drop
        heldBy = null
        progress = 0f
        notice = null
        around = null
        finding = false
        // A user tap always plays. Otherwise autoPlay applies only when the viewer was not
        // restored.
        playOnReady = userPlay || (autoPlay && !restored)
        phase = ClipPhase.LOADING
        // Show "finding" only once loading takes longer than the grace period.
        cancelFinding = scheduler.after(500) {
            cancelFinding = null
            if (active && phase == ClipPhase.LOADING) { finding = true; publish() }
        }
        val code = c0()
        publish()
        openClip(code)
        // Only the next card is read ahead, never further.
        deck.getOrNull(index + 1)?.let { openAhead(it.code) } // read ahead the next card

        markSeen(code)
        onDetail() // the detail may already be there
    }

    private fun resolve(p: ClipPage) {
        log("enter code=${p.code} index=$index of=${deck.size} playback=${p.playback.name}")
        val s = p.source
        if (p.playback == ClipPlayback.VIRTUAL && s != null) {
            source = s
            startOutline(p)
            // Loading gets 15 s before it is treated as a failed play.
            cancelLoad = scheduler.after(15_000) {
                if (active && phase == ClipPhase.LOADING) loadTimedOut()
            }
            audio?.load(s.url.href, s.startMs, s.endMs)
        } else if (p.playback == ClipPlayback.EPISODE) {
            showNotice(ClipNotice.EPISODE_ONLY)
        } else {
            showNotice(ClipNotice.NONE_PLAYABLE)
        }
    }

    private fun loadTimedOut() {
        audio?.releaseSource()
        log("audio error kind=LOAD_TIMEOUT")
        showNotice(ClipNotice.PLAY_FAILED)
    }

    // ── audio callbacks ─────────────────────────────────────────────────────

    private fun audioReady(durationMs: Long?) {
        if (source == null || !active) return
        cancelLoad?.invoke(); cancelLoad = null
        readyDurationMs = durationMs
        // An outline still in flight gets a bounded wait before the decision.
        if (outlinePending) {
            outlineWaiting = true
            // Wait at most 6 s for the outline. If it arrives first, the fetch callback clears
            // outlineWaiting and cancels this timer, so the decision never runs twice.
            cancelOutlineWait = scheduler.after(6_000) {
                cancelOutlineWait = null
                if (outlineWaiting) { outlineWaiting = false; outlinePending = false; decide() }
            }
            return
        }
        decide()
    }

    // The gate decision, run once per loaded source.
    private fun decide() {
        val s = source ?: return
        // Set before deciding so an outline that arrives afterwards is ignored by startOutline.
        decided = true
        val dur = readyDurationMs
        val ref = s.refDurationMs
        // Delta is zero whenever either duration is unknown, so the log and the around estimate
        // carry no correction then.
        val delta = if (dur != null && ref != null) dur - ref else 0L
        val decision = clipDecision(dur, s, outline != null, daiClass(s.url.href))
        val word = when (decision) {
            Decision.Play -> "PLAY"
            is Decision.Unresolved -> "UNRESOLVED"
            is Decision.Verify -> "VERIFY"
        }
        log("gate code=${c0()} decision=$word deltaMs=$delta")
        when (decision) {
            // Cannot confirm the position: show the drift notice with an
            // estimate around it.
            is Decision.Unresolved -> {
                audio?.releaseSource()
                if (outline == null) {
                    log("verify result=NO_OUTLINE offsetMs=0 totalMs=0")
                }
                around = aroundMs(s.startMs, delta, dur)
                showNotice(ClipNotice.DRIFT)
            }
            Decision.Play -> {
                // Plain play starts at offset 0 from the clip's media start.
                audio?.place(offsetMs = 0, atMs = s.startMs)
                phase = ClipPhase.READY
                publish()
                if (playOnReady && visible) startAudio(resumed = false)
            }
            // The verify runs on the first play.
            is Decision.Verify -> {
                lastVerify = decision
                verifyPending = true
                phase = ClipPhase.READY
                publish()
                if (playOnReady && visible) startVerify()
            }
        }
    }

    private fun audioEnded() {
        // A late end after a notice or a finished clip must not advance the deck again.
        if (!active || phase == ClipPhase.ENDED || phase == ClipPhase.NOTICE) return
        stopTick()
        audio?.releaseSource()
        progress = 1f
        log("ended code=${c0()} last=${index == deck.lastIndex}")

        // With auto-advance off or a single card, the clip stops at ENDED and the viewer stays
        // open.
        if (!canAdvance()) { phase = ClipPhase.ENDED; publish() }
        else if (index < deck.lastIndex) { go(index + 1, ClipAdvance.END, "NEXT") }
        else { phase = ClipPhase.ENDED; publish(); requestClose() }
    }

    private fun audioError(kind: String) {
        if (!active) return
        log("audio error kind=$kind")
        audio?.releaseSource()
        // Error kinds are matched by prefix, so every network I/O variant maps to OFFLINE. All
        // others show PLAY_FAILED.
        showNotice(if (kind.startsWith("ERROR_CODE_IO_NETWORK")) ClipNotice.OFFLINE else ClipNotice.PLAY_FAILED)
    }

    // ── main + audio discipline ─────────────────────────────────────────────

    // Takes main's hold once per viewer session; if main started during the
    // clip, asks it to hold again.
    private fun takeHold() {
        if (!holdTaken) {
            holdTaken = true
            // With no main wired, hold stays null and close() has nothing to release.
            hold = main?.hold()
            hold?.let { log("main pause id=${it.id} live=${it.live}") }
        } else if (startedDuringClip) {
            // Main restarted during the clip, so it is asked to hold again. The first handle is
            // the one kept for release.
            main?.hold()
        }
    }

    private fun startAudio(resumed: Boolean, cause: String = "", takePause: Boolean = true) {
        val a = audio ?: return
        // A session that dropped while verified re-verifies on resume.
        if (resumed && droppedVerified) { startVerify(cause); return }
        // takePause is false only from verified(), because startVerify already took the hold.
        if (takePause) takeHold()
        heldBy = null
        finding = false
        a.setMuted(muted)
        a.play()
        phase = ClipPhase.PLAYING
        log(if (resumed) "resume cause=$cause" else "audible code=${c0()}")
        publish()
        startTick()
    }

    // ── outline verify ──────────────────────────────────────────────────────

    private fun endVerifyState() {
        verifying = false
        verifyGen++
        cancelBudget?.invoke(); cancelBudget = null
        captureWanted = null
    }

    private fun startVerify(resumeCause: String? = null) {
        val a = audio ?: return
        val s = source ?: return
        val v = lastVerify ?: return
        if (outline == null) return
        takeHold()
        heldBy = null
        verifyPending = false; droppedVerified = false; reverifyOnPlay = false
        this.resumeCause = resumeCause
        finding = false
        // Up to three candidates; on resume the last verified offset comes first.
        candidates = (listOfNotNull(if (resumeCause != null) verifiedOffset else null) + v.candidates)
            .distinct().take(3)
        candidateIndex = 0
        verifying = true
        verifyGen++
        val gen = verifyGen
        verifyStartAt = clock()
        phase = ClipPhase.LOADING
        // Replaces any earlier finding timer so only one can fire.
        cancelFinding?.invoke()
        cancelFinding = scheduler.after(500) {
            cancelFinding = null
            if (active && phase == ClipPhase.LOADING) { finding = true; publish() }
        }
        // Time budget: expiry fails the verify, guarded by `gen`.
        cancelBudget = scheduler.after(8_000) {
            cancelBudget = null
            if (verifying && verifyGen == gen) failVerify(VerifyResult.TIMEOUT)
        }
        log("verify start candidates=${candidates.size} windowMs=${v.windowMs}")
        publish()
        captureNext(a, s, v)
    }

    private fun captureNext(a: ClipAudioPort, s: ClipSource, v: Decision.Verify) {
        val spec = captureSpec(s.startMs, candidates[candidateIndex], v.windowMs)
        captureWanted = spec
        candidateStartAt = clock()
        a.capture(spec)
    }

    // Scores the capture for the current candidate. A null capture, or one
    // whose first media time is outside the requested start, is not aligned.
    private fun audioCaptured(capture: Capture?, firstMediaUs: Long?) {
        if (!active || !verifying) return
        val a = audio ?: return
        val s = source ?: return
        val v = lastVerify ?: return
        val env = outline ?: return
        val spec = captureWanted ?: return
        val candidate = candidates[candidateIndex]
        val matchesRequest = firstMediaUs != null &&
            firstMediaUs / MS_US in (spec.fromMs - FIRST_EARLY_MS)..(spec.fromMs + FIRST_LATE_MS)
        val alignment = if (capture != null && matchesRequest) align(capture, env, candidate) else null
        val score = if (capture != null && matchesRequest) verifyScore(alignment) else -1
        log("verify candidate i=$candidateIndex offsetMs=$candidate lagMs=${alignment?.offsetMs ?: "none"} score=$score ms=${clock() - candidateStartAt}")
        val accepted = acceptedOffset(alignment)
        if (accepted != null) verified(accepted, s)
        else if (candidateIndex < candidates.lastIndex) {
            candidateIndex++
            captureNext(a, s, v)
        } else failVerify(VerifyResult.UNRESOLVED)
    }

    // Places the audio at the verified offset (plus audio already heard in a
    // dropped session) and starts playback.
    private fun verified(offset: Long, s: ClipSource) {
        val a = audio ?: return
        val verifyMs = clock() - verifyStartAt
        endVerifyState()
        log("verify result=VERIFIED offsetMs=$offset totalMs=$verifyMs")
        verifiedOffset = offset
        // Resume position is start plus verified offset plus heard audio. For example, 60_000 +
        // 1_200 + 3_800 places playback at media 65_000. heardMs is zeroed right after so a later
        // verify starts clean.
        a.place(offset, atMs = s.startMs + offset + heardMs)
        val cause = resumeCause
        resumeCause = null
        heardMs = 0L
        startAudio(resumed = cause != null, cause = cause ?: "", takePause = false)
    }

    // Verify failed: release the source and show the drift notice.
    private fun failVerify(result: VerifyResult) {
        val s = source ?: return
        val verifyMs = clock() - verifyStartAt
        endVerifyState()
        log("verify result=${result.name} offsetMs=0 totalMs=$verifyMs")
        audio?.releaseSource()
        // The estimate uses the delta the gate computed, or 0 when no verify decision is stored.
        around = aroundMs(s.startMs, lastVerify?.deltaMs ?: 0, readyDurationMs)
        showNotice(ClipNotice.DRIFT)
    }

    // Cancels a running verify and pauses; the next PLAY restarts the card.
    // The hold is kept.
    private fun cancelVerify(cause: String) {
        endVerifyState()
        audio?.releaseSource()
        stopTick()
        cancelFinding?.invoke(); cancelFinding = null
        finding = false
        heldBy = null
        verifyPending = false
        // The source is gone, so a plain resume cannot work. toggle() sees this flag and restarts
        // the card with begin().
        reverifyOnPlay = true
        phase = ClipPhase.PAUSED
        log("pause cause=$cause")
        publish()
    }

    // session: release the source instead of pausing it. A session pause of
    // a verified clip records the heard audio and forces a re-verify on resume.
    private fun pauseClip(to: ClipPhase, cause: String, session: Boolean) {
        val s = source
        val vo = verifiedOffset
        val a = audio
        // Only a live (playing or held) verified clip records heard audio. Pausing an already
        // paused clip leaves the earlier heardMs alone.
        if (session && vo != null && s != null && a != null &&
            (phase == ClipPhase.PLAYING || phase == ClipPhase.HELD)
        ) {
            droppedVerified = true
            // Audio heard since the verified start is credited to the resume position, never
            // negative. For example, startMs 60_000, offset 1_200 and position 65_000 give heardMs
            // 3_800.
            heardMs = (a.positionMs() - (s.startMs + vo)).coerceAtLeast(0)
        }
        // A session pause drops the source (a resume must reload or re-verify). A press-hold only
        // pauses, so release resumes in place.
        if (session) audio?.releaseSource() else audio?.pause()
        stopTick()
        heldBy = null
        phase = to
        log("pause cause=$cause")
        publish()
    }

    // ── presentation ────────────────────────────────────────────────────────

    private fun showNotice(kind: ClipNotice) {
        stopTick()
        endVerifyState()
        cancelLoad?.invoke(); cancelLoad = null
        notice = kind
        phase = ClipPhase.NOTICE
        finding = false
        log("notice code=${c0()} kind=${kind.name}")
        publish()
        // Unavailable card with more to come: skip ahead after a countdown.
        if (kind == ClipNotice.UNAVAILABLE && canAdvance() && index < deck.lastIndex && visible)
            cancelSkip = scheduler.after(3_000) {
                // Re-checked at expiry because a retry or another card may have replaced the
                // notice.
                if (active && notice == ClipNotice.UNAVAILABLE) next(ClipAdvance.END)
            }
    }

    // Progress tick, re-scheduled after each tick while playing.
    private fun startTick() {
        stopTick()
        cancelTick = scheduler.after(100) {
            cancelTick = null
            val s = source
            val a = audio
            // Ticking stops by itself once the clip leaves PLAYING or the viewer closes.
            if (active && phase == ClipPhase.PLAYING && s != null && a != null) {
                val vo = verifiedOffset ?: 0L
                // Both bounds shift by the verified offset, so progress follows the placed audio
                // rather than the nominal clip window.
                progress = clipProgress(a.positionMs(), s.startMs + vo, s.endMs + vo)
                publish()
                startTick()
            }
        }
    }

    private fun stopTick() { cancelTick?.invoke(); cancelTick = null }

    private fun stopTimers() {
        stopTick()
        cancelLoad?.invoke(); cancelLoad = null
        cancelSkip?.invoke(); cancelSkip = null
        cancelFinding?.invoke(); cancelFinding = null
        cancelOutlineWait?.invoke(); cancelOutlineWait = null
    }

    // Fetches the outline; a result for a stale card, or after the decision,
    // is ignored. If the audio is already waiting, decide now.
    private fun startOutline(p: ClipPage) {
        val url = outlineFetchUrl(p.outlineUrl) ?: return
        outlinePending = true
        val gen = outlineGen
        outlineFetch.fetch(url) { env ->
            if (gen != outlineGen || !active || decided) return@fetch
            outlinePending = false
            outline = env
            if (outlineWaiting) {
                outlineWaiting = false
                cancelOutlineWait?.invoke(); cancelOutlineWait = null
                decide()
            }
        }
    }

    // A single-card deck never auto-advances, whatever the setting.
    private fun canAdvance() = deck.size > 1 && autoAdvance

    private fun publish() {
        val s = source
        // Span comes from the loaded source, else the detail's length for this card, else 0. For
        // example, span 30_000 at progress 0.25 gives posMs 7_500.
        val span = s?.let { it.endMs - it.startMs }
            ?: detail().value?.takeIf { it.code == c0() }?.lengthMs ?: 0L
        ui = StoriesUi(
            deck = deck,
            index = index,
            phase = phase,
            progress = progress,
            notice = notice,
            aroundMs = around,
            muted = muted,
            autoAdvance = canAdvance(),
            finding = finding,
            elapsedMs = (progress * span).toLong(),
            lengthMs = span,
        )
    }

    private companion object {
        const val MS = 1000L
        const val MS_US = 1000L
        const val FIRST_EARLY_MS = 100L
        const val FIRST_LATE_MS = 500L
    }
}
