/*
 * Holds the Tune screen's immutable state and derives vote winners, the chosen song's artist, the
 * step position and whether Next is enabled from it.
 */
package com.talsatix.app.tune

import com.talsatix.shared.taste.Deck
import com.talsatix.shared.taste.DeckPair
import com.talsatix.shared.taste.PreviewCard
import com.talsatix.shared.taste.TuneStep
import com.talsatix.shared.taste.stepsFor

/** Full Tune-screen state. */
data class TuneUi(
    val open: Boolean = false,
    val wave: String = "pulse",
    val steps: List<TuneStep> = stepsFor("pulse", needsCountry = false),
    val step: TuneStep = TuneStep.WAVE,

    // resolved deck
    val deck: Deck? = null,
    val countries: List<String> = emptyList(),
    val deckStatus: DeckStatus = DeckStatus.IDLE,

    // choices
    val country: String? = null,
    val picks: List<String> = emptyList(),
    val topics: List<String> = emptyList(),

    // result
    val preview: List<PreviewCard> = emptyList(),
    val mix: MixStatus = MixStatus.IDLE,
    val save: SaveStatus = SaveStatus.IDLE,

    // voting
    val votes: List<Int> = emptyList(),                // 0 = a, otherwise b, per pair
    val round: Int = 0,
    val song: String? = null,                          // deck songs[].key

) {
    /**
     * Stays empty until a deck is resolved.
     */
    val pairs: List<DeckPair> get() = deck?.pairs ?: emptyList()
    /**
     * Votes align with pairs by index, 0 picks a and any other value picks b, and votes beyond the
     * pair count are dropped; votes [0, 1] give pairs[0].a.key then pairs[1].b.key.
     */
    val winners: List<String> get() = votes.mapIndexedNotNull { i, c ->
        pairs.getOrNull(i)?.let { if (c == 0) it.a.key else it.b.key }
    }
    /**
     * Null when no song, no deck or no matching key.
     */
    val songArtist: String? get() = song?.let { k ->
        deck?.songs?.firstOrNull { it.key == k }?.artistKey
    }
    /**
     * A step missing from steps gives -1, shown as 0.
     */
    val stepIndex: Int get() = steps.indexOf(step).coerceAtLeast(0)
    val canNext: Boolean get() = when (step) {
        TuneStep.WAVE -> true
        TuneStep.COUNTRY -> false
        // Needs at least three picks.
        TuneStep.POOL -> picks.size >= 3
        TuneStep.TOPICS -> topics.isNotEmpty()
        TuneStep.MIX -> false
        // Allowed only once the current round has a recorded vote.
        TuneStep.DUEL -> round < votes.size
        TuneStep.SONGS -> true
    }
}
