/*
 * Builds the smaller controls of the now-playing stage in Compose and routes taps out through
 * callbacks and the parts it is handed. A contextual PrimaryToggle is chosen by Primary kind and
 * writes to the library or saved-episode part. The live status line polls the playback port's
 * listening clock once a second while playing, and reads station badges and a recording action
 * from composition locals. The on-air card has a full and a compact form, which share one spoken
 * phrase and one video lookup. The bottom action row maps a caller-ordered StageAction list to
 * equal-width cells, and its sleep caption ticks from the sleep controller.
 */
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.app.theme.LocalOcColors
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.library.bookRecord
import com.talsatix.shared.library.liveStationRecord
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.LibraryList
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.StationBadge
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.locale.LocalOcLocale
import kotlinx.coroutines.delay
import com.talsatix.shared.station.TrackRow
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.ui.Artwork
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import com.talsatix.app.playback.SleepController
import com.talsatix.shared.player.SleepMode
import com.talsatix.shared.player.sleepRemainingMinutes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.ocPlural
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private const val TAG = "OcNowPlaying"

private const val CLOCK_TICK_MS = 1_000L
private const val SLEEP_TICK_MS = 30_000L

private const val LIVE_PULSE_MS = 800

/**
 * Round toggle of [OcDimens.nowPrimary] size on a `surfaceContainerHigh`
 * circle; shows [iconOn] tinted `primary` when [on], otherwise [iconOff]
 * tinted `onSurfaceVariant`.
 */
@Composable
fun PrimaryToggle(
  on: Boolean,
  iconOn: OcIcon,
  iconOff: OcIcon,
  label: String,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The scheme is read once, so the background and both tint branches come from the same theme
  // values.
  val c = MaterialTheme.colorScheme
  // Modifier order matters here. The caller's modifier comes first, so it wraps the fixed
  // nowPrimary size. clip comes before background, so the fill is a circle. ocToggleable follows
  // clip, so anything it draws is clipped to the circle too.
  Box(
    modifier =
      modifier
        .size(OcDimens.nowPrimary)
        .clip(CircleShape)
        .background(c.surfaceContainerHigh)
        .ocToggleable(label, on, onToggle)
        .ocTestId("np.primary"),
    contentAlignment = Alignment.Center,
  ) {
    // The icon has no description of its own, because the label goes to ocToggleable on the parent
    // box. On a state change only the icon and its tint change.
    Icon(
      ocIcon(if (on) iconOn else iconOff),
      contentDescription = null,
      modifier = Modifier.size(OcDimens.railIcon),
      tint = if (on) c.primary else c.onSurfaceVariant,
    )
  }
}

// Contextual primary control: favourite toggle for a live station or a book,
// save toggle for an episode; renders nothing when the needed data is missing.
@Composable
internal fun PrimaryControl(
    kind: Primary,
    item: PlayableItem?,
    showTitle: String?,
    book: BookPage?,
    parts: PlayerParts,
) {
    // Each branch returns from the composable as soon as an input it needs is null, so nothing is
    // emitted in that case. NONE emits nothing.
    when (kind) {
        Primary.NONE -> {}

        Primary.FAVOURITE_STATION -> {
            // No toggle appears if item is null, if liveStationRecord yields null, or if parts has
            // no library.
            val record = item?.let { liveStationRecord(it) } ?: return
            val library = parts.library ?: return
            // Membership is read again on every recomposition. The toggle sends the inverse of
            // this value: a tap on a favourite asks for removal, and a tap on a non-favourite asks
            // for adding.
            val isFav = library.isMember(LibraryList.FAVOURITE_STATION, record.id)
            // The click lambda is remembered with isFav among its keys, so it is rebuilt when
            // membership flips. Without that key the lambda would keep sending the stale !isFav
            // from the first composition.
            PrimaryToggle(
                on = isFav,
                iconOn = OcIcon.heart_filled,
                iconOff = OcIcon.heart,
                label = ocString(if (isFav) OcStr.station_remove_favorite else OcStr.station_add_favorite),
                onToggle = remember(isFav, library, record, item) {
                    {
                        // Logs the membership being requested, which is the inverse of the current
                        // one.
                        UiLog.i("OcNowPlaying", "live favourite on=${!isFav}")
                        // The station slug travels with the record. The last argument is the
                        // membership wanted after the tap, not a flip request.
                        library.toggle(LibraryList.FAVOURITE_STATION, record, item.stationSlug, !isFav)
                    }
                },
            )
        }

        Primary.SAVE_EPISODE -> {
            // Without a saved-episode part nothing is shown, and the load effect below never
            // starts.
            val saved = parts.saved ?: return
            // The load is keyed only on the saved part, so it runs on first composition and again
            // only when a different saved instance arrives. It is launched before the item check,
            // so it still runs while no item is present.
            LaunchedEffect(saved) { saved.load() }
            val episode = item ?: return
            // Saved status is looked up by the episode id in the saved part's ui state.
            val isSaved = saved.ui.isSaved(episode.id)
            // The remembered lambda passes no target state, unlike the favourite branches. When no
            // show title is given it falls back to the episode subtitle.
            PrimaryToggle(
                on = isSaved,
                iconOn = OcIcon.star_filled,    // reused for "saved" on the episode axis
                iconOff = OcIcon.star,
                label = ocString(if (isSaved) OcStr.saved_remove else OcStr.saved_save_episode),
                onToggle = remember(saved, episode, showTitle) {
                    { saved.toggleSaved(episode, showTitle ?: episode.subtitle) }
                },
            )
        }

        Primary.FAVOURITE_BOOK -> {
            // Book favourites follow the station branch. Membership is keyed on page.id, and the
            // record is built with bookRecord only when tapped, together with page.slug.
            val page = book ?: return
            val library = parts.library ?: return
            val isFav = library.isMember(LibraryList.FAVOURITE_BOOK, page.id)
            PrimaryToggle(
                on = isFav,
                iconOn = OcIcon.heart_filled,
                iconOff = OcIcon.heart,
                label = ocString(if (isFav) OcStr.book_remove_favorite else OcStr.book_add_favorite),
                onToggle = remember(library, page, isFav) {
                    { library.toggle(LibraryList.FAVOURITE_BOOK, bookRecord(page), page.slug, !isFav) }
                },
            )
        }
    }
}

/**
 * The live/listening status line — pill + listening clock — self-ticking from the
 * monotonic-ms clock port (the effect keys on the item and stops on pause).
 *
 * A station may have a recording or scheduler rule ([stationSlug] + a non-NONE
 * [StationBadge]): the pill reflects it (a pulsing error dot for an active run, a clock glyph
 * when only a rule exists) and its click label names that state before "live". When a
 * [RecordingPillAction] is installed and the station has a badge the pill is clickable and opens
 * it for the station. Callers without a station keep the default null → plain pill.
 */
@Composable
fun LiveStatus(
    port: PlaybackPort,
    now: NowState,
    monotonicMs: () -> Long,
    modifier: Modifier = Modifier,
    stationSlug: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    val locale = LocalOcLocale.current
    // The locale's clock formatter is captured as a function reference and rebuilt only when the
    // locale changes.
    val clock = remember(locale) { locale::clock }
    // Listening time, refreshed once a second while playing.
    var ms by remember { mutableLongStateOf(port.listenClock.elapsedMs(monotonicMs())) }
    // The effect restarts on every change of media id or playing flag. It always writes one fresh
    // elapsed value first, then returns at once if paused, so a paused screen shows a frozen but
    // current time. While playing it loops every second until a key change cancels the coroutine.
    // Example: pausing at 65 400 ms elapsed shows the value read on that single pass and no more
    // ticks.
    LaunchedEffect(now.mediaId, now.playing) {
        while (true) {
            ms = port.listenClock.elapsedMs(monotonicMs())
            if (!now.playing) return@LaunchedEffect
            delay(1000)
        }
    }
    // Without a slug there is no lookup and the badge is NONE. With a slug the badge comes from
    // the LocalStationBadges registry.
    val badge = stationSlug?.let { LocalStationBadges.current.of(it) } ?: StationBadge.NONE
    // A null action leaves the pill non-clickable whatever the badge.
    val recordingAction = LocalRecordingPillAction.current
    val live = ocString(OcStr.np_live)
    // The spoken label names the badge state before the live text. Example: the recording badge
    // string, then ", ", then the live string.
    val say = when (badge) {
        StationBadge.RECORDING -> ocString(OcStr.desktop_record_badge_recording) + ", " + live
        StationBadge.SCHEDULED -> ocString(OcStr.desktop_record_badge_scheduled) + ", " + live
        StationBadge.NONE -> live
    }
    // The pill colours follow playback: primary while playing, muted otherwise.
    val liveAccent = now.playing
    // The content colour pairs with the pill background: onPrimary over primary while playing,
    // onSurfaceVariant over surfaceVariant otherwise. The dot, the glyph and the text all use it.
    val content = if (liveAccent) colors.onPrimary else colors.onSurfaceVariant
    Row(modifier = modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.CenterVertically) {
        // clip precedes the clickable and the background, so the tap area and the fill share the
        // circle shape. padding is applied last, so it sits inside both.
        val pillModifier = Modifier
            .heightIn(min = OcDimens.nowLivePill)
            .clip(CircleShape)
            .let {
                // All three conditions must hold. The stationSlug check also lets the lambda use
                // the slug as non-null, since it is a parameter and can be smart-cast.
                if (badge != StationBadge.NONE && recordingAction != null && stationSlug != null)
                    it.ocClickable(say, Role.Button) { recordingAction.open(stationSlug) }
                else it
            }
            .background(if (liveAccent) colors.primary else colors.surfaceVariant)
            .padding(horizontal = OcDimens.gap)
        Row(pillModifier, horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.CenterVertically) {
            // An active recording shows an error-coloured dot inside a content-coloured ring; the dot
            // pulses unless reduced motion is on. A scheduled-only rule shows a clock glyph; a
            // station without a badge keeps the plain dot.
            when {
                badge == StationBadge.RECORDING -> {
                    val reducedMotion = LocalReducedMotion.current
                    // With reduced motion on, no infinite transition is created and alpha stays 1.
                    // Otherwise alpha runs from 1 to 0.3 over 800 ms with linear easing, then
                    // reverses, so one fade out and back takes 1.6 s.
                    val alpha = if (reducedMotion) 1f else rememberInfiniteTransition(label = "live-rec")
                        .animateFloat(1f, 0.3f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse), label = "live-rec-alpha").value
                    // The outer circle is 6 dp larger than the plain live dot and the inner dot 2
                    // dp larger. That leaves a 2 dp ring of content colour on each side, since (6
                    // - 2) / 2 = 2.
                    Box(
                        Modifier.size(OcDimens.nowLiveDot + 6.dp)
                            .background(content, CircleShape)
                            .ocTestId("station-badge-recording"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(Modifier.size(OcDimens.nowLiveDot + 2.dp).alpha(alpha).background(colors.error, CircleShape))
                    }
                }
                // The clock glyph is a fixed 14 dp and has no description. The scheduled state is
                // spoken only through the click label, and only when the pill is clickable.
                badge == StationBadge.SCHEDULED -> Icon(ocIcon(OcIcon.clock), contentDescription = null,
                    modifier = Modifier.size(14.dp).ocTestId("station-badge-scheduled"), tint = content)
                else -> Box(Modifier.size(OcDimens.nowLiveDot).clip(CircleShape).background(content))
            }
            // The visible pill text is always the plain live string; the badge state never appears
            // on screen as text.
            Text(live, style = MaterialTheme.typography.labelLarge, color = content, fontWeight = FontWeight.Bold, maxLines = 1)
        }
        // The listening text takes the remaining width beside the pill and is formatted with the
        // locale clock from the polled elapsed milliseconds.
        Text(ocString(OcStr.np_listening_for, clock(ms)), modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
    }
}

/** The small live pill — filled primary when playing. */
@Composable
fun LivePill(playing: Boolean, modifier: Modifier = Modifier) {
    val scheme = MaterialTheme.colorScheme
    // One content colour serves both the dot and the text, so they switch together with the
    // background.
    val on = if (playing) scheme.onPrimary else scheme.onSurfaceVariant
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(if (playing) scheme.primary else scheme.surfaceVariant)
            .padding(horizontal = OcDimens.smallGap, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot is a fixed nowLiveDot circle with no semantics, so the text is the only thing
        // announced.
        Box(
            modifier = Modifier
                .size(OcDimens.nowLiveDot)
                .clip(CircleShape)
                .background(on),
        )
        Text(
            ocString(OcStr.np_live),
            color = on,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/** "Artist - Title", or just the title when there is no artist. */
fun songLine(track: TrackRow): String =
    if (!track.artist.isNullOrBlank()) "${track.artist} - ${track.title}" else track.title

/**
 * The current-song card. The left side (artwork + text) is one tappable
 * opener when [onOpen] is set, the trailing video action is the explicit
 * watch action, and the video notice sits below.
 */
@Composable
fun OnAirCard(
    track: TrackRow,
    fallbackArt: String?,
    modifier: Modifier = Modifier,
    onOpen: (() -> Unit)? = null,
    compact: Boolean = false,
    /** Whether the trailing video action is shown. */
    video: Boolean = true,
    findOverride: VideoFind? = null,
) {
    val colors = MaterialTheme.colorScheme
    // One spoken phrase for the whole track region instead of separate
    // fragments. The trailing video action stays separately focusable.
    val song = songLine(track)
    val spoken = ocString(OcStr.np_on_air_desc, song)
    // The card always runs its own video lookup for the track, even when findOverride is given;
    // the override only changes which result is used below.
    val own = rememberVideoFind(track)
    val find = findOverride ?: own
    // The compact branch returns early with the same song text, spoken phrase and resolved find,
    // so both layouts announce and look up the track the same way.
    if (compact) return CompactOnAir(track, fallbackArt, song, spoken, find, modifier, onOpen, video)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.stripCorner))
            .background(colors.surfaceContainerHigh),
    ) {
        Row(
            modifier = Modifier.padding(OcDimens.gap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onOpen, the left region becomes one clickable button that announces the spoken
            // phrase and is tagged now.track. Without it, clearAndSetSemantics replaces the
            // children's semantics with the phrase alone, so the artwork and the two texts are not
            // read separately.
            val trackRow = Modifier.weight(1f).let {
                if (onOpen != null) {
                    it.then(Modifier.ocClickable(spoken, Role.Button, onOpen).ocTestId("now.track"))
                } else {
                    it.clearAndSetSemantics { contentDescription = spoken }
                }
            }
            Row(
                modifier = trackRow,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Track artwork takes precedence over the fallback. If both are null, null goes to
                // Artwork as is.
                Artwork(
                    url = track.artwork ?: fallbackArt,
                    contentDescription = null,
                    modifier = Modifier
                        .size(OcDimens.chartArtwork)
                        .clip(RoundedCornerShape(OcDimens.smallGap)),
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset),
                ) {
                    // Kotlin's uppercase() is locale-invariant, so the case mapping of the on-air
                    // label does not follow the app locale.
                    Text(
                        ocString(OcStr.np_on_air).uppercase(),
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.onSurfaceVariant,
                        maxLines = 1,
                    )
                    Text(
                        song,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.onSurface,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The full card gates the trailing action only on the video flag.
            if (video) TrackVideoAction(track, "now.video", find)
        }
        Column(modifier = Modifier.padding(horizontal = OcDimens.gap)) {
            // The full card always composes the notice. The compact card composes it only when
            // hasVideoAction is true.
            VideoNotice(track, find)
        }
    }
}

// Compact on-air track card: a strip with artwork, the on-air label, the song title
// and the video action.
@Composable
private fun CompactOnAir(
    track: TrackRow,
    fallbackArt: String?,
    song: String,
    spoken: String,
    find: VideoFind?,
    modifier: Modifier,
    onOpen: (() -> Unit)?,
    video: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    // The video cell shows only if onAirCompactActions, given the video flag and whether the track
    // has a video action, includes VIDEO.
    val actions = onAirCompactActions(video, hasVideoAction(track, find))
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.stripCorner))
            .background(colors.surfaceContainerHigh),
    ) {
        // There is no end padding: the trailing video action or the tabInset spacer sits at the
        // edge.
        Row(
            Modifier.padding(
                start = OcDimens.gap,
                top = OcDimens.tabInset,
                bottom = OcDimens.tabInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tapModifier =
                if (onOpen != null) {
                    Modifier
                        .weight(1f)
                        .ocClickable(spoken, Role.Button, onOpen)
                        .ocTestId("now.track")
                } else {
                    // This is the same semantics split as the full card: one merged phrase when
                    // the strip is not tappable.
                    Modifier.weight(1f).clearAndSetSemantics { contentDescription = spoken }
                }
            Row(
                tapModifier,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Artwork is fixed at 32 dp with tabInset corners here, while the full card uses
                // chartArtwork with smallGap corners.
                Artwork(
                    url = track.artwork ?: fallbackArt,
                    contentDescription = null,
                    modifier =
                        Modifier
                            .size(32.dp)
                            .clip(RoundedCornerShape(OcDimens.tabInset)),
                )
                Text(
                    ocString(OcStr.np_on_air).uppercase(),
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Only the title takes weight, so the artwork and the on-air label keep their
                // natural widths and the title is cut to one ellipsized line.
                Text(
                    song,
                    Modifier.weight(1f),
                    color = colors.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Without a video cell, a tabInset spacer stands in for the missing end padding.
            if (actions.contains(OnAirAction.VIDEO)) {
                TrackVideoAction(track, "now.video", find = find)
            } else {
                Spacer(Modifier.width(OcDimens.tabInset))
            }
        }
        // Uses the same hasVideoAction check that fed onAirCompactActions, so the notice and the
        // action agree on whether the track has video.
        if (hasVideoAction(track, find)) {
            Column(Modifier.padding(start = OcDimens.gap, end = OcDimens.gap)) {
                VideoNotice(track, find)
            }
        }
    }
}

// Keeps a ticking clock and returns the label for the current sleep-timer mode.
@Composable
private fun sleepValue(sleep: SleepController): String? {
    val mode = sleep.mode
    // The tick is remembered without keys, so it survives mode changes. The effect below resets it
    // on each new mode, which recomputes the remaining minutes at once.
    val tick = remember { mutableLongStateOf(sleep.nowMs()) }
    // Keyed on mode, so a new mode cancels the running loop. A Timed mode keeps refreshing until
    // cancelled; any other mode sets the tick once and the effect ends.
    LaunchedEffect(mode) {
        tick.longValue = sleep.nowMs()
        // While a timed countdown runs, refresh the clock every 30 seconds.
        while (mode is SleepMode.Timed) {
            delay(30_000L)
            tick.longValue = sleep.nowMs()
        }
    }
    // Off yields null, which ActionRow turns into the off text and the short caption. For a Timed
    // mode with 12 minutes left, the minutes string is formatted with "12". The count changes only
    // on a tick, so it can lag by up to 30 s. A null remaining value shows 0.
    return when (mode) {
        SleepMode.Off -> null
        SleepMode.EndOfItem -> ocString(OcStr.player_sleep_end)
        is SleepMode.EndOfChapter -> ocString(OcStr.player_sleep_end_chapter)
        is SleepMode.Timed -> ocString(
            OcStr.player_sleep_minutes,
            (sleepRemainingMinutes(mode, tick.longValue) ?: 0).toString(),
        )
    }
}

/**
 * Lays out cells in the caller's order, each ActionCell weighted 1f so the cells split the width
 * equally. SLEEP without a controller, SOUND when merged and WATCH without content all drop out,
 * which widens the rest. Every cell reports its own StageAction through onTap.
 */
@Composable
fun ActionRow(
    actions: List<StageAction>,
    /** queue length — drives the Up Next badge + plural. */
    queueCount: Int,
    /** shared sleep timer (null → SLEEP entry dropped). */
    sleep: SleepController?,
    onTap: (StageAction) -> Unit,
    modifier: Modifier = Modifier,
    rate: String = "1",
    soundOn: Boolean = false,
    dense: Boolean = false,
    /** Watch-mode cells. When non-null they render in place of the
     *  `StageAction.WATCH` entry; null → that entry renders nothing. */
    watch: (@Composable RowScope.() -> Unit)? = null,
    /** Use the cell labels for the up-next, bookmark and share cells. */
    short: Boolean = false,
    /** Sound folds into the speed cell: the SOUND entry is dropped and the
     *  speed cell turns active while sound is on. */
    mergeSound: Boolean = false,
) {
    val d = OcDimens

    // Timer text for the SLEEP cell; null when there is no controller.
    val sleepText = sleep?.let { sleepValue(it) }

    // Full width above the bottom safe-drawing inset; dense rows use a tighter
    // vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = d.screenPadding)
            .padding(
                top = if (dense) 2.dp else d.smallGap,
                bottom = if (dense) 2.dp else d.smallGap,
            ),
        verticalAlignment = Alignment.Top,
    ) {
        // The skipped entries return from the forEach lambda only, not from ActionRow, so later
        // actions still render.
        actions.forEach { action ->
            if (action == StageAction.SLEEP && sleep == null) return@forEach
            // Sound folds into the speed cell — no second cell.
            if (action == StageAction.SOUND && mergeSound) return@forEach
            when (action) {
                // The lambda is invoked with the Row's scope, so watch cells can use weight just
                // like the other cells.
                StageAction.WATCH -> watch?.invoke(this) // watch cells render in place of this entry
                // With queueCount 3, the label is the plural form formatted with 3, and the cell
                // shows a badge of 3. With 0, the label is the plain up-next text and there is no
                // badge, since ActionCell draws a badge only above zero.
                StageAction.UP_NEXT -> {
                    // Plural, count-formatted label via player_up_next_count.
                    val label = if (queueCount > 0) {
                        ocPlural(OcPlural.player_up_next_count, queueCount, queueCount)
                    } else {
                        ocString(OcStr.player_up_next)
                    }
                    // The visible caption is either the short cell text or the full up-next
                    // string. The counted label goes only to the click semantics.
                    ActionCell(
                        OcIcon.queue,
                        ocString(if (short) OcStr.np_cell_up_next else OcStr.player_up_next),
                        label,
                        queueCount,
                        "np.action.upnext",
                        dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SPEED -> {
                    // The rate glyph is the cell's text; with mergeSound the cell
                    // also stands for Sound and is active while sound is on.
                    val speedLabel = ocString(OcStr.np_speed_action, rate)
                    // With rate "1.5", the caption reads "1.5×" and the spoken label is
                    // np_speed_action filled with "1.5". When merged, the sound title is added
                    // after a comma.
                    ActionCell(
                        OcIcon.car_speed,
                        "${rate}×",
                        if (mergeSound) "$speedLabel, ${ocString(OcStr.sound_title)}" else speedLabel,
                        badge = 0,
                        testId = "np.action.speed",
                        active = mergeSound && soundOn,
                        dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SOUND -> {
                    val soundLabel = ocString(OcStr.sound_title)
                    // The caption and the label are the same string. active tints the cell primary
                    // while sound is on.
                    ActionCell(
                        OcIcon.sliders, soundLabel, soundLabel, badge = 0, testId = "np.action.sound",
                        dense = dense, active = soundOn,
                    ) { onTap(action) }
                }
                StageAction.SONGS -> {
                    val songs = ocString(OcStr.np_songs)
                    ActionCell(OcIcon.history, songs, songs, badge = 0, testId = "np.action.songs", dense = dense) { onTap(action) }
                }
                StageAction.SLEEP -> {
                    // The visible text is the timer value or the short "Sleep"
                    // label; the accessible label carries the timer state.
                    val sleepLabel = ocString(OcStr.np_sleep_button, sleepText ?: ocString(OcStr.player_sleep_off))
                    // With no timer, the caption is the short sleep text and the label wraps the
                    // off text. With a Timed mode, the caption is the minutes string from
                    // sleepValue.
                    ActionCell(
                        OcIcon.moon, sleepText ?: ocString(OcStr.np_sleep_short), sleepLabel,
                        badge = 0, testId = "np.action.sleep", dense = dense,
                    ) { onTap(action) }
                }
                StageAction.BOOKMARK -> {
                    val bookmark = ocString(OcStr.np_bookmark_short)
                    // With short, only the visible caption switches to the cell text; the spoken
                    // label stays the full bookmark string.
                    ActionCell(
                        OcIcon.bookmark,
                        if (short) ocString(OcStr.np_cell_bookmark) else bookmark,
                        bookmark, badge = 0, testId = "np.action.bookmark", dense = dense,
                    ) { onTap(action) }
                }
                StageAction.SHARE -> {
                    val share = ocString(OcStr.np_share)
                    // This follows the bookmark pattern: short changes the caption only, and the
                    // share string stays as the label.
                    ActionCell(
                        OcIcon.share,
                        if (short) ocString(OcStr.np_cell_share) else share,
                        share, badge = 0, testId = "np.action.share", dense = dense,
                    ) { onTap(action) }
                }
            }
        }
    }
}

// A single action cell with an icon, a caption and an optional count badge.
@Composable
private fun RowScope.ActionCell(
    icon: OcIcon,
    text: String,
    label: String,
    badge: Int,
    testId: String,
    active: Boolean = false,
    dense: Boolean = false,
    onClick: () -> Unit,
) {
    // active only changes colour, and it applies to both the icon and the caption.
    val color =
        if (active) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    // Dense rows use a fixed 48 dp minimum height instead of nowActionCell.
    val cellHeight = if (dense) 48.dp else OcDimens.nowActionCell
    // weight(1f) needs the RowScope receiver, so the cell is an extension on RowScope. clip
    // precedes the clickable, so the tap area follows the rounded corners.
    Column(
        modifier =
            Modifier
                .weight(1f)
                .heightIn(min = cellHeight)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .ocClickable(label, Role.Button, onClick)
                .ocTestId(testId),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(
                painter = ocIcon(icon),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.icon),
                tint = color,
            )
            // The badge is offset half its size to the right and half up, so its centre lands on
            // the icon's top-end corner. Its minimum size keeps one-digit counts round, while
            // longer numbers stretch the clipped shape into a pill.
            if (badge > 0) {
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = OcDimens.nowBadge / 2, y = -(OcDimens.nowBadge / 2))
                            .defaultMinSize(OcDimens.nowBadge, OcDimens.nowBadge)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = badge.toString(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = OcDimens.tabInset),
            color = color,
            maxLines = 1,
            // Shrinks the caption from labelMedium down to labelSmall before ellipsizing.
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = MaterialTheme.typography.labelSmall.fontSize,
                    maxFontSize = MaterialTheme.typography.labelMedium.fontSize,
                ),
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Reads through longValue, so a read during composition subscribes the reader to later writes.
 */
private fun liveStatusGet(ms: MutableLongState): Long = ms.longValue

/**
 * A write through longValue invalidates any composition that read the state.
 */
private fun liveStatusSet(ms: MutableLongState, value: Long) {
    ms.longValue = value
}

/**
 * Same read pattern as the listening-time helper, applied to a sleep tick holder.
 */
private fun sleepValueGet(tick: MutableLongState): Long = tick.longValue

/**
 * Writing the tick invalidates readers, so a remaining-minutes label derived from it is
 * recomputed.
 */
private fun sleepValueSet(tick: MutableLongState, value: Long) {
    tick.longValue = value
}

/**
 * Sets the spoken phrase as the content description on the given receiver. Inside a
 * clearAndSetSemantics block, it becomes the node's only description.
 */
private fun onAirSpokenSemantics(spoken: String, clearAndSetSemantics: SemanticsPropertyReceiver) {
    clearAndSetSemantics.contentDescription = spoken
}

/**
 * Does the same as the full-card helper, for the compact strip's receiver.
 */
private fun compactOnAirSpokenSemantics(spoken: String, clearAndSetSemantics: SemanticsPropertyReceiver) {
    clearAndSetSemantics.contentDescription = spoken
}
