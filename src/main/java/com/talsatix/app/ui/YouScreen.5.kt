package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.OcTheme
import com.talsatix.app.theme.ocClickable

@Composable
private fun LibraryCard(counts: YouCounts, onLibrary: () -> Unit) {
    YouCard {
        // The header row is one click target that opens the library.
        Row(
            Modifier
                .fillMaxWidth()
                .ocClickable("Library, open your Library", Role.Button, onLibrary),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) takes the remaining width and pushes the chevron to the trailing edge.
            Text("Library", color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(Modifier.height(OcDimens.smallGap))
        // 2x2 on a phone, one row of four on a tablet.
        val wide = OcTheme.metrics.isTwoPane
        if (wide) {
            // Each tile has weight 1f, so the four share the row width equally after the gaps.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                // Same rule as the phone layout: only podcasts is clickable.
                CountTile(NounPodcasts, counts.podcasts, onLibrary, Modifier.weight(1f), stacked = true)
                CountTile(NounRadios, counts.radios, null, Modifier.weight(1f), stacked = true)
                CountTile(NounArticles, counts.articles, null, Modifier.weight(1f), stacked = true)
                CountTile(NounLists, counts.lists, null, Modifier.weight(1f), stacked = true)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                    // Only the podcasts tile gets a click handler. The other three pass null and
                    // stay plain tiles with no button role.
                    CountTile(NounPodcasts, counts.podcasts, onLibrary, Modifier.weight(1f))
                    CountTile(NounRadios, counts.radios, null, Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                    CountTile(NounArticles, counts.articles, null, Modifier.weight(1f))
                    CountTile(NounLists, counts.lists, null, Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * One stat — a large number with its label beneath. [stacked] puts the number
 * to the *left* of the label instead.
 *
 * Only tiles with an [onClick] are clickable.
 */
@Composable
private fun CountTile(
    label: String,
    count: Int,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    stacked: Boolean = false,
) {
    // Order matters here. Clip comes before the background and the click, so the fill and the
    // touch ripple follow the rounded corners. Padding comes after the click, so the whole tile,
    // padding included, is the touch target. The click label joins label and count, so a count of
    // 12 reads as "<label>: 12".
    val tap = modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(MaterialTheme.colorScheme.surface)
        .tapOrNot("$label: $count", onClick)
        .padding(OcDimens.smallGap)
    val ink = MaterialTheme.colorScheme.onSurface
    if (stacked) {
        Row(tap, horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.CenterVertically) {
            Text("$count", color = ink, style = MaterialTheme.typography.titleLarge)
            Text(label, color = ink, style = MaterialTheme.typography.bodyMedium)
        }
    } else {
        Column(tap, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("$count", color = ink, style = MaterialTheme.typography.titleLarge)
            // horizontalAlignment only centres the text box. textAlign also centres each line when
            // a label wraps.
            Text(label, color = ink, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
    }
}

/** Makes the modifier a button with [label] when [onClick] is given, else leaves it as is. */
private fun Modifier.tapOrNot(label: String, onClick: (() -> Unit)?): Modifier =
    if (onClick != null) ocClickable(label, Role.Button, onClick) else this
