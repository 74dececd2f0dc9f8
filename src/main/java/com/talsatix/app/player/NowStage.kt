package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

private const val TAG = "OcNowPlaying"

private const val CLOCK_TICK_MS = 1_000L
private const val SLEEP_TICK_MS = 30_000L

private const val LIVE_PULSE_MS = 800

/**
 * Round toggle of [OcDimens.nowPrimary] size on a `surfaceContainerHigh`
 * circle; shows [iconOn] tinted `primary` when [on], otherwise [iconOff]
 * tinted `onSurfaceVariant`.
 */
@Composable
fun PrimaryToggle(
  on: Boolean,
  iconOn: OcIcon,
  iconOff: OcIcon,
  label: String,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = MaterialTheme.colorScheme
  // clip comes before background so the surfaceContainerHigh fill is drawn as a circle; in the
  // other order it would fill the full square. The caller's modifier is applied first, outside the
  // fixed size.
  Box(
    modifier =
      modifier
        .size(OcDimens.nowPrimary)
        .clip(CircleShape)
        .background(c.surfaceContainerHigh)
        .ocToggleable(label, on, onToggle)
        .ocTestId("np.primary"),
    contentAlignment = Alignment.Center,
  ) {
    // The icon has no description of its own; label is passed to ocToggleable on the Box instead.
    Icon(
      ocIcon(if (on) iconOn else iconOff),
      contentDescription = null,
      modifier = Modifier.size(OcDimens.railIcon),
      tint = if (on) c.primary else c.onSurfaceVariant,
    )
  }
}
