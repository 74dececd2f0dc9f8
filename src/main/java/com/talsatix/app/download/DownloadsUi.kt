package com.talsatix.app.download

import com.talsatix.shared.download.DownloadRow

/** All download UI state in one value. */
data class DownloadsUi(
    val rows: List<DownloadRow> = emptyList(),
    val percent: Map<String, Int> = emptyMap(),
    val waitingForNetwork: Boolean = false,
    val wifiWait: Set<String> = emptySet(),
)
