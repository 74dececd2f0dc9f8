package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    val actions = onAirCompactActions(video, hasVideoAction(track, find))
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.stripCorner))
            .background(colors.surfaceContainerHigh),
    ) {
        Row(
            Modifier.padding(
                start = OcDimens.gap,
                top = OcDimens.tabInset,
                bottom = OcDimens.tabInset,
            ),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both branches take weight(1f) so this group fills the width left over by the
            // trailing action. The clearAndSetSemantics branch replaces the children's semantics
            // with the single spoken label, so the label is read once whether or not the strip is
            // tappable.
            val tapModifier =
                if (onOpen != null) {
                    Modifier
                        .weight(1f)
                        .ocClickable(spoken, Role.Button, onOpen)
                        .ocTestId("now.track")
                } else {
                    Modifier.weight(1f).clearAndSetSemantics { contentDescription = spoken }
                }
            Row(
                tapModifier,
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The description is null because the group's spoken label already covers the
                // card. The track's own artwork wins and fallbackArt is used only when it is null.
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
                // With weight(1f) the title takes the space left after the on-air label and
                // ellipsizes instead of pushing the label out.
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
            // The outer Row has no end padding, so the Spacer supplies the end inset when no video
            // action is shown.
            if (actions.contains(OnAirAction.VIDEO)) {
                TrackVideoAction(track, "now.video", find = find)
            } else {
                Spacer(Modifier.width(OcDimens.tabInset))
            }
        }
        // This checks hasVideoAction directly rather than actions, so the notice does not depend
        // on the video flag.
        if (hasVideoAction(track, find)) {
            Column(Modifier.padding(start = OcDimens.gap, end = OcDimens.gap)) {
                VideoNotice(track, find)
            }
        }
    }
}
