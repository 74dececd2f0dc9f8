package com.talsatix.app.clip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// ── Notice text ──────────────────────────────────────────────────────────────

@Composable
private fun noticeText(notice: ClipNotice?): String? = when (notice) {
    null -> null
    ClipNotice.DRIFT_MOVED  -> ocString(OcStr.clip_drift_moved)
    ClipNotice.PLAY_FAILED  -> ocString(OcStr.clip_play_failed)
    ClipNotice.OFFLINE      -> ocString(OcStr.clip_offline)
    // Unavailable and expired cards share one message, so users cannot tell the two apart.
    ClipNotice.CARD_UNAVAILABLE,
    ClipNotice.CARD_EXPIRED -> ocString(OcStr.clip_card_unavailable)
    // Any other notice shows no text.
    else -> null
}

@Composable
private fun NoticeCard(text: String) {
    val colors = MaterialTheme.colorScheme
    // Merging descendants makes the icon and text one accessibility node. The polite live region
    // lets screen readers announce a changed notice without cutting into current speech.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.clipNoticeCorner))
            .background(colors.surfaceContainerHigh)
            .padding(OcDimens.screenPadding)
            .ocTestId("clips.notice")
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, so the text alone carries the meaning.
        Icon(ocIcon(OcIcon.alert), null, tint = colors.tertiary)
        Text(text, color = colors.onBackground, style = MaterialTheme.typography.bodyMedium)
    }
}

// ── Tiles ────────────────────────────────────────────────────────────────────

@Composable
private fun Tile(url: String?, size: Dp, corner: Dp) {
    // One shape clips both the artwork and the placeholder, so a tile keeps the same corners
    // whether or not it has a URL.
    val shape = RoundedCornerShape(corner)
    if (url != null) Artwork(url, null, Modifier.size(size).clip(shape))
    else Box(
        Modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.secondary),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder glyph at half the tile size when there is no artwork.
        Icon(ocIcon(OcIcon.headphones), null, modifier = Modifier.size(size / 2),
            tint = MaterialTheme.colorScheme.onBackground)
    }
}
