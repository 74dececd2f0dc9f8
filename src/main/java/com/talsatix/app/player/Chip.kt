/*
 * Draws a rounded label exposed to accessibility as a selected or unselected radio button. The
 * current flag picks the background and text colours together, so each fill gets its matching
 * content colour.
 */
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable

/**
 * A selectable chip, clipped to `OcDimens.cardCorner`. When [current] it is
 * filled with the primary colour and its text uses the on-primary colour.
 */
@Composable
internal fun Chip(
  label: String,
  current: Boolean,
  onClick: () -> Unit,
) {
  val colors = MaterialTheme.colorScheme
  // Clipping comes before the background so the fill stays inside the rounded corners. Padding
  // comes after the click modifier, so the padded space is also part of the tap target.
  Box(
    Modifier
      .clip(RoundedCornerShape(OcDimens.cardCorner))
      .background(if (current) colors.primary else colors.surfaceVariant)
      .ocClickable(label, Role.RadioButton, onClick)
      .semantics { selected = current }
      .padding(horizontal = OcDimens.screenPadding),
    contentAlignment = Alignment.Center,
  ) {
    Text(
      label,
      style = MaterialTheme.typography.titleMedium,
      color = if (current) colors.onPrimary else colors.onSurfaceVariant,
    )
  }
}
