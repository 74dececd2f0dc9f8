package com.talsatix.app.ui

import androidx.compose.runtime.MutableState

import com.talsatix.shared.layout.LayoutClass

/** While video is open, a Medium or Expanded layout closes Now Playing;
 *  a Compact layout keeps it. */
internal fun hideNowPlayingForLayout(
    videoOpen: Boolean,
    cls: LayoutClass,
    npOpen: MutableState<Boolean>
) {
    // Only ever sets false, so Compact or no video leaves npOpen as it was.
    if (videoOpen && (cls == LayoutClass.MEDIUM || cls == LayoutClass.EXPANDED)) npOpen.value = false
}
