package com.talsatix.app.tune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.taste.DeckArtist
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.floor

@Composable
fun PoolStep(
    ui: TuneUi,
    controller: TuneController,
) {
    val roots = ui.wave == "roots"
    val country = ui.country?.let { countryName(it) }

    Title(ocString(if (roots) OcStr.tune_pool_title_roots else OcStr.tune_pool_title))

    // Roots names its country and offers a change button when other countries are available.
    if (roots && country != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                ocString(OcStr.tune_roots_in, country),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            if (ui.countries.isNotEmpty()) {
                TuneButton(
                    ocString(OcStr.tune_roots_change),
                    false,
                    true,
                    controller::changeCountry,
                )
            }
        }
    }

    // Roots without a resolved country uses the generic subtitle.
    Body(
        if (roots && country != null) ocString(OcStr.tune_pool_sub_roots, country)
        else ocString(OcStr.tune_pool_sub, waveLabel(ui.wave)),
    )

    when (ui.deckStatus) {
        // IDLE shows the spinner too, so nothing flashes before loading starts.
        DeckStatus.IDLE, DeckStatus.LOADING -> Loading()
        DeckStatus.EMPTY -> Body(ocString(OcStr.tune_pool_empty))
        DeckStatus.READY -> {
            // A READY state with no deck falls through to the grid's empty message.
            val artists = ui.deck?.artists ?: emptyList()
            ArtistGrid(artists, ui.picks, ui.wave) { name -> controller.togglePick(name) }
        }
    }
}

/** The grid fills the content width; its column count comes from measured width. */
@Composable
private fun ArtistGrid(
    artists: List<DeckArtist>,
    picks: List<String>,
    wave: String,
    onToggle: (String) -> Unit,
) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    val gap = OcDimens.gap
    val cardMin = 220.dp

    Box(Modifier.fillMaxSize()) {
        if (artists.isEmpty()) {
            Body(
                text = ocString(OcStr.tune_pool_empty),
                modifier = Modifier.align(Alignment.TopStart),
            )
            return@Box
        }

        // n cards fit when n*cardMin + (n-1)*gap <= maxWidth, so n <= (maxWidth + gap) / (cardMin
        // + gap). With a 16dp gap and 700dp width: 716 / 236 = 3.03, so 3 columns. maxOf keeps one
        // column when the width is under one card.
        val cols = maxOf(1, floor((maxWidth + gap) / (cardMin + gap)).toInt())
        // Leftover width is shared out, so cards are usually wider than cardMin, or narrower when
        // a single column is squeezed. With 700dp, 3 columns and a 16dp gap: (700 - 32) / 3 ≈
        // 222.7dp.
        val cardW = (maxWidth - gap * (cols - 1)) / cols

        // Rows align to the top so each row keeps its natural height.
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            modifier = Modifier.align(Alignment.TopStart),
        ) {
            artists.chunked(cols).forEachIndexed { rowIx, rowArtists ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    rowArtists.forEachIndexed { colIx, a ->
                        val art = colIx % 4 + rowIx * cols // varied per-tile tint
                        StayChip(
                            name = a.name,
                            picked = picks.contains(a.name),
                            art = art,
                            wave = wave,
                            knobs = null,
                            geometry = null,
                            onToggle = onToggle,
                            modifier = Modifier.width(cardW),
                        )
                    }
                    // Pads a short last row with empty slots so it spans the same width as full
                    // rows.
                    repeat(cols - rowArtists.size) { Spacer(Modifier.width(cardW)) }
                }
            }
        }
    }
}
