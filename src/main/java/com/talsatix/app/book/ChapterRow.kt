package com.talsatix.app.book

/** A chapter row prepared for display. */
data class ChapterRow(
    val index: Int,
    val number: Int,
    val title: String,
    /** Chapter length in seconds, or null when unknown. */
    val seconds: Int?,
)
