package com.talsatix.app.tune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.taste.DeckArtist

@Composable
private fun BoxWithConstraintsScope.ArtistGridContent(
    artists: List<DeckArtist>,
    picks: List<String>,
    wave: String,
    onToggle: (String) -> Unit,
) {
    val gap = OcDimens.smallGap
    // Fixed-width cells: `floor(width / cell)` columns (min 3), cell width shared out
    // across the row after the gaps.
    val minCell = OcDimens.tunePoolCell
    // Columns never drop below 3, so on a width narrower than three `minCell` widths each cell
    // shrinks below `minCell` rather than losing a column.
    val columns = maxOf(3, (maxWidth / minCell).toInt())
    // Subtracting the gaps first makes each full row exactly fill `maxWidth`. For example, 360dp
    // wide with 8dp gaps and 3 columns gives (360 − 16) / 3 ≈ 114.7dp per cell.
    val cellWidth = (maxWidth - gap * (columns - 1)) / columns
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // The last chunk may hold fewer than `columns` artists; it keeps `cellWidth` and is
        // centred. An empty list emits no rows.
        artists.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { artist ->
                    val picked = artist.key in picks
                    ArtistCell(
                        artist = artist,
                        picked = picked,
                        wave = wave,
                        modifier = Modifier.width(cellWidth),
                        onToggle = { onToggle(artist.key) },
                    )
                }
            }
        }
    }
}

/** TalkBack state of an artist cell: on/off toggle state plus the spoken state description. */
private fun SemanticsPropertyReceiver.artistCellSemantics(picked: Boolean, state: String) {
    // The spoken `stateDescription` is announced alongside the on/off state.
    toggleableState = if (picked) ToggleableState.On else ToggleableState.Off
    stateDescription = state
}

/** TalkBack state on a toggle row: on/off toggle state plus the spoken state description. */
private fun SemanticsPropertyReceiver.toggleRowSemantics(picked: Boolean, state: String) {
    toggleableState = if (picked) ToggleableState.On else ToggleableState.Off
    stateDescription = state
}

/** Empty semantics block used with `clearAndSetSemantics` in the mix step. */
private fun SemanticsPropertyReceiver.clearMixSemantics() = Unit
