/*
 * Renders an author name either as plain muted text or as a link that reports the network slug
 * derived from that name. The slug comes from networkSlug, and when it is null or no handler is
 * given, the plain branch returns early. Otherwise, one interaction source drives both the hover
 * state that toggles the underline and the click modifier.
 */
package com.talsatix.app.show

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.browse.networkSlug

/**
 * The author string as a podcast-network link: a tap passes the network slug to [onNetwork].
 * Ellipsised and underlined on hover. Falls back to muted text when there's no network or no handler.
 */
@Composable
fun NetworkLink(
    author: String,
    onNetwork: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    // The slug is recomputed from the author on each composition, and null selects the
    // non-clickable branch.
    val slug = networkSlug(author)
    if (slug == null || onNetwork == null) {
        Text(author, modifier, color = MaterialTheme.colorScheme.onSurfaceVariant, style = style)
        return
    }
    // One remembered source is shared by hoverable and ocClickable, so the hover and click
    // handling see the same interactions across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Keyed on slug and onNetwork, so the lambda is rebuilt only when one of them changes.
    val onClick = remember(slug, onNetwork) { { onNetwork(slug) } }
    Box(
        modifier
            .hoverable(interaction)
            .pointerHoverIcon(PointerIcon.Hand)
            .ocClickable(author, Role.Button, interaction, onClick)
            .ocTestId("network.link"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // With softWrap off, a long name stays on one line and ends in an ellipsis.
        Text(
            author,
            color = MaterialTheme.colorScheme.primary,
            textDecoration = if (hovered) TextDecoration.Underline else null,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 2,
            style = style,
        )
    }
}
