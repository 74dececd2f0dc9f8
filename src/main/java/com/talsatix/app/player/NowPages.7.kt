package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.talsatix.app.theme.OcDimens

// Artwork page item: the artwork inside the ring or on its own, with an optional overlay.
@Composable
private fun artworkPageItem(
  item: LazyItemScope,
  ring: Boolean,
  ringMode: NowRingMode,
  art: String,
  live: Boolean,
  onArt: (@Composable (String, Boolean) -> Unit)?,
  artCover: Boolean,
  artOverlay: (@Composable BoxScope.() -> Unit)?,
) {
  if (ring) {
    Box(
      Modifier.padding(horizontal = OcDimens.screenPadding)
        .widthIn(max = OcDimens.nowPageArt).fillMaxWidth().aspectRatio(1f),
    ) {
      // Box stacks children in call order, so the ring is drawn first and the artwork, inset by
      // nowRingPad, covers its centre while the ring stays visible around the edge.
      NowRing(ringMode, Modifier.fillMaxSize())
      NowArtwork(
        art, live, onArt,
        Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
          .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        artCover,
      )
      // The overlay repeats the artwork's inset and clip so it covers exactly the artwork, not the
      // ring, and sits on top of it.
      if (artOverlay != null) {
        Box(
          Modifier.fillMaxSize().padding(OcDimens.nowRingPad)
            .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
        ) { artOverlay() }
      }
    }
  } else {
    // Without the ring, the whole box is clipped to the artwork's rounded corners.
    Box(
      Modifier.padding(horizontal = OcDimens.screenPadding)
        .widthIn(max = OcDimens.nowPageArt).fillMaxWidth().aspectRatio(1f)
        .clip(RoundedCornerShape(OcDimens.nowArtCorner)),
    ) {
      NowArtwork(art, live, onArt, Modifier.fillMaxSize(), artCover)
      // The overlay is already clipped by the enclosing box.
      if (artOverlay != null) artOverlay()
    }
  }
}
