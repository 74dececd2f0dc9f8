package com.talsatix.app.search

import com.talsatix.shared.search.SearchRow

/** State of the search box: typed text, recent queries and the suggestion list. */
data class SearchUi(
    val text: String = "",
    val recent: List<String> = emptyList(),
    val status: SuggestStatus = SuggestStatus.IDLE,
    val suggestions: List<SearchRow> = emptyList(),
    val queryReady: Boolean = false,
    /** Whether the local catalogue answers for the typed text (set on a query, cleared with the text). */
    val localFlash: Boolean = false,
)
