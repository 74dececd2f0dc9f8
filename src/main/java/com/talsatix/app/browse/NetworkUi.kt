/*
 * Screen state for a network page; page stays null by default.
 */
package com.talsatix.app.browse

import com.talsatix.shared.browse.NetworkPage

data class NetworkUi(
    val state: BrowseState = BrowseState.LOADING,
    val page: NetworkPage? = null,
)
