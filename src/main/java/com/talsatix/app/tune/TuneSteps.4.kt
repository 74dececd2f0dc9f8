// Left out of the build: the name-based artist grid, an alternate to ArtistGridContent
// (TuneSteps.kt), which toggles picks by deck key as TuneController.togglePick expects.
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

/** The grid fills the content width; its column count comes from measured width. */
@Composable
private fun ArtistGrid(
    artists: List<DeckArtist>,
    picks: List<String>,
    wave: String,
    onToggle: (String) -> Unit,
) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    val gap = OcDimens.gap
    // Lower bound on card width: the column count is the most cards of at least this width that
    // fit with their gaps, so cards get narrower only when even one column does not fit.
    val cardMin = 220.dp

    Box(Modifier.fillMaxSize()) {
        if (artists.isEmpty()) {
            Body(
                text = ocString(OcStr.tune_pool_empty),
                modifier = Modifier.align(Alignment.TopStart),
            )
            // With no artists only the empty-pool message is shown, and returning here skips the
            // column math and the grid.
            return@Box
        }

        // n cards need n widths but only n - 1 gaps, hence one gap is added to maxWidth. If gap
        // were 16dp and maxWidth 700dp, 716 / 236 ≈ 3.03 gives 3 columns. Below 220dp, maxOf still
        // yields one column.
        val cols = maxOf(1, floor((maxWidth + gap) / (cardMin + gap)).toInt())
        // The width left after the gaps is split evenly, so each full row spans maxWidth exactly.
        // In the example above, (700 - 32) / 3 ≈ 222.7dp per card.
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
                        // Picked state is matched by artist name, so artists that share a name
                        // show the same state.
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
                    // A short last row is padded with card-width spacers so it spans the same
                    // width as full rows. Full rows repeat zero times.
                    repeat(cols - rowArtists.size) { Spacer(Modifier.width(cardW)) }
                }
            }
        }
    }
}
