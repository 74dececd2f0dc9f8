package com.talsatix.app.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId

// Fitted artwork page: lays out the artwork, title, status, on-air and info
// areas and keeps the info list scrolled to its top when the reset key changes.
@Composable
private fun FittedArtworkPage(
    art: String?,
    live: Boolean,
    ring: Boolean,
    ringMode: NowRingMode,
    onArt: (Int, Int, Int, Float) -> Unit,
    title: String,
    line: String?,
    primary: @Composable () -> Unit,
    statusBlock: (@Composable () -> Unit)?,
    status: @Composable () -> Unit,
    onAir: (@Composable () -> Unit)?,
    modifier: Modifier,
    resetKey: Any?,
    items: LazyListScope.() -> Unit,
    artMax: Dp,
    showInfo: Boolean,
    part: ArtPart,
    artOverlay: @Composable BoxScope.() -> Unit,
    artCover: Boolean,
) {
    // Not keyed on resetKey; the same list state survives a key change and is moved back to the
    // top by the effect instead.
    val info = rememberLazyListState()
    // Keyed on resetKey, so a new key starts touched at false again, matching the scroll reset
    // below.
    var touched by remember(resetKey) { mutableStateOf(false) }
    // Scrolling to the top before collecting means the first emitted pair is (0, 0), so the reset
    // itself never sets touched; only later scrolling away from the top does.
    LaunchedEffect(resetKey) {
        info.scrollToItem(0)
        snapshotFlow { info.firstVisibleItemIndex to info.firstVisibleItemScrollOffset }.collect { (i, o) ->
            if (i != 0 || o != 0) touched = true
        }
    }
    // TITLE and STATUS take only the width, so their height follows their content.
    Column(
        modifier
            .then(if (part == ArtPart.TITLE || part == ArtPart.STATUS) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .padding(top = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (part != ArtPart.TEXT && part != ArtPart.TITLE && part != ArtPart.STATUS) {
            // When the info list is also shown, both weight-1 children split the leftover height
            // equally.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // requiredSize ignores the box's constraints, so a non-cover artwork stays at
                // artMax even when the weighted box is smaller; the box centres it.
                Artwork(
                    url = art,
                    live = live,
                    ring = ring,
                    ringMode = ringMode,
                    modifier = if (artCover) Modifier.fillMaxSize() else Modifier.requiredSize(artMax),
                    cover = artCover,
                    onArt = onArt,
                    overlay = artOverlay,
                )
            }
        }
        if (part != ArtPart.ART && part != ArtPart.STATUS) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(OcDimens.tabInset)) {
                    Text(
                        title,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // statusBlock takes precedence over line; with both null only the title
                    // appears.
                    if (statusBlock != null) {
                        statusBlock()
                    } else line?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                primary()
            }
        }
        // Status, on-air and info appear only for live content, and never in the ART or TITLE
        // parts.
        if (live && part != ArtPart.ART && part != ArtPart.TITLE) {
            Box(Modifier.padding(horizontal = OcDimens.screenPadding), contentAlignment = Alignment.TopStart) { status() }
            if (onAir != null) {
                Box(Modifier.padding(horizontal = OcDimens.screenPadding)) { onAir() }
            }
            if (showInfo) {
                LazyColumn(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .ocTestId("np.info")
                        .onPreviewKeyEvent { touched = true; false }
                        .pointerInput(resetKey) {
                            // Any pointer activity on the info list marks it as touched.
                            awaitPointerEventScope {
                                // Events are observed without being consumed, so the list still
                                // scrolls; the loop ends only when the key changes or the list
                                // leaves composition.
                                while (true) {
                                    awaitPointerEvent()
                                    touched = true
                                }
                            }
                        },
                    state = info,
                    verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
                ) {
                    items()
                }
            }
        }
    }
}
