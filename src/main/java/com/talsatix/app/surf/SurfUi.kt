package com.talsatix.app.surf

import com.talsatix.shared.catalog.SurfPage

/** UI state of the surf feed; starts out loading. */
data class SurfUi(
    val pages: List<SurfPage> = emptyList(),
    // The wave this feed is playing.
    val wave: String = "",
    val epoch: Int = 0,
    val loading: Boolean = true,
    val liked: Set<String> = emptySet(),
    val nope: Set<String> = emptySet(),
    val picksLeft: Int = 0,
    val advance: SurfAdvanceUi = SurfAdvanceUi(),
)
