/*
 * A row of a library list (favourite stations, followed shows, favourite books) as LocalStore
 * hands it out, and the rule that hides rows the catalog reported gone.
 */
package com.talsatix.shared.library

import com.talsatix.shared.store.RecordKind

/**
 * One member of a library list: its record [kind] and [id], and what the stored record tells
 * about it ([slug], [title], [artwork], [subtitle]); those are null while the record is unfilled.
 */
data class LibraryRow(
    val kind: RecordKind,
    val id: String,
    val slug: String?,
    val title: String?,
    val artwork: String?,
    val subtitle: String? = null,
    val addedAtMs: Long = 0,
)
