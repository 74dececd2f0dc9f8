package com.talsatix.app.library

import androidx.compose.runtime.Composable
import com.talsatix.app.ui.TextTabs
import com.talsatix.app.ui.ViewModeState
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun TabRow(
    tab: PodcastTab,
    latestLabel: String,
    showsLabel: String,
    view: ViewModeState,
    onPick: (PodcastTab) -> Unit,
) {
    // The cover/list toggle hangs off the end of the tab strip, and only shows on the Shows panel.
    val trailing: (@Composable () -> Unit)? = if (tab == PodcastTab.SHOWS) {
        { CoverListToggle(view.mode, view.onModeChange) }
    } else null
    // Tab indices map straight to PodcastTab ordinals, so the labels and test tags must follow the
    // enum's declaration order, or selection and picks land on the wrong tab.
    TextTabs(
        items = listOf(latestLabel, showsLabel),
        selected = tab.ordinal,
        contentDescription = ocString(OcStr.library_podcast_views),
        trailing = trailing,
        testTags = listOf("library.podcasts.tab.latest", "library.podcasts.tab.shows"),
    ) { onPick(PodcastTab.entries[it]) }
}
