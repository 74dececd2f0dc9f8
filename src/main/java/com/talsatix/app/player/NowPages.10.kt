package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

@Composable
private fun BoxWithConstraintsScope.FittedArtwork(
    artMax: Dp,
    ring: Boolean,
    ringMode: NowRingMode,
    art: String?,
    live: Boolean,
    onArt: (art: String?, live: Boolean, size: Dp, ringMode: NowRingMode) -> Unit,
    artCover: Boolean,
    artOverlay: @Composable (BoxScope.() -> Unit)?,
) {
    // Takes the smallest of the width minus padding on both sides, the height and artMax, floored
    // at zero for tight constraints. With 360dp width, 16dp padding, 500dp height and a 320dp
    // artMax, the side is 320dp.
    val side = minOf(maxWidth - OcDimens.screenPadding * 2, maxHeight, artMax)
        .coerceAtLeast(0.dp)
    if (ring) {
        // The ring fills the square; the artwork and the overlay are inset
        // inside it by nowRingPad.
        Box(Modifier.size(side).ocTestId("np.art")) {
            NowRing(ringMode, modifier = Modifier.fillMaxSize())
            NowArtwork(
                art,
                live,
                onArt,
                modifier = Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
                    .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
                cover = artCover,
            )
            if (artOverlay != null) {
                // Same padding and clip as the artwork, so the overlay covers only the artwork and
                // not the ring.
                Box(Modifier.fillMaxSize().padding(OcDimens.nowRingPad).clip(RoundedCornerShape(OcDimens.nowArtCorner))) {
                    artOverlay()
                }
            }
        }
    } else {
        // The clip sits on the outer box, so the artwork and the overlay share one rounded
        // outline.
        Box(
            Modifier.size(side).ocTestId("np.art")
                .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        ) {
            NowArtwork(art, live, onArt, modifier = Modifier.fillMaxSize(), cover = artCover)
            if (artOverlay != null) {
                // Overlay drawn on top of the artwork.
                artOverlay()
            }
        }
    }
}

// Adds the caller's items followed by a trailing "end" item.
private fun LazyListScope.endingItems(block: LazyListScope.() -> Unit) {
    block()
    // Lazy list keys must be unique, so the caller's block must not use the key "end".
    item(key = "end", contentType = "end") { EndSpacer() }
}
