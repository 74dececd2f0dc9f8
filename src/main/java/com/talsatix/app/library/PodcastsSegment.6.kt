package com.talsatix.app.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.library.FollowedShow
import com.talsatix.shared.library.badgeText
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// The tile that presents one followed show, with its artwork, unplayed badge, title and pin menu.
@Composable
internal fun ShowTile(
  show: FollowedShow,
  unplayed: Int,
  pinned: Boolean,
  scale: Float,
  onOpen: () -> Unit,
  onPin: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  // A null badge means no badge box is drawn over the artwork.
  val badge = badgeText(unplayed)
  // The spoken forms get the raw count, not the badge text.
  val number = unplayed.toString()
  // Four spoken forms: pinned state and unplayed count are each mentioned only when they apply, so
  // a tile with neither is read as its bare title.
  val spoken = when {
    pinned && unplayed > 0 -> ocString(OcStr.latest_tile_pinned_unplayed, show.title, number)
    pinned -> ocString(OcStr.latest_tile_pinned, show.title)
    unplayed > 0 -> ocString(OcStr.latest_tile_unplayed, show.title, number)
    else -> show.title
  }
  // The menu's pin label follows the current pinned state, so it offers "unpin" only on pinned
  // shows.
  val menu = showTileMenu(
    show = show,
    pinned = pinned,
    pinLabel = ocString(if (pinned) OcStr.latest_unpin else OcStr.latest_pin),
    onPin = onPin,
  )
  Box {
    Column(
      // The whole tile is one button target, described by the spoken summary.
      modifier = Modifier.fillMaxWidth().itemMenu(menu, spoken, Role.Button, remember(onOpen) { { onOpen() } }),
      verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
    ) {
      // An aspect ratio of 1 keeps the artwork square at any tile width, and the surfaceVariant
      // fill shows wherever the artwork leaves gaps.
      Box(
        Modifier
          .fillMaxWidth()
          .aspectRatio(1f)
          .clip(RoundedCornerShape(OcDimens.cardCorner))
          .background(colors.surfaceVariant),
      ) {
        Artwork(show.artwork, null, Modifier.fillMaxSize())
        // The minimum size of BADGE_HEIGHT on both sides, with a corner radius of half that, keeps
        // a one-character badge circular, while longer text stretches it into a pill.
        if (badge != null) {
          // The unplayed count sits on the artwork's top-end corner.
          Box(
            Modifier
              .align(Alignment.TopEnd)
              .padding(6.dp)
              .sizeIn(minWidth = BADGE_HEIGHT, minHeight = BADGE_HEIGHT)
              .clip(RoundedCornerShape(BADGE_HEIGHT / 2))
              .background(colors.tertiary)
              .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
          ) {
            Text(
              text = badge,
              style = MaterialTheme.typography.labelMedium,
              fontWeight = FontWeight.Bold,
              color = colors.onTertiary,
              maxLines = 1,
            )
          }
        }
      }
      Text(
        text = show.title,
        style = MaterialTheme.typography.labelLarge,
        color = colors.onBackground,
        overflow = TextOverflow.Ellipsis,
        // Two lines normally; unbounded when scaled up, so a long title wraps instead of truncating.
        maxLines = if (scale > 1f) Int.MAX_VALUE else 2,
      )
    }
  }
}
