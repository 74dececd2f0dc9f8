package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.platform.LocalSiteOpener

/**
 * Episode chapters page: a lazy list of the episode's chapters that opens scrolled to the
 * chapter that was current when the page was first shown.
 */
@Composable
fun EpisodeChaptersPage(
    chapters: List<EpisodeChapter>,
    current: Int,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    val site = LocalSiteOpener.current
    val listState = rememberLazyListState()
    // Captured once, so later changes to current do not move the list while the user is reading
    // it.
    val startIndex = remember { current }
    // Open on the chapter that was current at first composition; runs only once.
    LaunchedEffect(Unit) {
        // A new list already starts at index 0, so only a later chapter needs a scroll.
        if (startIndex > 0) listState.scrollToItem(startIndex)
    }
    LazyColumn(
        state = listState,
        modifier = modifier
            .fillMaxSize()
            .nestedScroll(connection),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        contentPadding = PaddingValues(top = OcDimens.gap),
    ) {
        // Takes the live current, not startIndex, so the content is given each new value while the
        // scroll position stays put.
        episodeChaptersContent(chapters, current, onJump, site, this@LazyColumn)
    }
}

/** The transcript page; shows nothing when there is no transcript slot. */
@Composable
fun TranscriptPage(
    slot: TranscriptSlot?,
    positionMs: () -> Long,
    playing: Boolean,
    onJump: (Long) -> Unit,
    connection: NestedScrollConnection,
    modifier: Modifier = Modifier,
) {
    // With no slot, nothing is emitted, not even the nested scroll hookup.
    if (slot == null) return
    Column(modifier = modifier.fillMaxSize().nestedScroll(connection)) {
        slot.content(positionMs, playing, onJump)
    }
}
