// Small kit parts screens share: grouped-list cards and rows, section labels, empty states, a
// plain row shell and a genre chip.
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** A grouped-list card: a rounded surface holding rows; rows put their own dividers between them. */
@Composable
fun ListCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .clip(RoundedCornerShape(OcDimens.groupCorner))
            .background(MaterialTheme.colorScheme.surfaceContainer),
        content = content,
    )
}

/** The label over a grouped list, marked as a heading; the [first] one sits closer to the top. */
@Composable
fun SectionLabel(text: String, first: Boolean = false) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = OcDimens.screenPadding + OcDimens.prefRowPadding,
                end = OcDimens.screenPadding,
                top = if (first) OcDimens.smallGap else OcDimens.accountGroupGap * 3,
                bottom = OcDimens.smallGap,
            )
            .semantics { heading() },
    )
}

/**
 * One row of a [ListCard]: an optional lead icon, [title] (with [value] under it), a trail icon;
 * the whole row is one button that speaks [description]. [divider] draws a rule above the row.
 * A disabled row is dimmed and takes no taps. [titleColor] null keeps the default text colour.
 */
@Composable
fun CardRow(
    divider: Boolean,
    description: String,
    title: String,
    leadIcon: OcIcon?,
    trailIcon: OcIcon?,
    trailIconSize: Dp,
    onClick: () -> Unit,
    value: String? = null,
    testTag: String? = null,
    enabled: Boolean = true,
    titleColor: Color? = null,
) {
    val colors = MaterialTheme.colorScheme
    if (divider) HorizontalDivider(Modifier.padding(start = OcDimens.prefRowPadding), color = colors.outlineVariant)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.minTouch)
            .then(if (enabled) Modifier.ocClickable(description, Role.Button, onClick) else Modifier)
            .then(if (testTag != null) Modifier.ocTestId(testTag) else Modifier)
            .padding(horizontal = OcDimens.prefRowPadding, vertical = OcDimens.smallGap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val tint = if (enabled) colors.onSurfaceVariant else colors.onSurfaceVariant.copy(alpha = 0.5f)
        if (leadIcon != null) Icon(ocIcon(leadIcon), contentDescription = null, modifier = Modifier.size(OcDimens.icon), tint = tint)
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.bodyLarge,
                color = (titleColor ?: colors.onSurface).let { if (enabled) it else it.copy(alpha = 0.5f) },
            )
            if (value != null) {
                Text(value, style = MaterialTheme.typography.bodyMedium, color = tint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (trailIcon != null) Icon(ocIcon(trailIcon), contentDescription = null, modifier = Modifier.size(trailIconSize), tint = tint)
    }
}

/** The text of [k] in [color] (the surrounding content colour when unspecified). */
@Composable
fun OcText(k: OcStr, color: Color = Color.Unspecified) {
    Text(ocString(k), color = color)
}

/** A detail screen's note that a section has nothing to show. */
@Composable
fun DetailEmpty(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(OcDimens.screenPadding),
    )
}

/** A library segment's empty state: an optional [icon] over a centred [text]. */
@Composable
fun LibraryEmpty(icon: OcIcon?, text: String) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth().padding(OcDimens.screenPadding * 2),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        if (icon != null) {
            Icon(ocIcon(icon), contentDescription = null, modifier = Modifier.size(OcDimens.inboxEmptyIcon), tint = colors.onSurfaceVariant)
        }
        Text(text, style = MaterialTheme.typography.bodyLarge, color = colors.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** A plain [OcRow] with no menu: title, meta line and artwork ([fit] keeps it whole, [dim] greys it). */
@Composable
fun RowShell(
    title: String,
    meta: String?,
    artwork: String?,
    fit: Boolean,
    dim: Boolean,
    onOpen: () -> Unit,
    trailing: (@Composable () -> Unit)?,
) {
    OcRow(title, meta, artwork, fit = fit, dim = dim, onClick = onOpen, trailing = trailing)
}

/** A genre name as a chip; with [onClick] it is a button, without it a plain label. */
@Composable
fun GenreChip(name: String, onClick: (() -> Unit)? = null) {
    val colors = MaterialTheme.colorScheme
    Box(
        Modifier
            .clip(RoundedCornerShape(OcDimens.chipCorner))
            .background(colors.surfaceContainerHigh)
            .then(if (onClick != null) Modifier.ocClickable(name, Role.Button, onClick) else Modifier)
            .padding(horizontal = OcDimens.gap, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(name, style = MaterialTheme.typography.labelLarge, color = colors.onSurface)
    }
}
