package com.talsatix.app.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens

@Composable
private fun LazyItemScope.artworkPageOnAirItem(onAir: @Composable () -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = 0.dp),
        contentAlignment = Alignment.TopStart,
    ) { onAir() }
}

/**
 * The lazy artwork-page items: the art, the title block, status and on-air when live, the
 * caller's own items, and a trailing end item.
 */
private fun LazyListScope.artworkPageLazyContent(
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    art: String,
    artCover: Boolean,
    onArt: (@Composable (Modifier, Boolean) -> Unit)?,
    artOverlay: @Composable (BoxScope.() -> Unit)?,
    primary: @Composable () -> Unit,
    title: String,
    line: String,
    statusBlock: @Composable () -> Unit,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    content: LazyListScope.() -> Unit,
) {
    item(key = "art", contentType = "art") {
        artworkPageArtItem(ring, ringMode, art, live, onArt, artCover, artOverlay)
    }

    item(key = "title", contentType = "text") {
        artworkPageTitleItem(primary, title, statusBlock, line)
    }

    // Status and on-air items exist only while live, and on-air also needs onAir; fixed keys let
    // the other items keep their state as these come and go.
    if (live) {
        item(key = "status", contentType = "status") { artworkPageStatusItem(status) }

        if (onAir != null) {
            item(key = "onair", contentType = "onair") { artworkPageOnAirItem(onAir) }
        }
    }

    // Caller items go after the live items and before "end"; their keys must not reuse "art",
    // "title", "status", "onair" or "end", since a lazy list rejects duplicate keys.
    content()

    // Trailing item closing the list.
    item(key = "end", contentType = "end") { artworkPageEndCap() }
}
