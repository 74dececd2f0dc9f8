/*
 * Renders a member on/off toggle from a MemberControl in two forms: an outlined chip with a heart
 * and a text label, and a round, icon-only button. Both read control.on to pick colours, icon and
 * label, then pass that label, the state and control.toggle to ocToggleable, so the tap action and
 * the toggle state come from one control.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocToggleable
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/**
 * Both composables size their heart to this one value.
 */
private val IconSize = OcDimens.icon

/**
 * The member action as a rounded, outlined chip: a heart icon followed by
 * [onLabel] or [offLabel] depending on the state, both tinted with the primary
 * colour when on.
 */
@Composable
fun MemberButton(
    control: MemberControl,
    onLabel: String,
    offLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Chosen once so the visible text and the label handed to ocToggleable always match.
    val label = if (control.on) onLabel else offLabel
    // Order matters here: the first padding sits outside the clip, border and ocToggleable, so it
    // is margin, while the last padding sits inside them and spaces the content from the border.
    Row(
        modifier = modifier
            .padding(horizontal = OcDimens.screenPadding)
            .clip(CircleShape)
            .border(1.dp, if (control.on) colors.primary else colors.outline, CircleShape)
            .ocToggleable(label, control.on, control.toggle)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the label passed to ocToggleable already names the
        // control.
        Icon(
            painter = ocIcon(OcIcon.heart),
            contentDescription = null,
            modifier = Modifier.size(IconSize),
            tint = if (control.on) colors.primary else colors.onSurfaceVariant,
        )
        // Long labels are cut with an ellipsis rather than widening the chip.
        Text(
            text = label,
            color = if (control.on) colors.primary else colors.onBackground,
            style = MaterialTheme.typography.titleSmall,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The same member action as a round icon-only control: the label is used only
 * for accessibility, and the state shows as a filled, tertiary-tinted heart
 * when on.
 */
@Composable
fun MemberIconButton(
    control: MemberControl,
    onLabel: String,
    offLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The clip comes before the background so the fill is drawn as a circle.
    Box(
        modifier = modifier
            .size(OcDimens.nowPrimary)
            .clip(CircleShape)
            .background(colors.surfaceContainerHigh)
            .ocToggleable(if (control.on) onLabel else offLabel, control.on, control.toggle),
        contentAlignment = Alignment.Center,
    ) {
        // With no text, the on state shows only through the filled heart and the tertiary tint.
        Icon(
            painter = ocIcon(if (control.on) OcIcon.heart_filled else OcIcon.heart),
            contentDescription = null,
            modifier = Modifier.size(IconSize),
            tint = if (control.on) colors.tertiary else colors.onSurfaceVariant,
        )
    }
}
