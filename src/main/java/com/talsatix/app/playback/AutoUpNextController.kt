package com.talsatix.app.playback

/** Debounce for automatic Up Next refreshes. */
const val AUTO_REFRESH_DEBOUNCE_MS: Long = 2000
