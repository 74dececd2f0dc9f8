package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    // rememberVideoFind runs even when findOverride is set, so its remembered state keeps the same
    // slot in the composition whichever source is used.
    val own = rememberVideoFind(track)
    val find = findOverride ?: own
    // The compact layout returns after the shared values are computed, so both layouts use the
    // same song text, spoken phrase and video lookup.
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
            // weight(1f) gives the track region all the width the trailing video action leaves
            // free.
            val trackRow = Modifier.weight(1f).let {
                if (onOpen != null) {
                    it.then(Modifier.ocClickable(spoken, Role.Button, onOpen).ocTestId("now.track"))
                } else {
                    // Without an opener the region is not clickable, but clearing child semantics
                    // still makes screen readers announce only the one spoken phrase, not each
                    // text.
                    it.clearAndSetSemantics { contentDescription = spoken }
                }
            }
            Row(
                modifier = trackRow,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description of its own, because the region's spoken phrase already covers it.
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
            // Uses the same find as the notice below, so the action and the notice reflect one
            // lookup.
            if (video) TrackVideoAction(track, "now.video", find)
        }
        Column(modifier = Modifier.padding(horizontal = OcDimens.gap)) {
            VideoNotice(track, find)
        }
    }
}
