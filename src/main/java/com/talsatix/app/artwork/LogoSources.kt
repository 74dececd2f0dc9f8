package com.talsatix.app.artwork

/** What the prefetch run may read, in priority order. */
class LogoSources(
    val favourites: () -> List<String?>,
    val recents: () -> List<String?>,
    val home: () -> List<String?>,
    val nearest: () -> List<String?>,
)
