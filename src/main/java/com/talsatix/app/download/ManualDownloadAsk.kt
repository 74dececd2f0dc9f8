/*
 * Gates manual downloads behind an optional prompt: startManual either runs the download at once
 * or stores a ManualAsk in a Compose-observed singleton, and ManualDownloadAskHost shows a bottom
 * sheet while that slot is filled. Each button clears the slot before running its action, so the
 * sheet leaves on recomposition, while dismissing the sheet clears it without running either
 * action. Only one ask is held at a time.
 */
package com.talsatix.app.download
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.download.StartDecision
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Holds the single pending manual-download prompt, if any. */
object ManualDownloadAsk {
    /**
     * Snapshot state, so composables reading it recompose when an ask is set or cleared; storing a
     * new ask replaces any unanswered one.
     */
    var pending: ManualAsk? by mutableStateOf(null)
        internal set
}

/**
 * Runs [now] directly, unless the manual-download decision is ASK; then an ask is queued
 * that either runs [now] or queues [waitItems] for Wi-Fi.
 */
internal fun DownloadsControls.startManual(waitItems: List<PlayableItem>, now: () -> Unit) {
    // Only the ASK decision defers the download; every other decision runs now straight away.
    if (manualDecision() == StartDecision.ASK) {
        // The wait callback captures waitItems, so choosing it later queues exactly the items
        // passed to this call for Wi-Fi.
        ManualDownloadAsk.pending =
            ManualAsk(
                now = now,
                wait = { addManualWifi(waitItems) },
            )
    } else {
        now()
    }
}

@Composable
internal fun ManualDownloadAskHost() {
    // With no pending ask nothing is composed, so the sheet exists only while the slot holds a
    // value.
    val ask = ManualDownloadAsk.pending ?: return
    // Dismissing the sheet clears the pending ask.
    val close = remember { { ManualDownloadAsk.pending = null } }
    OcBottomSheet(onDismissRequest = close) {
        val cs = MaterialTheme.colorScheme
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = ocString(OcStr.downloads_data_title),
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                color = cs.onBackground,
            )
            Text(
                text = ocString(OcStr.downloads_data_body),
                style = androidx.compose.material3.MaterialTheme.typography.bodyLarge,
                color = cs.onSurfaceVariant,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take equal width through weight 1; wait uses the secondary style
                // and now the primary one.
                AskButton(ocString(OcStr.downloads_data_wait), primary = false, modifier = Modifier.weight(1f)) {
                    // Clearing before the action means an ask stored by the action itself is not
                    // wiped afterwards; the captured ask still holds the chosen callback.
                    close()
                    ask.wait()
                }
                AskButton(ocString(OcStr.downloads_data_now), primary = true, modifier = Modifier.weight(1f)) {
                    // Dismiss the ask before downloading.
                    close()
                    ask.now()
                }
            }
        }
    }
}

/**
 * Draws a rounded, centred label whose background and text colours switch between the primary and
 * surface-variant pairs, and passes the text and button role to ocClickable.
 */
@Composable
private fun AskButton(
    text: String,
    primary: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(if (primary) cs.primary else cs.surfaceVariant)
                .ocClickable(text, Role.Button, onClick)
                .padding(horizontal = OcDimens.smallGap, vertical = OcDimens.gap),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            color = if (primary) cs.onPrimary else cs.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
