package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback

internal const val HERO_DECODE_PX = 1440

/** Caps an upscale factor: [fit] is limited to at most max(2×, [floorPx] ÷ the source's longest edge).
 * Returns 1 when the source has no positive edge or [fit] is not positive.
 */
internal fun cappedFitScale(
  fit: Float,
  srcW: Float,
  srcH: Float,
  floorPx: Float,
): Float {
  val min = 2f
  val nativeLongest = maxOf(srcW, srcH)
  // Returning before the division keeps a zero or negative edge from producing an infinite or
  // negative ceiling.
  if (nativeLongest <= 0f || fit <= 0f) return 1f
  // Example: fit 5 on a 300×200 source with floorPx 1440 gives ceiling max(2, 4.8) = 4.8; a
  // 1000-px source caps at 2.
  val ceiling = maxOf(min, floorPx / nativeLongest)
  return minOf(fit, ceiling)
}

/** Now Playing hero artwork. Station (live) covers decode at [HERO_DECODE_PX], fit inside the box
 * with the station-logo fallback, and report their measured size through `onArt`. Non-live art, or
 * any art with `cover` set, renders through [Artwork] with its defaults.
 */
@Composable
internal fun NowArtwork(
  url: String?,
  live: Boolean,
  onArt: ((w: Int, h: Int, boxPx: Int, natScale: Float) -> Unit)?,
  modifier: Modifier = Modifier,
  cover: Boolean = false,
) {
  if (!live || cover) {
    Artwork(url = url, contentDescription = null, modifier = modifier)
    return
  }
  // Station art: track the box width and the loaded source size, then report both to onArt.
  var boxPx by remember { mutableIntStateOf(0) }
  // Keyed on url so a new image starts unreported instead of reusing the previous source size.
  var src by remember(url) { mutableStateOf<IntSize?>(null) }
  val loaded = src
  if (onArt != null && loaded != null && boxPx > 0) {
    // Re-reports whenever the loaded size or box width changes.
    LaunchedEffect(loaded, boxPx) {
      // Display factor: box width over the source's longest edge (never dividing by less than 1).
      val need = maxOf(loaded.width, maxOf(loaded.height, 1))
      onArt(loaded.width, loaded.height, boxPx, boxPx.toFloat() / need)
    }
  }
  Box(
    modifier =
      modifier
        .background(MaterialTheme.colorScheme.surfaceVariant)
        .onSizeChanged { boxPx = it.width },
    contentAlignment = Alignment.Center,
  ) {
    Artwork(
      url = url,
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit,
      onLoaded = { w, h -> src = IntSize(w, h) },
      fallbackUrl = stationLogoFallback(url),
      decodePx = HERO_DECODE_PX,
    )
  }
}
