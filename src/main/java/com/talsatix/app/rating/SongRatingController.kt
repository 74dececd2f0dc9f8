/*
 * Keeps the signed-in account's thumbs-up and thumbs-down ratings for songs and sends changes to
 * the server. prepare turns songs into slugs, either given or resolved from artist and title by a
 * server call and cached in keys, and then batch-loads the account's ratings for those slugs. rate
 * updates the local map at once, and dispatch and finish send a put or delete and roll back on
 * failure. Network calls run on net, and their results are applied in callbacks posted to main.
 * The ticket drops answers that arrive after an account change, and rev is the Compose counter
 * that stateFor reads.
 */
package com.talsatix.app.rating

import androidx.compose.runtime.mutableIntStateOf
import com.talsatix.shared.rating.MyRating
import com.talsatix.shared.rating.RatingOutcome
import com.talsatix.shared.rating.ResolveRead
import com.talsatix.shared.rating.SongKeys
import com.talsatix.shared.rating.SongKnown
import com.talsatix.shared.rating.SongRatingWire
import com.talsatix.shared.rating.SongRef
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncAnswer
import com.talsatix.shared.sync.SyncRequest
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.sync.UnreachableReason
import java.util.concurrent.Executor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private const val TAG = "OcRating"

class SongRatingController(
    private val account: () -> AccountId?,
    private val offline: () -> Boolean,
    private val transport: SyncTransport,
    private val net: Executor,
    private val main: Executor,
    private val log: (String, String) -> Unit = { _, _ -> },
) {
    // Artist/title key to resolved slug or Unknown; an Unknown entry stops further lookups for
    // that key.
    private val keys = SongKeys()
    // The account's ratings by slug, including optimistic values while a write is in flight.
    private val mine = HashMap<String, MyRating>()
    // Slugs whose ratings fetch succeeded, so loadMine never asks for them again.
    private val mineLoaded = HashSet<String>()
    // Slugs in an outstanding ratings fetch.
    private val mineAsking = HashSet<String>()
    // Resolve keys with a request in flight, so a second prepare does not resend them.
    private val asking = HashSet<String>()
    // Slugs the server reported NotFound; they stay hidden and are never loaded or rated, even
    // after an account change.
    private val missing = HashSet<String>()
    // Slugs with a write in flight; rate rejects a second tap, and a ratings fetch will not
    // overwrite them.
    private val busy = HashSet<String>()
    // Set on NotAvailable; blocks loads and writes until onAccountChanged.
    private var scopeBlocked = false
    // Bumped on account change so late answers for the old account are dropped.
    private var ticket = 0
    private var rev by mutableIntStateOf(0)

    private fun touch() {
        rev++
    }

    private fun say(line: String) {
        log(TAG, line)
    }

    // Any exception becomes a connection Unreachable, so callers only ever handle a SyncAnswer.
    private fun send(request: SyncRequest): SyncAnswer = try {
        transport.exchange(request)
    } catch (e: Exception) {
        SyncAnswer.Unreachable(UnreachableReason.CONNECTION)
    }

    fun online(): Boolean = !offline()

    // Not a Compose state; observers watch noticeSeq, which rises even when the same notice
    // repeats.
    var notice: RatingNotice? = null
        private set
    var noticeSeq by mutableIntStateOf(0)
        private set
    // Raised only by onAccountChanged.
    var epoch by mutableIntStateOf(0)
        private set

    private fun tell(n: RatingNotice) {
        notice = n
        noticeSeq++
        say("notice kind=${n.name}")
    }

    // A non-blank given slug wins; otherwise the cached resolution is used, and null covers
    // unresolved, Unknown or unkeyable songs.
    private fun slugOf(ref: SongRef): String? {
        ref.slug?.takeIf { it.isNotBlank() }?.let { return it }
        val key = SongKeys.keyOf(ref.artist, ref.title) ?: return null
        return (keys.get(key) as? SongKnown.Slug)?.value
    }

    fun stateFor(ref: SongRef): ThumbUi {
        // Reading rev makes callers observe rating changes.
        rev
        // Without a slug, or once the server says missing, no thumb is shown.
        val slug = slugOf(ref) ?: return ThumbUi.HIDDEN
        if (slug in missing) return ThumbUi.HIDDEN
        val owner = account()
        // Scope takes precedence over offline, but only for a signed-in account.
        val inert = when {
            owner != null && scopeBlocked -> InertReason.SCOPE
            offline() -> InertReason.OFFLINE
            else -> null
        }
        // A signed-out user sees NONE, and the last flag tells the UI that a tap should sign in.
        val state = if (owner == null) ThumbState.NONE else ThumbState.fromScore(mine[slug]?.score)
        return ThumbUi(true, state, inert, owner == null)
    }

    // Collects slugs to load and queues a resolve for each uncached key once; the LinkedHashMap
    // drops duplicate keys.
    fun prepare(refs: List<SongRef>) {
        val asks = LinkedHashMap<String, Pair<String, String>>()
        val wanted = LinkedHashSet<String>()
        for (ref in refs) {
            val given = ref.slug?.takeIf { it.isNotBlank() }
            if (given != null) {
                wanted += given
                continue
            }
            val key = SongKeys.keyOf(ref.artist, ref.title) ?: continue
            when (val known = keys.get(key)) {
                is SongKnown.Slug -> wanted += known.value
                SongKnown.Unknown -> say("resolve result=CACHED")
                null -> if (key !in asking) SongKeys.pair(ref.artist, ref.title)?.let { asks[key] = it }
            }
        }
        // With nothing to resolve, or offline, ratings are loaded at once for the slugs already
        // known.
        if (asks.isEmpty() || offline()) {
            loadMine(wanted)
            return
        }
        // left counts pending resolves; the last callback calls loadMine with wanted, which by
        // then holds every slug that was found.
        var left = asks.size
        for ((key, pair) in asks) {
            asking += key
            net.execute {
                val answer = send(SongRatingWire.resolveRequest(pair.first, pair.second))
                main.execute {
                    asking -= key
                    // Only an HTTP 200 is parsed; on FAIL the key stays out of keys, so a later
                    // prepare asks again.
                    when (val read = if (answer is SyncAnswer.Http && answer.status == 200) SongRatingWire.parseResolve(answer.body) else null) {
                        is ResolveRead.Found -> {
                            keys.put(key, SongKnown.Slug(read.slug))
                            wanted += read.slug
                            say("resolve result=HIT")
                        }
                        ResolveRead.Unknown -> {
                            keys.put(key, SongKnown.Unknown)
                            say("resolve result=MISS")
                        }
                        else -> say("resolve result=FAIL code=${(answer as? SyncAnswer.Http)?.status ?: 0}")
                    }
                    // Redraws so that newly resolved songs show their thumbs.
                    touch()
                    if (--left == 0) loadMine(wanted)
                }
            }
        }
    }

    // Does nothing without an account, when blocked, or offline.
    private fun loadMine(slugs: Collection<String>) {
        val owner = account() ?: return
        if (scopeBlocked || offline()) return
        val destination = slugs.filter { it !in mineLoaded && it !in mineAsking && it !in missing }
        // At most 60 per call: with 100 slugs, 60 are sent and the other 40 are left for a later
        // loadMine call.
        val todo = destination.take(60)
        if (todo.isEmpty()) return
        // The captured ticket lets the callback drop answers meant for a previous account.
        val t = ticket
        mineAsking += todo
        net.execute {
            val answer = send(SongRatingWire.mineRequest(owner, todo))
            main.execute {
                if (t != ticket) return@execute
                mineAsking -= todo.toSet()
                val rows = if (answer is SyncAnswer.Http && answer.status == 200) SongRatingWire.parseMine(answer.body) else null
                if (rows != null) {
                    for (slug in todo) {
                        mineLoaded += slug
                        // A busy slug is marked loaded but keeps its optimistic value; a slug with
                        // no row counts as unrated.
                        if (slug in busy) continue
                        val row = rows[slug]
                        if (row != null) mine[slug] = row else mine.remove(slug)
                    }
                    say("mine result=OK asked=${todo.size} rated=${rows.size}")
                } else if (SongRatingWire.outcome(answer, false) == RatingOutcome.NotAvailable) {
                    scopeBlocked = true
                    say("mine result=FAIL code=${(answer as? SyncAnswer.Http)?.status ?: 0}")
                } else {
                    say("mine result=FAIL code=${(answer as? SyncAnswer.Http)?.status ?: 0}")
                }
                touch()
            }
        }
    }

    // Ignores NONE as a choice; a signed-out user is sent to signIn, and only one write per slug
    // runs at a time.
    fun rate(ref: SongRef, choice: ThumbState, signIn: () -> Unit) {
        if (choice == ThumbState.NONE) return
        val slug = slugOf(ref) ?: return
        if (slug in missing) return
        val owner = account()
        if (owner == null) {
            say("rate signedout")
            signIn()
            return
        }
        if (scopeBlocked || offline()) {
            say("rate skip reason=${if (scopeBlocked) "SCOPE" else "OFFLINE"}")
            return
        }
        if (!busy.add(slug)) {
            say("rate skip reason=BUSY")
            return
        }
        val previous = mine[slug]
        // Choosing the current thumb again clears it.
        val target = if (ThumbState.fromScore(previous?.score) == choice) ThumbState.NONE else choice
        val score = target.toScore()
        // Optimistic update, so the UI changes before the server answers; the existing ratedAt is
        // kept.
        if (score == null) mine.remove(slug) else mine[slug] = MyRating(score, previous?.ratedAt ?: "")
        touch()
        // The previous ratedAt goes into a put as expected; a delete does not use it.
        dispatch(owner, slug, target, previous, previous?.ratedAt, false, ticket)
    }

    private fun dispatch(owner: AccountId, slug: String, target: ThumbState, previous: MyRating?, expected: String?, retried: Boolean, t: Int) {
        val score = target.toScore()
        // A NONE target becomes a delete, anything else a put.
        val request = if (score == null) {
            SongRatingWire.deleteRequest(owner, slug)
        } else {
            SongRatingWire.putRequest(owner, slug, score, expected)
        }
        net.execute {
            val answer = send(request)
            main.execute { finish(owner, slug, target, previous, retried, t, answer) }
        }
    }

    private fun finish(owner: AccountId, slug: String, target: ThumbState, previous: MyRating?, retried: Boolean, t: Int, answer: SyncAnswer) {
        // Ignores answers from before an account change. Each final branch below clears busy, and
        // most failures restore previous.
        if (t != ticket) return
        val value = when (target) {
            ThumbState.UP -> "UP"
            ThumbState.DOWN -> "DOWN"
            ThumbState.NONE -> "CLEAR"
        }
        val outcome = SongRatingWire.outcome(answer, target != ThumbState.NONE)
        val code = (answer as? SyncAnswer.Http)?.status ?: 0
        when (outcome) {
            is RatingOutcome.Done -> {
                // A clear removes the entry; a put stores the server's rating when one is
                // returned, otherwise the optimistic value stays.
                if (target == ThumbState.NONE) mine.remove(slug) else outcome.rating?.let { mine[slug] = it }
                busy.remove(slug)
                say("rate value=$value result=OK code=$code")
            }
            is RatingOutcome.Conflict -> {
                // A put gets one retry, with the server's current rating as previous and its
                // ratedAt as expected; busy stays set and the return skips touch.
                if (!retried && target != ThumbState.NONE) {
                    say("rate value=$value result=CONFLICT code=$code")
                    dispatch(owner, slug, target, outcome.current ?: previous, outcome.current?.ratedAt, true, t)
                    return
                }
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                // After the second conflict, or on a delete conflict, the rollback restores
                // previous, which is the server's value on a retry.
                if (previous == null) mine.remove(slug) else mine[slug] = previous
                tell(RatingNotice.FAILED)
            }
            RatingOutcome.NotAvailable -> {
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                if (previous == null) mine.remove(slug) else mine[slug] = previous
                // Blocks all further loads and writes for this account.
                scopeBlocked = true
                tell(RatingNotice.NOT_YET)
            }
            RatingOutcome.NotFound -> {
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                // The song is hidden from now on; no notice is shown.
                missing += slug
                mine.remove(slug)
            }
            RatingOutcome.SignedOut -> {
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                // Rolls back silently, with no notice.
                if (previous == null) mine.remove(slug) else mine[slug] = previous
            }
            is RatingOutcome.Limited -> {
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                if (previous == null) mine.remove(slug) else mine[slug] = previous
                tell(RatingNotice.LIMITED)
            }
            else -> {
                say("rate value=$value result=FAIL code=$code")
                busy.remove(slug)
                if (previous == null) mine.remove(slug) else mine[slug] = previous
                tell(RatingNotice.FAILED)
            }
        }
        // Redraws for every final outcome.
        touch()
    }

    fun onAccountChanged() {
        // Voids in-flight loads and writes, then clears all per-account state; keys and missing
        // are kept.
        ticket++
        mine.clear()
        mineLoaded.clear()
        mineAsking.clear()
        busy.clear()
        scopeBlocked = false
        epoch++
        touch()
        say("account changed")
    }
}
