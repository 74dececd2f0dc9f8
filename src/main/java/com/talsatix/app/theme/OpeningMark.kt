package com.talsatix.app.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlin.math.min

private const val LAP_MS = 1400 // one revolution of the working-edge arc
private const val ARC = 0.28f // arc length, fraction of the perimeter
private const val REST_ALPHA = 0.40f // static outline under Reduce Motion
private const val TRACK_ALPHA = 0.20f // faint full track behind the moving arc

/**
 * An accent **working edge** orbiting the tile's own perimeter.
 * Only the tile whose slug matches LocalOpeningSlug (ignoring case) gets it; any other
 * tile gets the modifier back unchanged.
 */
@Composable
fun Modifier.openingMark(
  slug: String?,
  corner: Dp = OcDimens.cardCorner,
  circle: Boolean = false,
): Modifier {
  if (slug == null || !slug.equals(LocalOpeningSlug.current, ignoreCase = true)) return this
  val reducedMotion = LocalReducedMotion.current
  val accent = MaterialTheme.colorScheme.primary
  val announcement = ocString(OcStr.opening_busy)
  // No cyclic animation under Reduce Motion: the busy state description stays and the
  // mark is drawn as a static outline.
  val lap =
    if (reducedMotion) null
    else
      rememberInfiniteTransition(label = "opening-mark")
        .animateFloat(
          initialValue = 0f,
          targetValue = 1f,
          animationSpec =
            infiniteRepeatable(
              animation = tween(durationMillis = LAP_MS, easing = LinearEasing),
              repeatMode = RepeatMode.Restart,
            ),
          label = "lap",
        )
  // The busy state description is set even when the mark is static.
  return this.semantics { stateDescription = announcement }
    .ocTestId("row.opening")
    .drawWithContent {
      // Drawing the content first puts the mark on top of it.
      drawContent()
      val width = 2.dp.toPx()
      // The frame is inset by half the stroke width so the stroke stays inside the tile bounds.
      val half = width / 2f
      // For a circle, the radius is half the shorter side minus that inset.
      val radius = if (circle) min(size.width, size.height) / 2f - half else corner.toPx()
      val frame =
        Path().apply {
          addRoundRect(
            RoundRect(
              left = half,
              top = half,
              right = size.width - half,
              bottom = size.height - half,
              cornerRadius = CornerRadius(radius),
            )
          )
        }
      val stroke = Stroke(width = width)
      if (lap == null) {
        drawPath(frame, accent.copy(alpha = REST_ALPHA), style = stroke)
        return@drawWithContent
      }
      drawPath(frame, accent.copy(alpha = TRACK_ALPHA), style = stroke)
      // Passing true measures the path as closed, so the length covers the whole perimeter.
      val measure = PathMeasure().apply { setPath(frame, true) }
      val length = measure.length
      val head = lap.value * length
      val tail = head + ARC * length
      val segment = Path()
      // The clamp keeps this first piece within the perimeter; any overflow is drawn as a separate
      // wrapped piece.
      measure.getSegment(head, min(tail, length), segment, true)
      drawPath(segment, accent, style = Stroke(width = width, cap = StrokeCap.Round))
      // The arc crosses the path's start point when the head is late in the lap. With length 400
      // and lap 0.9, the head is at 360 and the tail at 472, so 360–400 is drawn above and 0–72
      // here.
      if (tail > length) {
        val wrapped = Path()
        measure.getSegment(0f, tail - length, wrapped, true)
        drawPath(wrapped, accent, style = Stroke(width = width, cap = StrokeCap.Round))
      }
    }
}
