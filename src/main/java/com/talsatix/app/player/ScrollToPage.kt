package com.talsatix.app.player

import androidx.compose.foundation.pager.PagerState
import com.talsatix.shared.player.NowPage

/** Animate the pager to [page]'s index. */
internal suspend fun scrollToPage(pager: PagerState, pages: List<NowPage>, page: NowPage) {
    // If page is not in pages, indexOf passes -1 here.
    pager.animateScrollToPage(pages.indexOf(page))
}
