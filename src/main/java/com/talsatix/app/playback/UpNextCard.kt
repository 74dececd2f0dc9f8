package com.talsatix.app.playback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.theme.ocToggleable
import com.talsatix.shared.player.AutoUpNextActions
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Auto Up Next card: a single row with a title, a summary line and a switch
 * that turns automatic playback of the next queue item on or off.
 */
@Composable
fun ColumnScope.UpNextCard(actions: AutoUpNextActions) {
    UpNextSwitchRow(actions)
}

@Composable
fun UpNextSwitchRow(
    actions: AutoUpNextActions,
    modifier: Modifier = Modifier,
) {
    val mutedText = MaterialTheme.colorScheme.onSurfaceVariant
    // The whole row is the toggleable target; the switch only shows the state
    // and has no click handler of its own.
    val autoLabel = ocString(OcStr.queue_auto_title)
    // Read once per composition. The switch and the toggle handler both use this snapshot, so a
    // tap always writes the opposite of what the switch shows.
    val on = actions.on
    Row(
        modifier = modifier
            .fillMaxWidth()
            .ocToggleable(
                label = autoLabel,
                on = on,
                onToggle = { actions.on = !on },
            )
            .ocTestId("upnext.auto.switch")
            .padding(vertical = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // Weight 1 gives the text column all the width left after the switch, so long text wraps
        // instead of pushing the switch off the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(autoLabel, color = mutedText, style = MaterialTheme.typography.bodyLarge)
            Text(
                ocString(OcStr.queue_auto_summary),
                color = mutedText,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Switch(
            checked = on,
            onCheckedChange = null,
        )
    }
}
