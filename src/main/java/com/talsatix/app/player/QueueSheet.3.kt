package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Library divider row of the queue sheet: a title on the left and a more-options button on the right.
@Composable
private fun LibraryDivider(onMenu: () -> Unit) {
    // Read once so the visible title and the button's spoken label use the same text.
    val libraryTitle = ocString(OcStr.queue_library_title)
    Row(
        ocTestId(Modifier.fillMaxWidth(), "queue.library.divider")
            .padding(start = OcDimens.screenPadding, end = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title all remaining width and keeps the button at the right edge.
        Text(
            libraryTitle,
            Modifier.weight(1f).padding(vertical = OcDimens.smallGap),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onBackground,
        )
        // The box, not the icon, sets the tap area to the minimum touch size and centres the icon.
        Box(
            ocTestId(
                Modifier.size(OcDimens.minTouch).ocClickable(
                    label = ocString(OcStr.item_menu, libraryTitle),
                    role = Role.Button,
                    onClick = onMenu,
                ),
                "queue.library.more",
            ),
            contentAlignment = Alignment.Center,
        ) {
            // The clickable box carries the label, so the icon has no description and the button
            // is announced once.
            Icon(
                painter = ocIcon(OcIcon.more),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
