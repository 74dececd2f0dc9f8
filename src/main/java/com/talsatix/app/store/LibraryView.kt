package com.talsatix.app.store

import com.talsatix.shared.library.HistoryRow
import com.talsatix.shared.library.LibraryRow
import com.talsatix.shared.library.YoursRow
import com.talsatix.shared.store.GuestOffer

/**
 * The member's shelves.
 *
 *   - [account]: the kind of account the library is shown for.
 *   - [stations], [podcasts], [books]: the library rows per shelf.
 *   - [history]: the listening history rows.
 *   - [offer]: the guest offer, or null when there is none.
 *   - [yours]: the "yours" rows.
 */
data class LibraryView(
    val account: AccountKind,
    val stations: List<LibraryRow>,
    val podcasts: List<LibraryRow>,
    val books: List<LibraryRow>,
    val history: List<HistoryRow> = emptyList(),
    val offer: GuestOffer? = null,
    val yours: List<YoursRow> = emptyList(),
)
