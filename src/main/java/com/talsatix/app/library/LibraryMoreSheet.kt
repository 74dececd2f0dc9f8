/*
 * Shows a bottom sheet with a title and one tappable row per entry. Each entry triple supplies the
 * value passed to onPick, the visible label and an optional count. Dismissal is routed to
 * onDismiss.
 */
package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The More segment's picker sheet: a flat list of the remaining Library segments (label + optional count).
 * Choosing one passes its value to [onPick].
 */
@Composable
fun LibraryMoreSheet(entries: List<Triple<String, String, Int?>>, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    OcBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding)) {
            Text(ocString(OcStr.library_more_title), style = MaterialTheme.typography.titleLarge, color = colors.onBackground)
            Spacer(Modifier.height(OcDimens.smallGap))
            // Triples are destructured by position: the first string is what onPick receives, and
            // the second is both the shown text and the click label. For example, Triple("a",
            // "Saved", 3) shows "Saved" with "3", and a tap calls onPick("a").
            entries.forEach { (value, label, count) ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                    modifier = Modifier.fillMaxWidth().ocClickable(label, role = Role.Button) { onPick(value) },
                ) {
                    // weight(1f) gives the label all the width the count leaves free, so a long
                    // label wraps to two lines and then ellipsizes rather than pushing the count
                    // off the row.
                    Text(label, style = MaterialTheme.typography.titleMedium, color = colors.onBackground, modifier = Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // A null count drops the number entirely, while zero still shows "0".
                    if (count != null) Text(count.toString(), style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
                }
            }
        }
    }
}
