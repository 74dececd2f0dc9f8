package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Up Next / In Up Next, Save (when toggleable) and Download (when present).
 *
 *  Normally the actions sit in one IntrinsicSize.Min row with equal weights, each slot wearing
 *  fillMaxHeight so all buttons share the tallest one's height.
 *
 *  At fontScale > 1.5 the actions are stacked in a column instead, each filling the width,
 *  primary on top and the secondary actions below. */
@Composable
private fun ActionsRow(
    inQueue: Boolean,
    upNext: () -> Unit,
    saved: Boolean,
    toggleSaved: (() -> Unit)?,
    item: PlayableItem,
    downloads: DownloadSlots?,
) {
    val label = ocString(if (inQueue) OcStr.episode_page_in_up_next else OcStr.episode_page_up_next)
    // Shared by both layouts so the stacked and row forms keep the same side inset.
    val span = Modifier.padding(horizontal = OcDimens.screenPadding)
    // The comparison is strict, so a fontScale of exactly 1.5 still uses the row.
    if (LocalDensity.current.fontScale > 1.5f) {
        // Accessibility fallback: full-width stacked buttons, primary first, secondaries below.
        Column(
            modifier = span,
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            horizontalAlignment = Alignment.Start,
        ) {
            UpNextButton(label, inQueue, upNext, Modifier.fillMaxWidth())
            if (toggleSaved != null) {
                SaveButton(
                    saved,
                    toggleSaved,
                    Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
                )
            }
            downloads?.Button(
                item,
                compact = false,
                modifier = Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch),
            )
        }
    } else {
        // IntrinsicSize.Min sizes the row to its tallest child's minimum intrinsic height, giving
        // each slot's fillMaxHeight a bounded target; without it the buttons would not share one
        // height.
        Row(
            modifier = span.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.Top,
        ) {
            UpNextButton(
                label,
                inQueue,
                upNext,
                Modifier.weight(1f).fillMaxHeight(),
            )
            if (toggleSaved != null) {
                SaveButton(
                    saved,
                    toggleSaved,
                    Modifier.weight(1f).fillMaxHeight()
                        .heightIn(min = OcDimens.minTouch),
                )
            }
            // Equal weights split the width among whichever slots are present: three slots get a
            // third each, and with Save and Download both absent Up Next takes the whole width.
            downloads?.Button(
                item,
                compact = false,
                modifier = Modifier.weight(1f).fillMaxHeight()
                    .heightIn(min = OcDimens.minTouch),
            )
        }
    }
}
