package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.ShelfRow
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Heading plus a horizontal shelf of suggested shows; tapping a card calls [open].
@Composable
private fun Recommendations(
    shows: List<CatalogPodcast>,
    open: (CatalogPodcast) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // An empty shows list still draws the heading above an empty shelf.
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.episode_may_like))
        // Cards are keyed by slug, so every show in the list needs a distinct slug; a repeated
        // slug makes the lazy list throw.
        ShelfRow(OcDimens.shelfCardWidth) { cardWidth ->
            items(items = shows, key = { it.slug }) { show ->
                PodcastCardCell(
                    colors = colors,
                    podcast = show,
                    width = cardWidth,
                    onOpen = { open(show) },
                )
            }
        }
    }
}
