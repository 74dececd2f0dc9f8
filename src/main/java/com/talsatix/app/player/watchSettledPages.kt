/*
 * Suspends while the calling coroutine runs, feeding each new settled page of the pager into
 * PageSettleCollector so that swipes update the shared selection.
 */
package com.talsatix.app.player

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.talsatix.shared.player.NowPage

@OptIn(ExperimentalFoundationApi::class)
internal suspend fun watchSettledPages(
    pager: PagerState,
    pages: List<NowPage>,
    selectedDelegate: MutableState<NowPage>,
) {
    snapshotFlow { pager.settledPage }.collect(PageSettleCollector(pages, selectedDelegate))
}
