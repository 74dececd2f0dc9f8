/*
 * Turns the station-opening state and the player state into what the Now screen shows and does.
 * statusUi decides the status line and the kind of retry control, and NowStatus renders that
 * StatusUi, using StatusLine.ocStr to reach the display string. playAction derives the play/pause
 * button's behaviour from the same opening, and relatedItemIndex locates the related section in
 * the screen's list. The decisions live in plain functions, so the composable only branches on the
 * finished flags and forwards clicks to its callbacks.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.NowSection
import com.talsatix.shared.player.NowState
import com.talsatix.shared.station.OpenPhase
import com.talsatix.shared.station.Opening
import com.talsatix.shared.station.StatusLine
import com.talsatix.shared.station.canRetry
import com.talsatix.shared.station.statusLine
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The Now status line state: the [StatusLine] to show and its [RetryStyle], or null when
 * there is nothing to show. Retryable failures get a Retry button, the slow moment a Retry
 * link.
 */
fun statusUi(
    opening: Opening?,
    phase: OpenPhase?,
    now: NowState?,
    relatedRows: Boolean,
): StatusUi? {
    // When statusLine yields nothing, no StatusUi is built, so the retry and similar flags are
    // never computed.
    val line = statusLine(opening, phase, now) ?: return null
    val fail = opening?.fail
    // Order matters: a failure is checked before the SLOW phase, so a failed opening that is also
    // slow gets a button or nothing, never the link; with no opening at all nothing is retryable.
    val retry =
        when {
            opening == null -> RetryStyle.NONE
            fail != null -> if (canRetry(fail)) RetryStyle.BUTTON else RetryStyle.NONE
            phase == OpenPhase.SLOW -> RetryStyle.LINK
            else -> RetryStyle.NONE
        }
    // Similar stations are offered only for a failed opening and only when the caller reports
    // related rows; a failure with relatedRows false gives similar false.
    return StatusUi(line, retry, similar = fail != null && relatedRows)
}

/**
 * The when is an expression over the enum, so adding a StatusLine value without a string key here
 * fails to compile.
 */
fun StatusLine.ocStr(): OcStr =
    when (this) {
        StatusLine.CONNECTING -> OcStr.opening_connecting
        StatusLine.SLOW -> OcStr.opening_slow
        StatusLine.BUFFERING -> OcStr.opening_buffering
        StatusLine.STUCK -> OcStr.opening_stuck
        StatusLine.NOT_FOUND -> OcStr.station_not_found_desc
        StatusLine.NO_STREAM -> OcStr.station_no_stream
        StatusLine.OFFLINE -> OcStr.station_offline
        StatusLine.UNAVAILABLE -> OcStr.station_unavailable
    }

/** The action the play/pause button performs. */
fun playAction(
    opening: Opening?,
    now: NowState,
    provisional: Boolean,
): PlayAction =
    when {
        // An opening still in progress without a failure always stops, whatever now.playing says.
        opening != null && opening.fail == null -> PlayAction.STOP
        // The retryable check comes before the provisional one, so a provisional failure that can
        // be retried still retries.
        opening?.fail?.let(::canRetry) == true -> PlayAction.RETRY
        // A failed opening that is provisional: the button does nothing.
        opening?.fail?.let { provisional } == true -> PlayAction.INERT
        // Reached with no opening, or with a failure that is neither retryable nor provisional;
        // the button then follows current playback.
        now.playing -> PlayAction.PAUSE
        else -> PlayAction.PLAY
    }

/**
 * Index of the RELATED section's item in the list, or -1. Two items always precede the
 * sections, plus one more when live and another when live and on air.
 */
fun relatedItemIndex(
    sections: List<NowSection>,
    live: Boolean,
    onAir: Boolean,
): Int {
    val at = sections.indexOf(NowSection.RELATED)
    if (at < 0) return -1
    // For RELATED at position 1 while live and on air this gives 2 + 1 + 1 + 1 = 5; when not live
    // it gives 2 + 0 + 0 + 1 = 3, and onAir alone adds nothing.
    return 2 + (if (live) 1 else 0) + (if (live && onAir) 1 else 0) + at
}

/**
 * The status line, announced politely to accessibility services, with its retry and
 * similar-stations actions.
 */
@Composable
fun NowStatus(
    ui: StatusUi,
    onRetry: () -> Unit,
    onSimilar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val text = ocString(ui.line.ocStr())
    Column(
        modifier = modifier.ocTestId("np.status"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset),
    ) {
        // The retry link sits inline beside the text, while the retry button and the similar
        // action go in a second row below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = text,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // LINK and BUTTON are values of one field, so at most one retry control appears, and
            // both carry the test id np.status.retry.
            if (ui.retry == RetryStyle.LINK) {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.ocTestId("np.status.retry"),
                ) {
                    Text(ocString(OcStr.opening_try_again))
                }
            }
        }
        // The second row is composed only when it has content, so an empty row never adds the
        // column's spacing.
        if (ui.retry == RetryStyle.BUTTON || ui.similar) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ui.retry == RetryStyle.BUTTON) {
                    FilledTonalButton(
                        onClick = onRetry,
                        modifier = Modifier.ocTestId("np.status.retry"),
                    ) {
                        Text(ocString(OcStr.opening_try_again))
                    }
                }
                if (ui.similar) {
                    TextButton(
                        onClick = onSimilar,
                        modifier = Modifier.ocTestId("np.status.similar"),
                    ) {
                        Text(ocString(OcStr.opening_similar))
                    }
                }
            }
        }
    }
}
