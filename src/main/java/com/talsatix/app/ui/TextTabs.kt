package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId

/**
 * This height is reserved under every tab, not only the selected one.
 */
private val TAB_UNDERLINE = 3.dp

/**
 * Peer-style segmented control — text labels with a thick primary underline on the current tab and
 * a divider below the row.
 *
 * Rules:
 * - Selected segment is bold (700) + primary underline; others are medium (500) + onSurfaceVariant.
 * - Optional [trailing] content (icon button, dropdown) sits at the trailing edge.
 * - Missing [descriptions] entries fall back to the label; missing [testIds] entries add no test id.
 *
 * The segmented row scrolls horizontally when the tabs don’t fit the screen width. When [heading]
 * is set it sits at the lead followed by a spacer; [trailing] follows its own spacer. The optional
 * divider spans the full width below the row.
 */
@Composable
fun TextTabs(
    labels: List<String>,
    selected: Int,
    group: String,
    trailing: (@Composable () -> Unit)? = null,
    descriptions: List<String>? = null,
    divider: Boolean = true,
    testIds: List<String>? = null,
    heading: String? = null,
    onPick: (Int) -> Unit,
) {
    val c = MaterialTheme.colorScheme
    Column {
        // Trailing actions sit inside the scrolling row after a weighted spacer.
        HScrollRow(
            Modifier
                .fillMaxWidth()
                .padding(top = OcDimens.gap),
            content = {
                if (heading != null) {
                    // When a heading is shown, the row is not centered and the tabs start after
                    // the spacer.
                    Text(
                        heading,
                        color = c.onBackground,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.align(Alignment.CenterVertically),
                    )
                    // Push the following content to the end of the row.
                    Spacer(Modifier.weight(1f))
                }
                labels.forEachIndexed { i, label ->
                    val on = i == selected
                    // The spoken name is prefixed with group: group "Library" with label "Saved"
                    // and no description is announced as "Library, Saved".
                    val spoken = descriptions?.getOrNull(i) ?: label
                    // IntrinsicSize.Max makes the column as wide as its label, so the full-width
                    // underline matches the text instead of stretching. Inside semantics, selected
                    // is the semantics property set from on, not the selected parameter.
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .sizeIn(minHeight = OcDimens.minTouch)
                            .ocClickable("$group, $spoken", Role.Tab) {
                                // Tapping the tab that is already selected never calls onPick, so
                                // callers only hear about real changes.
                                if (!on) onPick(i)
                            }
                            .semantics { this.selected = on }
                            .let { base -> testIds?.getOrNull(i)?.let { base.ocTestId(it) } ?: base },
                        verticalArrangement = Arrangement.Bottom,
                    ) {
                        Text(
                            label,
                            color = if (on) c.onBackground else c.onSurfaceVariant,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier.padding(vertical = OcDimens.smallGap),
                        )
                        // The underline is drawn on every tab and only its colour changes, so all
                        // tabs keep the same height and the labels don't shift when the selection
                        // moves.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(TAB_UNDERLINE)
                                .background(if (on) c.primary else c.background),
                        )
                    }
                }
                // Push the trailing actions to the end of the row.
                if (trailing != null) {
                    Spacer(Modifier.weight(1f))
                    trailing()
                }
            },
            contentPadding = PaddingValues(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.screenPadding + 4.dp),
            centered = trailing == null && heading == null,
        )
        // Divider outside the scroller keeps it edge-to-edge at every width.
        if (divider) {
            HorizontalDivider(color = c.outlineVariant)
        }
    }
}
