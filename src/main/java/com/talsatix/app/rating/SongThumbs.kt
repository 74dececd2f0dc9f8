package com.talsatix.app.rating

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocThumb
import com.talsatix.shared.rating.SongRef
import com.talsatix.shared.rating.ThumbState
import com.talsatix.shared.station.TrackRow
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The `👍`/`👎` pair next to a track row.
 *
 * State comes from the [SongRatingController] provided through [LocalSongRating]:
 * inert thumbs are dimmed and ignore taps, and the shared `ocThumb` modifier
 * carries the label, the pressed state and the reason a thumb can't rate.
 */

internal val LocalSongRating = staticCompositionLocalOf<SongRatingUi?> { null }

/**
 * The two thumbs for one row. The host places it.
 * [upId]/[downId] are the `testTag`s of the two thumbs.
 */
@Composable
internal fun SongThumbs(
  ref: SongRef,
  upId: String,
  downId: String,
  modifier: Modifier = Modifier,
) {
  // Without a provided SongRatingUi, no thumbs are drawn.
  val host = LocalSongRating.current ?: return
  val ui = host.controller.stateFor(ref)
  // Nothing while not visible; otherwise the pair.
  if (!ui.visible) return

  Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    Thumb(ThumbState.UP, ui, upId, onTap = { host.controller.rate(ref, ThumbState.UP, host.signIn) })
    Thumb(ThumbState.DOWN, ui, downId, onTap = { host.controller.rate(ref, ThumbState.DOWN, host.signIn) })
  }
}

@Composable
private fun Thumb(kind: ThumbState, ui: ThumbUi, id: String, onTap: () -> Unit) {
  val scheme = MaterialTheme.colorScheme
  // state holds one value, so at most one thumb of the pair is active.
  val active = ui.state == kind
  val label = ocString(if (kind == ThumbState.UP) OcStr.rating_up else OcStr.rating_down)
  val reason = thumbReason(ui)
  // The lift on the chosen one (`scale(1.1)`).
  val scale by animateFloatAsState(targetValue = if (active) 1.1f else 1f, animationSpec = tween(140), label = "thumb")
  val icon = when {
    kind == ThumbState.UP && active -> OcIcon.thumbs_up_filled
    kind == ThumbState.UP -> OcIcon.thumbs_up
    active -> OcIcon.thumbs_down_filled
    else -> OcIcon.thumbs_down
  }
  // Inert thumbs still get the tap through ocThumb but drop it, and draw at 0.38 alpha. A
  // signed-out thumb is not inert, so its tap reaches rate with host.signIn.
  Box(
    modifier = Modifier
      .size(OcDimens.minTouch)
      .clip(CircleShape)
      .ocThumb(label, active, reason, { if (ui.inert == null) onTap() })
      .ocTestId(id)
      .alpha(if (ui.inert != null) 0.38f else 1f),
    contentAlignment = Alignment.Center,
  ) {
    // No description here because ocThumb carries the label on the enclosing Box.
    Icon(
      ocIcon(icon),
      contentDescription = null,
      modifier = Modifier.size(IconSize).scale(scale),
      tint = if (active) scheme.primary else scheme.onSurfaceVariant,
    )
  }
}

/** Why a thumb can't rate right now — null when it can. */
@Composable
internal fun thumbReason(ui: ThumbUi): String? = when {
  // Checked in order, so an inert reason outranks being signed out, and only the first match is
  // shown.
  ui.inert == InertReason.SCOPE -> ocString(OcStr.rating_not_yet)
  ui.inert == InertReason.OFFLINE -> ocString(OcStr.rating_offline)
  ui.signedOut -> ocString(OcStr.rating_needs_sign_in)
  else -> null
}

/**
 * With the 1.1 lift the icon draws at about 24.2dp.
 */
private val IconSize = 22.dp

/** A [TrackRow] projected to a [SongRef]. */
internal fun TrackRow.asSongRef(): SongRef = SongRef(songSlug, artist, title)
