package com.talsatix.app.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Scrolls back to the artwork page until the user has touched the list. */
private class FittedArtworkScrollCollector(
  private val info: LazyListState,
  private val touched: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
  override suspend fun emit(value: Pair<Int, Int>) {
    // A nonzero offset on item 0 also counts as scrolled away. Once touched is true, later
    // emissions never reset the list.
    val (index, offset) = value
    // Until real input arrives, any scroll away from the first item is undone.
    if (!touched.value && (index != 0 || offset != 0)) {
      info.requestScrollToItem(0, 0)
    }
  }
}
