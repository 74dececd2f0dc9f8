package com.talsatix.app.library

// The two PODCASTS segments.
internal enum class PodcastTab(val log: String) { LATEST("LATEST"), SHOWS("SHOWS") }
