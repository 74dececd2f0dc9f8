/*
 * Draws a full-width, pill-shaped primary action button that shows a play, pause or stop icon next
 * to up to two lines of text. The outer box centers the button horizontally, while the inner box
 * caps its width, fills it with the theme's primary color and adds click handling, an optional
 * test tag and padding. The row inside lays out the icon and text.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/**
 * Keeps the button at least 56dp tall even with one line of text. The width cap stops it from
 * stretching on wide screens, and the outer box then centers it.
 */
private val MinHeight = 56.dp
private val MaxWidth = 480.dp
private val IconSize = 24.dp
/**
 * Text wraps onto at most this many lines, and anything longer is cut with an ellipsis.
 */
private const val TEXT_LINES = 2

/**
 * The text parameter is what is drawn, and label is passed to ocClickable for the click target.
 * When testId is null, no test tag modifier is added.
 */
@Composable
fun PrimaryPlayButton(
    text: String,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    stopping: Boolean = false,
    testId: String? = null,
    playingState: Boolean = false
) {
    val colors = MaterialTheme.colorScheme

    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. The clip comes before the background so the fill is
        // rounded. The padding comes after the click modifier, so the padded area is still part of
        // the clickable region.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = MaxWidth)
                .heightIn(min = MinHeight)
                .clip(CircleShape)
                .background(colors.primary)
                .ocClickable(label = label, role = Role.Button, onClick = onClick)
                .let { if (testId != null) it.ocTestId(testId) else it }
                .padding(
                    horizontal = OcDimens.screenPadding,
                    vertical = OcDimens.smallGap
                ),
            contentAlignment = Alignment.Center
        ) {
            // The outer clickable carries the label; the inner content is hidden from accessibility.
            Row(
                horizontalArrangement = Arrangement.spacedBy(
                    OcDimens.smallGap,
                    Alignment.CenterHorizontally
                ),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clearAndSetSemantics { }
            ) {
                Icon(
                    painter = ocIcon(
                        when {
                            // Stopping is checked first, so stopping together with playingState
                            // shows stop, and both false shows play.
                            stopping -> OcIcon.stop
                            playingState -> OcIcon.pause
                            else -> OcIcon.play
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(IconSize),
                    tint = colors.onPrimary
                )
                // Uses onPrimary to contrast with the primary background, matching the icon tint.
                Text(
                    text = text,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onPrimary,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = true,
                    maxLines = TEXT_LINES
                )
            }
        }
    }
}
