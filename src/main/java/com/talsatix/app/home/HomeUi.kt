package com.talsatix.app.home

import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.MediaFilter

/** Everything Home shows. */
data class HomeUi(
    val blocks: List<HomeBlock> = emptyList(),
    val status: HomeStatus = HomeStatus.LOADING,
    /** The active media filter. */
    val media: MediaFilter = MediaFilter.ALL,
    /** The ambient-wave id. */
    val wave: String = "pulse",
    /** The active surf night's poster art, or null. */
    val surfArt: String? = null,
    /** Whether the surf logo is shown. */
    val surfLogo: Boolean = false,
    /** A play request is in flight. */
    val busy: Boolean = false,
    /** Transient, once: the last play request could not start anything. */
    val playFailed: Boolean = false,
)
