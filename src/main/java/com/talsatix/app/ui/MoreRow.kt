package com.talsatix.app.ui

import com.talsatix.ui.strings.OcStr

/**
 * One Menu surface: its id, label, where it opens, its status and its section.
 */
data class MoreRow(
    val id: String,
    val label: OcStr,
    val target: MoreTarget,
    val status: MoreStatus,
    val section: MoreSection,
)
