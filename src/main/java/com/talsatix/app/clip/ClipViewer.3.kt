package com.talsatix.app.clip

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId

// Draws the row of progress bars for a clip, one bar per length, with the
// filled portion following the given progress.
@Composable
private fun Bars(
    lengths: List<Long>,
    index: Int,
    progress: State<Float>,
    description: String,
) {
    val colors = MaterialTheme.colorScheme
    // A segment with an unknown duration (0) still gets a slot, sized as an
    // average of the known ones so its bar still reads as a real segment.
    val known = lengths.filter { it > 0 }
    // Only positive lengths enter the average, so [3000, 0, 5000] gives an unknown segment a
    // weight of 4000. With no known lengths, every bar weighs 1.
    val fallback = if (known.isEmpty()) 1f else known.average().toFloat()
    val track = colors.onBackground.copy(alpha = 0.30f)
    val fill = colors.onBackground
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.clipSide)
            .ocTestId("clips.segment")
            // Merge every bar into a single node announced with the description,
            // rather than announcing each bar separately.
            .semantics(mergeDescendants = true) { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.clipBarGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights are floored at 1 because Compose rejects a weight of zero or less.
        lengths.forEachIndexed { i, len ->
            Box(
                modifier = Modifier
                    .weight(maxOf(if (len > 0) len.toFloat() else fallback, 1f))
                    .height(OcDimens.clipBarHeight)
                    .clip(CircleShape)
                    .background(track)
                    .drawBehind {
                        // A radius of half the height gives pill ends that match the CircleShape
                        // clip.
                        val r = CornerRadius(size.height / 2f)
                        when {
                            // Bars before the current index are fully filled, and bars after it
                            // show only the track.
                            i < index -> drawRoundRect(fill, size = size, cornerRadius = r)
                            // Progress is read inside the draw lambda, so a change only redraws.
                            // On a 200px bar, 0.25 fills 50px.
                            i == index -> drawRoundRect(
                                fill,
                                size = Size(size.width * progress.value, size.height),
                                cornerRadius = r,
                            )
                            else -> Unit
                        }
                    },
            )
        }
    }
}
