/*
 * Maps each settled pager index to a NowPage and stores it in the shared selection, logging a
 * swipe only when the selection actually changes.
 */
package com.talsatix.app.player

import androidx.compose.runtime.MutableState
import com.talsatix.shared.player.NowPage
import com.talsatix.ui.log.UiLog
import kotlinx.coroutines.flow.FlowCollector

internal class PageSettleCollector(
    private val pages: List<NowPage>,
    private val selectedDelegate: MutableState<NowPage>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Out-of-range indexes are ignored, leaving the selection untouched.
        val page = pages.getOrNull(value) ?: return
        if (selectedDelegate.value != page) {
            // The pager settled on another page: adopt it as the selection.
            selectedDelegate.value = page
            UiLog.i("OcNowPlaying", "page selected=${page.name} via=SWIPE")
        }
    }
}
