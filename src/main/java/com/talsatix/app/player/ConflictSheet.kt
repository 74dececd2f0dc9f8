/*
 * Shows a bottom sheet that asks the user to settle a playback-position conflict between this
 * device and another, and reports the result through the answer callback. ConflictSheet first
 * turns both positions from the ConflictPrompt into display text with placeText. It then reuses
 * those two strings in the message and in the labels of the take and keep buttons, so all three
 * name the places the same way.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The two-choice resolution for a position conflict: "take" the other device's placement or "keep"
 * this device's. Dismissing the sheet answers null.
 */
@Composable
fun ConflictSheet(
    prompt: ConflictPrompt,
    answer: (ConflictChoice?) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // A place is named with its chapter only when both sides have chapters that differ; otherwise
    // the place is the clock alone.
    val chaptered = prompt.otherChapter != null && prompt.hereChapter != prompt.otherChapter
    // Example: hereChapter 3 and otherChapter 5 give chapter-plus-clock text on both sides, while
    // chapters 4 and 4 give clock text only. If hereChapter is null and otherChapter is set, this
    // side still shows the clock alone while the other side is chaptered.
    val here = placeText(
        chapter = prompt.hereChapter.takeIf { chaptered },
        ms = prompt.hereMs,
    )
    val other = placeText(
        chapter = prompt.otherChapter.takeIf { chaptered },
        ms = prompt.otherMs,
    )
    // The caller receives null rather than a ConflictChoice on dismissal, so it can tell closing
    // the sheet apart from either button.
    OcBottomSheet(
        onDismissRequest = { answer(null) },
    ) {
        // The scroll keeps the title, message and both buttons reachable when the text is taller
        // than the sheet.
        Column(
            modifier = Modifier
                .ocTestId("conflict.sheet")
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = ocString(OcStr.player_conflict_title),
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
            )
            // Argument order matters here: the string resource gets the other device's place first
            // and this device's place second.
            Text(
                text = ocString(OcStr.player_conflict_message, other, here),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
            // Take the other device's placement (filled button); keeping this device's is a text button.
            Button(
                onClick = { answer(ConflictChoice.TAKE) },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = OcDimens.minTouch),
            ) {
                Text(text = ocString(OcStr.player_conflict_take, other))
            }
            TextButton(
                onClick = { answer(ConflictChoice.KEEP) },
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = OcDimens.minTouch),
            ) {
                Text(text = ocString(OcStr.player_conflict_keep, here))
            }
        }
    }
}

/**
 * The chapter goes into the chapter resource as text, together with the clock from formatClock,
 * and a null chapter returns the bare clock string.
 */
@Composable
private fun placeText(chapter: Long?, ms: Long): String {
    val time = formatClock(ms)
    return if (chapter == null) time else ocString(OcStr.player_conflict_chapter, chapter.toString(), time)
}
