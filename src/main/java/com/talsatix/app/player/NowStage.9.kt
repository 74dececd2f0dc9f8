package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

// A single action cell with an icon, a caption and an optional count badge.
@Composable
private fun RowScope.ActionCell(
    icon: OcIcon,
    text: String,
    label: String,
    badge: Int,
    testId: String,
    active: Boolean = false,
    dense: Boolean = false,
    onClick: () -> Unit,
) {
    // Icon and caption share one tint, which is primary only while active.
    val color =
        if (active) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
    // Dense cells use a fixed 48dp minimum height. Taller content can still grow the cell.
    val cellHeight = if (dense) 48.dp else OcDimens.nowActionCell
    // weight(1f) gives each cell in the row an equal share of the width. The clip comes before
    // ocClickable so the press feedback keeps the rounded corners.
    Column(
        modifier =
            Modifier
                .weight(1f)
                .heightIn(min = cellHeight)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .ocClickable(label, Role.Button, onClick)
                .ocTestId(testId),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // No content description because the caption below already names the action.
            Icon(
                painter = icon.ocIcon(),
                contentDescription = null,
                modifier = Modifier.size(OcDimens.icon),
                tint = color,
            )
            // Zero or negative counts draw no badge.
            if (badge > 0) {
                // Anchored to the icon's top-end corner, then shifted half its own size right and
                // up so the badge's centre sits on that corner. The offset doesn't change layout,
                // so the caption stays put. A count wider than the minimum size stretches the
                // circle clip into a pill.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.TopEnd)
                            .offset(x = OcDimens.nowBadge / 2, y = -(OcDimens.nowBadge / 2))
                            .defaultMinSize(OcDimens.nowBadge, OcDimens.nowBadge)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = badge.toString(),
                        color = MaterialTheme.colorScheme.onPrimary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = OcDimens.tabInset),
            color = color,
            maxLines = 1,
            // Shrinks the caption from labelMedium down to labelSmall before ellipsizing.
            autoSize =
                TextAutoSize.StepBased(
                    minFontSize = MaterialTheme.typography.labelSmall.fontSize,
                    maxFontSize = MaterialTheme.typography.labelMedium.fontSize,
                ),
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
