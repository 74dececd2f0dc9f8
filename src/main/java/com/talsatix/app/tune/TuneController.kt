/*
 * Defines a log tag and a deck freshness window of 10 × 60,000 = 600,000 ms, ten minutes.
 */
package com.talsatix.app.tune

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.app.home.exchangeLeg
import com.talsatix.app.taste.TasteRepository
import com.talsatix.shared.catalog.FetchOutcome
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.deckRequest
import com.talsatix.shared.catalog.previewRequest
import com.talsatix.shared.catalog.waveIds
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.shared.taste.Deck
import com.talsatix.shared.taste.DeviceWave
import com.talsatix.shared.taste.SignalOutcome
import com.talsatix.shared.taste.TuneStep
import com.talsatix.shared.taste.buildSeed
import com.talsatix.shared.taste.parseDeck
import com.talsatix.shared.taste.parsePreview
import com.talsatix.shared.taste.stepsFor
import java.util.concurrent.Executor

private const val TAG = "OcTune"

/** How long a deck stays fresh. */
private const val DECK_TTL_MS = 10 * 60_000L

class TuneController(
  private val tastes: TasteRepository,
  private val transport: SyncTransport,
  private val net: Executor,
  private val main: Executor,
  private val nowMs: () -> Long,
  private val log: (tag: String, line: String) -> Unit,
  /** Sends the sealed wave and reports the outcome; null means it was not sent. */
  private val putWave: (wave: DeviceWave, onResult: (SignalOutcome?) -> Unit) -> Unit,
  /** Applies the sealed wave to the home right away. */
  private val applyToHome: (wave: DeviceWave) -> Unit,
  private val origin: String = "https://radio.example",
) {
  var ui by mutableStateOf(TuneUi())
    private set

  private var media: MediaFilter = MediaFilter.ALL
  private var countryStep: Boolean = false

  /** Loads and opens invalidate the in-flight deck. */
  private var ticket = 0
  /** The latest preview; arriving at MIX always reloads and invalidates the previous one. */
  private var mixTicket = 0

  /** The latest save: only its outcome can repaint. */
  private var saveTicket = 0

  /**
   * Maps deckKey to the deck and the nowMs time it was fetched.
   */
  private val decks = HashMap<String, Pair<Deck, Long>>()
  /**
   * The key being fetched paired with that load's ticket. It is null when nothing is pending.
   */
  private var inflight: Pair<String, Int>? = null

  // ---- lifecycle ----

  fun open(from: String, wave: String, media: MediaFilter) {
    this.media = media
    // Bumping all three tickets discards answers left over from a previous session.
    ticket++
    mixTicket++
    saveTicket++
    countryStep = false
    // An unknown wave id falls back to "pulse".
    val type = if (wave in waveIds()) wave else "pulse"
    ui = TuneUi(open = true, wave = type, steps = stepsFor(type, false))
    line("open from=$from wave=$type")
    stepLog()
    prefetch(type)
  }

  /**
   * Closing bumps the deck and preview tickets so late responses are dropped,
   * then marks the ui as closed.
   */
  fun close() {
    if (!ui.open) return
    line("close step=${ui.step.name} saved=${ui.save != SaveStatus.IDLE}")
    ticket++
    mixTicket++
    ui = ui.copy(open = false)
  }

  private fun line(s: String) = log("OcTune", s)

  private fun stepLog() {
    line("step name=${ui.step.name} index=${ui.stepIndex + 1} total=${ui.steps.size}")
  }

  private fun goto(step: TuneStep) {
    ui = ui.copy(step = step)
    stepLog()
    if (step == TuneStep.MIX) loadPreview()
  }

  private fun stepsNow(wave: String, deck: Deck? = ui.deck) = stepsFor(
    wave, countryStep,
    deck?.pairs?.isNotEmpty() == true, deck?.songs?.isNotEmpty() == true,
  )

  /** The step after the current one, or MIX at the end. */
  private fun stepAfter(u: TuneUi): TuneStep = u.steps.getOrNull(u.stepIndex + 1) ?: TuneStep.MIX

  /** Arriving at the duel restarts it at round 0. */
  private fun arrive(step: TuneStep) {
    if (step == TuneStep.DUEL) ui = ui.copy(round = 0)
    goto(step)
  }

  // ---- gestures ----

  fun chooseWave(id: String) {
    val u = ui
    // Re-choosing the current wave is a no-op. A new wave drops every choice tied to the old deck.
    if (u.step != TuneStep.WAVE || id !in waveIds() || id == u.wave) return
    ticket++
    countryStep = false
    ui = u.copy(
      wave = id, steps = stepsNow(id), deck = null,
      deckStatus = DeckStatus.IDLE, picks = emptyList(), topics = emptyList(),
      votes = emptyList(), round = 0, song = null, country = null, countries = emptyList(),
    )
    prefetch(id)
  }

  /**
   * For example, "roots:auto", or "pulse:-" when there is no country.
   */
  private fun deckKey(wave: String, country: String?): String = "$wave:${country ?: "-"}"

  private fun prefetch(wave: String) = loadDeck(wave, if (wave == "roots") "auto" else null)

  fun next() {
    val u = ui
    if (!u.open || !u.canNext) return
    when (u.step) {
      TuneStep.WAVE -> {
        // Index 1 is the step after WAVE, so stepsFor must return at least two steps here.
        goto(stepsNow(u.wave)[1])
        val country = if (u.wave == "roots") "auto" else null
        // Skips a second request when the same wave and country are already in flight under the
        // current ticket.
        if (inflight != deckKey(u.wave, country) to ticket) loadDeck(u.wave, country)
      }
      TuneStep.POOL, TuneStep.TOPICS, TuneStep.SONGS -> arrive(stepAfter(u))
      TuneStep.DUEL ->
        if (u.round + 1 < u.pairs.size) ui = ui.copy(round = u.round + 1)
        else arrive(stepAfter(u))
      TuneStep.COUNTRY, TuneStep.MIX -> Unit // country advances on choosing; mix never passes
    }
  }

  fun vote(choice: Int) {
    val u = ui
    // A vote is taken only when round equals votes.size, which allows one vote per round. A
    // repeated tap on the same round is ignored.
    if (!u.open || u.step != TuneStep.DUEL || choice !in 0..1 ||
      u.round != u.votes.size || u.round >= u.pairs.size
    ) return
    ui = ui.copy(votes = u.votes + choice)
    line("duel round=${u.round + 1} of=${u.pairs.size}")
  }

  fun pickSong(key: String) {
    val u = ui
    if (!u.open || u.step != TuneStep.SONGS || u.deck?.songs?.any { it.key == key } != true) return
    val next = if (u.song == key) null else key // select and deselect; one at most
    ui = ui.copy(song = next)
    line("song picked=${if (next == null) 0 else 1}")
  }

  fun skip() {
    val u = ui
    if (!u.open) return
    when (u.step) {
      // skipping clears the choices and goes straight to the mix
      TuneStep.POOL, TuneStep.TOPICS, TuneStep.COUNTRY -> {
        // The country survives unless the skip happens on the country step itself.
        ui = ui.copy(picks = emptyList(), topics = emptyList(), votes = emptyList(), round = 0,
          song = null, country = if (u.step == TuneStep.COUNTRY) null else u.country)
        goto(TuneStep.MIX)
      }
      TuneStep.SONGS -> { ui = ui.copy(song = null); goto(stepAfter(u)) }
      TuneStep.DUEL -> { ui = ui.copy(votes = emptyList(), round = 0); goto(stepAfter(u)) }
      else -> Unit
    }
  }

  fun back() {
    val u = ui
    if (!u.open) return
    if (u.step == TuneStep.WAVE) return close()
    // on the duel: go back the round first, then the step
    if (u.step == TuneStep.DUEL && u.round > 0) {
      ui = ui.copy(round = u.round - 1)
      return
    }
    // Leaving a step drops any pending preview. Arriving at MIX again starts a new one.
    mixTicket++
    val previous = u.steps.getOrNull(u.stepIndex - 1) ?: TuneStep.WAVE
    // A save in flight keeps its state; its outcome still arrives by ticket.
    ui = ui.copy(save = if (u.save == SaveStatus.SAVING) u.save else SaveStatus.IDLE)
    // Going back into the duel lands on its last round. maxOf keeps it at 0 when there are no
    // pairs.
    if (previous == TuneStep.DUEL) ui = ui.copy(round = maxOf(u.pairs.size - 1, 0))
    goto(previous)
  }

  /** Choosing a country moves on to the artists of that shelf. */
  fun chooseCountry(code: String) {
    val u = ui
    if (!u.open || u.step != TuneStep.COUNTRY) return
    ui = ui.copy(country = code, picks = emptyList())
    goto(TuneStep.POOL)
    loadDeck(u.wave, code)
  }

  /** Goes back from the artist pool to the country step. */
  fun changeCountry() {
    val u = ui
    if (!u.open || u.wave != "roots" || u.step != TuneStep.POOL || u.countries.isEmpty()) return
    ticket++
    countryStep = true
    ui = u.copy(steps = stepsNow("roots"))
    goto(TuneStep.COUNTRY)
  }

  fun togglePick(key: String) {
    val u = ui
    // Returns when there is no deck or the key is not one of its artists.
    if (u.step != TuneStep.POOL || u.deck?.artists?.none { it.key == key } != false) return
    val next = when {
      key in u.picks -> u.picks - key
      // The cap is 12 picks. Taps beyond it are ignored, but removing a pick still works.
      u.picks.size >= 12 -> u.picks
      else -> u.picks + key
    }
    ui = ui.copy(picks = next)
  }

  fun toggleTopic(slug: String) {
    val u = ui
    if (u.step != TuneStep.TOPICS || u.deck?.topics?.contains(slug) != true) return
    val next = when {
      slug in u.topics -> u.topics - slug
      // The cap is 8 topics. Extra taps are ignored, but removal still works.
      u.topics.size >= 8 -> u.topics
      else -> u.topics + slug
    }
    ui = ui.copy(topics = next)
  }

  // ---- the deck ----

  private fun loadDeck(wave: String, country: String?) {
    val key = deckKey(wave, country)
    ticket++
    val mine = ticket
    // Cleared first so a cache hit doesn't leave an older key marked as in flight.
    inflight = null
    // decks are cached for ten minutes
    decks[key]?.let { (cached, at) ->
      if (nowMs() - at < 10 * 60_000L) return adoptDeck(wave, cached, "OK")
    }
    ui = ui.copy(deck = null, deckStatus = DeckStatus.LOADING)
    inflight = key to mine
    val request = deckRequest(wave, country)

    net.execute {
      val result = exchangeLeg(transport, request, "DECK", nowMs) { l -> log("OcCatalog", l) }
      val deck = if (result.outcome == FetchOutcome.OK)
        result.answer?.body?.let { parseDeck(it, origin) }
      else null

      // Results are posted back through main before touching ui or any ticket.
      main.execute {
        // A newer load, a wave change, a country change, or open/close bumps ticket, so a late
        // deck answer never overwrites the current deck.
        if (mine != ticket) return@execute // a newer load took over
        inflight = null
        if (deck == null || deck.wave != wave) {
          // No usable deck: the tile goes neutral. An OK answer without a usable
          // deck is reported as DOWN.
          val outcome = if (result.outcome == FetchOutcome.OK) FetchOutcome.DOWN else result.outcome
          line("deck outcome=${outcome.name} artists=0 topics=0 countries=0 needsCountry=false")
          ui = ui.copy(deck = null, deckStatus = DeckStatus.EMPTY)
        } else {
          // Only usable decks are cached, so empty or failed answers are fetched again next time.
          decks[key] = deck to nowMs()
          adoptDeck(wave, deck, "OK")
        }
      }
    }
  }

  private fun adoptDeck(wave: String, deck: Deck, outcome: String) {
    line(
      "deck outcome=$outcome artists=${deck.artists.size} topics=${deck.topics.size} " +
        "countries=${deck.countries.size} needsCountry=${deck.needsCountry}",
    )
    // voices has no artists and is empty without topics; a deck that still
    // needs a country is not empty.
    val empty = if (wave == "voices") deck.topics.isEmpty() else deck.artists.isEmpty() && !deck.needsCountry
    // roots without a chosen shelf asks for the country before the artists step,
    // once the deck has loaded.
    val ask = wave == "roots" && deck.needsCountry && ui.country == null && ui.step == TuneStep.POOL
    if (ask) countryStep = true
    ui = ui.copy(
      deck = deck, deckStatus = if (empty) DeckStatus.EMPTY else DeckStatus.READY,
      steps = stepsNow(wave, deck),
      country = ui.country ?: deck.country, countries = deck.countries.ifEmpty { ui.countries },
      votes = emptyList(), round = 0, song = null,
    )
    if (ask) goto(TuneStep.COUNTRY)
  }

  // ---- the mix ----

  private fun loadPreview() {
    val u = ui
    mixTicket++
    val mine = mixTicket
    ui = ui.copy(mix = MixStatus.LOADING, preview = emptyList(), save = SaveStatus.IDLE)
    // The preview uses the same seed that a save would seal; voices travels by
    // topics instead of artists.
    val voices = u.wave == "voices"
    val previewSeed = buildSeed(
      u.wave, media, u.country, u.picks, u.topics, nowMs(), u.winners, u.songArtist,
    ).artists
    val request = previewRequest(
      u.wave, if (voices) emptyList() else previewSeed,
      if (voices) u.topics else emptyList(),
      if (u.wave == "roots") u.country else null,
    )

    net.execute {
      val result = exchangeLeg(transport, request, "PREVIEW", nowMs) { l -> log("OcCatalog", l) }
      val mix = if (result.outcome == FetchOutcome.OK)
        result.answer?.body?.let { parsePreview(it, origin) }.orEmpty()
      else emptyList()

      main.execute {
        if (mine != mixTicket) return@execute // a newer preview took over
        line("preview outcome=${result.outcome.name} cards=${mix.size}")
        ui = ui.copy(preview = mix, mix = if (mix.isEmpty()) MixStatus.EMPTY else MixStatus.READY)
      }
    }
  }

  // ---- the coronation ----

  fun save() {
    val u = ui
    if (!u.open || u.step != TuneStep.MIX || u.save != SaveStatus.IDLE) return
    val sealed = buildSeed(
      u.wave, media, u.country, u.picks, u.topics, nowMs(), u.winners, u.songArtist,
    )
    // The wave is stored and applied before it is sent, so home changes even when the send is
    // skipped or fails.
    tastes.saveWave(sealed)
    // The sealed wave becomes the current wave in the app right away.
    applyToHome(sealed)
    ui = ui.copy(save = SaveStatus.SAVING)
    saveTicket++
    val mine = saveTicket
    putWave(sealed) { outcome ->
      line(
        "save wave=${sealed.id} media=${sealed.media.name} " +
          "artists=${sealed.artists.size} genres=${sealed.genres.size} " +
          "account=${outcome?.name ?: "SKIPPED"} duels=${u.votes.size} songs=${if (u.song != null) 1 else 0}",
      )
      // The status reflects the outcome, not the request.
      val status = when (outcome) {
        null -> SaveStatus.DEVICE        // not sent
        SignalOutcome.SENT -> SaveStatus.ACCOUNT
        else -> SaveStatus.FAILED
      }
      // Only the latest save may repaint. open bumps saveTicket, so an outcome from an earlier
      // session is dropped.
      if (mine == saveTicket) ui = ui.copy(save = status)
    }
  }

  fun ride(enter: (wave: String) -> Unit) {
    val u = ui
    if (!u.open || u.step != TuneStep.MIX) return
    // Saves only if nothing was saved yet. The wave comes from the snapshot taken before save()
    // changed ui.
    if (u.save == SaveStatus.IDLE) save()
    val wave = u.wave
    // Closing first bumps the tickets, so late preview or deck answers can't touch ui after
    // entering.
    close()
    enter(wave)
  }
}
