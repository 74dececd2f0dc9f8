package com.talsatix.app.player

import androidx.compose.runtime.MutableState
import com.talsatix.shared.player.NowPage

/** Mirror the shown page into the selection. */
internal fun selectShown(shown: NowPage, selected: MutableState<NowPage?>) {
    // Any earlier selection is overwritten, so afterwards it is never null.
    selected.value = shown
}
