package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ItemExtraRow
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.itemMenu
import com.talsatix.app.ui.itemMenuRequest
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The context row of the play-queue sheet: shows the context's artwork, a title naming the book
 * and how many items are left, with an item menu offering "Go to book" (when the context has a
 * book) and "Stop after context". Tapping the row goes to the book.
 */
@Composable
internal fun ContextRow(entry: QueueEntry.Context, port: PlaybackPort, onGoTo: (GoToTarget) -> Unit) {
    val colors = MaterialTheme.colorScheme
    // A missing subtitle becomes an empty string, so the title is still formatted, just without a
    // book name.
    val book = entry.first.subtitle ?: ""
    val hgContextTitle = ocString(OcStr.queue_context_title, book)
    // Only a count of exactly 1 uses the singular line. Every other count, including 0, goes
    // through the counted form.
    val hgContextLine = if (entry.count == 1) ocString(OcStr.queue_context_one) else ocString(OcStr.queue_context_left, entry.count)
    // Opens the context's book, if the context has one.
    val onGoToCtxBook = remember(port, onGoTo) {
        {
            // The slug is read when the tap happens, not at composition. If it is null by then,
            // the tap does nothing.
            port.contextBookSlug?.let { onGoTo(GoToTarget(GoToKind.BOOK, Screen.Book(it))) }
        }
    }
    // Tapping the context row goes to the book too.
    val onTapContext: () -> Unit = onGoToCtxBook
    // Menu extras: "Go to book" (only when the context has a book slug) and "Stop after context".
    val onStopCtx = remember(port) { port::dropContext }
    // The "Go to book" entry depends on the slug at composition time. The click itself re-reads
    // the slug, so a slug that later clears leaves an entry that does nothing.
    val ctxMenuExtras = buildList {
        if (port.contextBookSlug != null) {
            add(ItemExtraRow(ItemActionId.GO_TO, ocString(OcStr.go_to_book), onClick = onGoToCtxBook))
        }
        add(ItemExtraRow(ItemActionId.STOP_AFTER, ocString(OcStr.queue_context_stop), onClick = onStopCtx))
    }
    // The same request backs both the row's menu gesture and the trailing menu button, so both
    // show identical entries.
    val ctxMenuRequest = itemMenuRequest(
        ItemKind.CHAPTER,
        null,
        hgContextTitle,
        extras = ctxMenuExtras,
        thumb = entry.first.artwork,
        subtitle = hgContextLine,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceContainerLow)
            .padding(start = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted inner row holds the tap and menu target. This keeps the trailing button
        // outside it, so pressing the button never also opens the book.
        Row(
            modifier = Modifier
                .weight(1f)
                .itemMenu(ctxMenuRequest, hgContextTitle, Role.Button, onDefaultClick = onTapContext)
                .padding(vertical = OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Artwork(
                entry.first.artwork,
                null,
                Modifier.size(OcDimens.minTouch).clip(RoundedCornerShape(OcDimens.smallGap)),
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    hgContextTitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = colors.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    hgContextLine,
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        ItemMenuButton(ctxMenuRequest)
    }
}
