package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

@Composable
private fun YouCard(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // corners, and padding comes after it so the inset stays inside the coloured panel.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        content = content,
    )
}

/** A heading — `titleLarge` + `onSurfaceVariant`. */
@Composable
private fun CardTitle(text: String) {
    // Heading semantics let screen-reader users jump between card titles.
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.semantics { heading() },
    )
}

/**
 * The avatar — the letter in `onPrimary` on `primary`, or a person glyph on `surface`
 * when there is no letter.
 */
@Composable
private fun Avatar(letter: String?) {
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(if (letter != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Only null shows the glyph; any non-null string, even an empty one, takes this branch on
        // the primary circle.
        if (letter != null) {
            Text(
                text = letter,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            // With a null contentDescription, accessibility services skip this glyph.
            Icon(
                painter = ocIcon(OcIcon.user),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
