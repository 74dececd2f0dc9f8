package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocToggleable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun SaveButton(saved: Boolean, onToggle: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme
  // This label goes to ocToggleable rather than being shown; it names the action (remove or save
  // episode), while the visible text names the state.
  val label = ocString(if (saved) OcStr.saved_remove else OcStr.saved_save_episode)
  val tint = if (saved) colors.primary else colors.onSurface
  // Clip comes before background so the fill takes the rounded corners.
  Row(
    modifier
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(colors.surfaceVariant)
      .ocToggleable(label, saved, onToggle)
      .padding(OcDimens.smallGap),
    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2, Alignment.CenterHorizontally),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon has no content description because the row already carries the label.
    Icon(ocIcon(if (saved) OcIcon.star_filled else OcIcon.star), null, Modifier.size(18.dp), tint = tint)
    Text(
      ocString(if (saved) OcStr.saved_saved else OcStr.saved_save),
      color = tint,
      style = MaterialTheme.typography.labelLarge,
      textAlign = TextAlign.Center,
    )
  }
}

@Composable
private fun UpNextButton(label: String, inQueue: Boolean, onClick: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme
  // The same label is both shown and passed to ocClickable; inQueue changes only the text colour,
  // not the wording.
  Box(
    modifier
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(colors.surfaceVariant)
      .ocClickable(label, Role.Button, onClick)
      .padding(OcDimens.smallGap),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      color = if (inQueue) colors.primary else colors.onSurface,
      style = MaterialTheme.typography.labelLarge,
      textAlign = TextAlign.Center,
    )
  }
}
