/*
 * Shows a full-width tappable row with a title and an optional trailing value. GoToRow builds a
 * click handler that passes its target to onGoTo, or emits nothing at all when the target is null.
 * The title takes the leftover width and the value sits at the end in the primary colour.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.GoToTarget
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** A tappable Go-to row; absent targets render nothing. */
@Composable
internal fun GoToRow(
    label: OcStr,
    target: GoToTarget?,
    onGoTo: (GoToTarget) -> Unit,
) {
    // The handler captures the non-null target, and the row gets no trailing value.
    target?.let { t -> ActionRow(title = ocString(label), value = null, onClick = { onGoTo(t) }) }
}

/**
 * label defaults to title; pass another when the spoken text should differ from what is shown.
 */
@Composable
internal fun ActionRow(
    title: String,
    value: String?,
    onClick: () -> Unit,
    label: String = title,
) {
    // One row is one focus stop, announced by its label.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(label, Role.Button, onClick = onClick)
            .padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all width the value leaves, pushing the value to the end.
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.weight(1f),
        )
        value?.let {
            Text(
                it,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
