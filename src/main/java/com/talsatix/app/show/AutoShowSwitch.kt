/*
 * Draws one show's automatic-download toggle row, with the checked state worked out from the
 * downloader's overall state and this show's own flag. A tap anywhere on the row goes through one
 * remembered callback, which chooses between turning the show off, turning it on, or enabling
 * downloads for this show alone when they are off overall.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talsatix.app.download.AutoDownloader
import com.talsatix.app.download.showSwitchOn
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocToggleable
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The per-show "automatic downloads" switch. Turning it on while automatic
 * downloads are off overall enables them for this show only. While they are
 * off overall, a one-line hint is shown below the switch.
 */
@Composable
fun AutoShowSwitch(podcastId: String, slug: String, auto: AutoDownloader) {
    val colors = MaterialTheme.colorScheme
    val isOn = showSwitchOn(auto.state, auto.isShowOn(podcastId))
    val label = ocString(OcStr.auto_downloads_show)

    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
    ) {
        // The keys rebuild the lambda whenever isOn or the identifiers change, so a tap never acts
        // on a stale checked value captured from an earlier composition.
        val onToggle = remember(isOn, auto, podcastId, slug) {
            {
                // A switch that shows on always turns off. A switch that shows off turns on
                // normally when downloads are on overall, or else goes through enableOnlyShow,
                // which also takes the slug.
                if (isOn) {
                    auto.setShow(podcastId, on = false)
                } else if (auto.state.on) {
                    auto.setShow(podcastId, on = true)
                } else {
                    auto.enableOnlyShow(podcastId, slug)
                }
                // This makes the lambda's result Unit whatever the setter calls return.
                Unit
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .ocToggleable(label, isOn, onToggle),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onBackground,
                modifier = Modifier.weight(1f),
            )
            // Passing null leaves the Switch display-only, so the row's toggleable modifier is the
            // single click target.
            Switch(checked = isOn, onCheckedChange = null)
        }
        if (!auto.state.on) {
            // Hint shown while automatic downloads are off overall.
            Text(
                text = ocString(OcStr.auto_downloads_show_hint),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
