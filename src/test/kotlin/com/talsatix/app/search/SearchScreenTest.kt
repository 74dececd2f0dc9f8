/*
 * Composes SearchScreen around a SearchController over the StandIn server and follows the path
 * from typing to submitting. A one-letter query shows no searching state, and a longer one shows a
 * matching suggestion. The IME action then hands the query to the screen's submit callback and
 * saves it through the RecentStore.
 */
package com.talsatix.app.search

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.WithKit
import androidx.compose.runtime.CompositionLocalProvider
import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.shared.sync.Reachability
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class SearchScreenTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun typedTextShowsSuggestionsAndSubmittingHandsOnTheQuery() = runComposeUiTest {
        val saved = mutableListOf<String>()
        val recents = object : RecentStore {
            override fun load(): List<String> = emptyList()
            override fun save(list: List<String>) { saved.clear(); saved += list }
        }
        // The scheduling lambda runs tasks on the spot, so nothing is left pending between typing
        // and the suggestion check.
        val controller = SearchController(
            stand.transport, recents, direct, direct, direct, { _, r -> r.run(); {} },
            { Reachability.ONLINE }, { 0L }, quiet, stand.origin,
        )
        val submitted = mutableListOf<String>()
        setContent {
            // A plain loader with no fetcher: artwork stays blank in the test.
            CompositionLocalProvider(LocalArtworkLoader provides ImageLoader(PlatformContext.INSTANCE)) {
                WithKit { SearchScreen(controller, 0, { submitted += it }, {}) }
            }
        }
        onNodeWithText("Browse").assertExists()
        // One letter is too short to ask for: nothing claims to be searching.
        onNodeWithTag("search.field").performTextInput("b")
        onNodeWithText("Searching…").assertDoesNotExist()
        // performTextInput appends to the field, so it now holds "brooklyn".
        onNodeWithTag("search.field").performTextInput("rooklyn")
        onNodeWithText("Brooklyn Jazz").assertExists()
        onNodeWithTag("search.field").performImeAction()
        // Both lists hold exactly one entry: the typed query goes to the callback unchanged, and
        // load returned nothing to keep beside it.
        assertEquals(listOf("brooklyn"), submitted)
        assertEquals(listOf("brooklyn"), saved)
    }
}
