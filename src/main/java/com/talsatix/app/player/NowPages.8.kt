package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens

// Two private composables that lay out the title row and the status box
// of the artwork page inside lazy list items.

@Composable
private fun ArtworkPageTitleItem(
    primary: @Composable () -> Unit,
    title: String,
    statusBlock: (@Composable () -> Unit)?,
    line: String?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column only the width left after primary is measured, so a long
        // title or line ellipsizes instead of pushing primary out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset),
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A non-null statusBlock replaces the line entirely, even when line is also set. With
            // both null, only the title shows.
            if (statusBlock != null) {
                statusBlock()
            } else {
                line?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        primary()
    }
}

@Composable
private fun ArtworkPageStatusItem(
    status: @Composable () -> Unit,
) {
    // Uses the same horizontal padding as the title row, so the status lines up with the title's
    // left edge.
    Box(Modifier.padding(horizontal = OcDimens.screenPadding)) { status() }
}
