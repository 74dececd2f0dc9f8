/*
 * Renders two parts of the tune screen from a `TuneUi` snapshot: a selectable column of wave rows
 * and a hero for the current wave with a peek at its deck. Both treat `ui.wave` as the chosen key.
 * `WaveList` reports a tap only through `controller.chooseWave`, so a new choice shows up only
 * when a fresh `TuneUi` arrives and recomposes these functions; neither function keeps state of
 * its own. `WaveHero` cross-fades whenever `ui.wave` changes and builds its peek strip from
 * `ui.deck` and `ui.deckStatus`.
 */
package com.talsatix.app.tune

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.talsatix.app.home.wavePromise
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.catalog.waveIds
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString

/** How many deck artists the wave hero peeks at. */
private const val PEEK_COUNT = 4

/**
 * The wave column: one row per wave id, each with its glyph, label and a one-line
 * caption. The chosen wave gets a surfaceContainerHigh background and the wave
 * outline; its caption counts the picked artists or topics when there are any,
 * otherwise every row shows its wave promise. Each row is stamped `tune.wave.<id>`.
 * With `interactive = false` the rows carry only a content description and cannot
 * choose a wave.
 */
@Composable
fun WaveList(
    ui: TuneUi,
    controller: TuneController,
    modifier: Modifier = Modifier,
    interactive: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // Rows appear in the order `waveIds()` returns. Selection is plain string equality with
        // `ui.wave`, so if `ui.wave` matches no id, no row is highlighted and every caption falls
        // back to its promise.
        for (key in waveIds()) {
            val label = waveLabel(key)
            val selected = key == ui.wave
            val shape = RoundedCornerShape(OcDimens.cardCorner)
            // Counts only for the chosen wave with picks or topics; otherwise the promise.
            val promise =
                when {
                    // Picks take precedence over topics. For example, with 3 picks and 5 topics
                    // the chosen row shows the artist plural for 3, and topics are shown only once
                    // the picks list is empty.
                    selected && ui.picks.isNotEmpty() ->
                        ocPlural(OcPlural.tune_rail_artists, ui.picks.size, ui.picks.size)
                    selected && ui.topics.isNotEmpty() ->
                        ocPlural(OcPlural.tune_rail_topics, ui.topics.size, ui.topics.size)
                    else -> wavePromise(key)
                }
            // The clip comes before the background, so the highlight is painted only inside the
            // rounded shape rather than as a square behind it.
            val base =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(if (selected) colors.surfaceContainerHigh else Color.Transparent)
            // The outline uses the same `shape` as the clip, so it follows the highlighted
            // corners; unselected rows get no outline.
            val framed = if (selected) base.waveOutline(key, shape) else base
            val rowModifier =
                if (interactive) {
                    // `Role.RadioButton` together with the `selected` flag below lets
                    // accessibility services present the rows as a single-choice group. Tapping
                    // the row that is already chosen still calls `chooseWave` with the same key.
                    framed.ocClickable(label, Role.RadioButton) { controller.chooseWave(key) }
                } else {
                    // Merging descendants turns the glyph and both texts into a single
                    // accessibility node, which is announced by the label alone.
                    framed.semantics(mergeDescendants = true) { contentDescription = label }
                }
            // The `selected` semantics and the test tag are applied in both modes. The padding is
            // added last, so it sits inside the clickable, clipped and highlighted area, and the
            // whole padded row stays tappable.
            Row(
                modifier =
                    rowModifier
                        .semantics { this.selected = selected }
                        .ocTestId("tune.wave.$key")
                        .padding(horizontal = OcDimens.smallGap, vertical = OcDimens.smallGap),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The glyph keeps a fixed tile size, and the text column is weighted to take
                // whatever width is left in the row.
                WaveGlyph(key, size = OcDimens.tuneTile)
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // A single line with ellipsis keeps every row the same height, however long a
                    // label or caption is.
                    Text(
                        label,
                        color = colors.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        promise,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The wave hero: a cross-faded glyph with the wave's label and promise (a row when
 * `compact`, a centered column otherwise; reduced motion snaps instead of fading),
 * followed, for any wave but voices, by a peek card of up to [PEEK_COUNT] deck
 * artists. While the deck is loading the card shows placeholder circles instead.
 */
@Composable
fun WaveHero(
    ui: TuneUi,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // `snap()` jumps straight to the new wave, while `tween()` fades over its default duration.
    val reduceMotion = LocalReducedMotion.current
    Column(
        modifier = modifier.fillMaxWidth().ocTestId("tune.hero"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // During a fade, the lambda is composed for both the outgoing and the incoming wave. That
        // is why the content must read `key` rather than `ui.wave`; otherwise both layers would
        // show the new wave.
        Crossfade(
            targetState = ui.wave,
            animationSpec = if (reduceMotion) snap() else tween(),
            label = "tuneHero",
        ) { key ->
            if (compact) {
                // Glyph to the left of the label and promise.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                ) {
                    WaveGlyph(key, size = OcDimens.tuneHeroGlyphCompact)
                    Column(modifier = Modifier.weight(1f)) {
                        // The compact layout uses smaller type than the centered `displaySmall`
                        // one, and neither layout limits the number of lines.
                        Text(waveLabel(key), color = colors.onBackground, style = MaterialTheme.typography.headlineMedium)
                        Text(wavePromise(key), color = colors.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
                ) {
                    WaveGlyph(key, size = OcDimens.tuneHeroGlyph)
                    Text(
                        waveLabel(key),
                        color = colors.onBackground,
                        style = MaterialTheme.typography.displaySmall,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        wavePromise(key),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        // The peek strip: the first PEEK_COUNT deck artists, shown once the deck is
        // READY and not empty; while it is LOADING, placeholder circles take their place.
        val deck = ui.deck
        // A null deck or a null artist list both become an empty list. For example, a deck of 2
        // artists yields a peek of 2, and one of 9 yields the first 4.
        val peek = deck?.artists.orEmpty().take(PEEK_COUNT)
        // `showPeek` and `shimmer` can never both be true, because the status cannot equal both
        // values at once. A READY deck with no artists, or any status other than READY or LOADING,
        // leaves both false, and then no card is drawn.
        val showPeek = ui.deckStatus == DeckStatus.READY && peek.isNotEmpty()
        val shimmer = ui.deckStatus == DeckStatus.LOADING
        // Voices has no peek card.
        if (ui.wave != "voices" && (showPeek || shimmer)) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(OcDimens.cardCorner))
                        .background(colors.surfaceVariant)
                        .padding(OcDimens.gap),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                // The uppercase header appears only above real artists; the placeholder card has
                // no header.
                if (showPeek) {
                    Text(
                        ocString(OcStr.tune_wave_peek).uppercase(),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (showPeek) {
                        // Each artist gets an equal weight, so a shorter peek spreads out. For
                        // example, 2 artists each take half of the row.
                        for (peekArtist in peek) {
                            // Avatar with the artist's name under it.
                            Column(
                                modifier = Modifier.weight(1f),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
                            ) {
                                TuneAvatar(
                                    peekArtist.key,
                                    peekArtist.name,
                                    peekArtist.image,
                                    size = OcDimens.tunePeekAvatar,
                                )
                                Text(
                                    peekArtist.name,
                                    color = colors.onBackground,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    } else {
                        // Placeholders always fill all four slots, whatever size the deck ends up
                        // with, so the strip can shift when real artists replace them.
                        repeat(PEEK_COUNT) {
                            // An equal-weight slot holding an avatar-sized placeholder circle.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                Box(
                                    modifier = Modifier
                                        .size(OcDimens.tunePeekAvatar)
                                        .clip(CircleShape)
                                        .background(colors.surfaceContainerHigh),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
