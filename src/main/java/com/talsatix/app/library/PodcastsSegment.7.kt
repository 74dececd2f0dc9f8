package com.talsatix.app.library

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.ViewModeState
import com.talsatix.app.ui.ViewToggle
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.catalog.episodePlayable
import com.talsatix.shared.catalog.isCatalogSlug
import com.talsatix.shared.library.LatestEpisode
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.ShowSort
import com.talsatix.shared.sources.isSourceLocalId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// State accessors for the segment's "adding" flag, selected tab name and confirm dialog.

private fun readAdding(it: MutableState<Boolean>): Boolean =
    it.value

private fun writeAdding(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

private fun readTabName(it: MutableState<String>): String =
    it.value

private fun writeTabName(it: MutableState<String>, value: String) {
    it.value = value
}

// The selected tab is kept by enum name.
private fun selectTab(tabName: MutableState<String>, t: PodcastTab) {
    writeTabName(tabName, t.name)
}

private fun removePersonal(personal: PersonalFeedsController?, it: PersonalRow) {
    when {
        personal != null -> personal.remove(it)
        true -> Unit
    }
}

private fun readConfirm(it: MutableState<Boolean>): Boolean =
    it.value

private fun writeConfirm(it: MutableState<Boolean>, value: Boolean) {
    it.value = value
}

@Composable
private fun ConfirmMarkAllButton(
    confirm: MutableState<Boolean>,
    latest: LatestController,
    rows: List<LatestEpisode>,
) {
    // The dialog is closed first, then every row it was shown for is marked played.
    TextButton(onClick = {
        confirm.value = false
        latest.markPlayed(rows)
    }) { Text(ocString(OcStr.latest_mark_all_confirm)) }
}

@Composable
private fun ConfirmDismissButton(confirm: MutableState<Boolean>) {
    TextButton(onClick = { confirm.value = false }) { Text(ocString(OcStr.actions_cancel)) }
}

@Composable
private fun MarkAllMessage(rows: List<LatestEpisode>) {
    // The message count is the size of the same list the confirm button marks.
    Text(ocString(OcStr.latest_mark_all_message, rows.size.toString()))
}

@Composable
private fun TabRowViewToggle(trunkView: ViewModeState) {
    ViewToggle(trunkView.mode, trunkView::setMode)
}

private fun pickTab(setTab: (PodcastTab) -> Unit, i: Int) {
    // The index follows PodcastTab.entries order; an index outside it throws
    // IndexOutOfBoundsException.
    setTab(PodcastTab.entries[i])
}

// Builds a playable for a catalog episode only when it belongs to a known latest row.
private fun findLatestPlayable(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): PlayableItem? {
    // Episodes are matched to latest rows by id, so an episode with no row gives null and every
    // caller below then does nothing.
    val latest = latestById.value[episode.id] ?: return null
    return episodePlayable(latest.podcast, episode, ocNowMs())
}

private fun playNowIfFound(
    latestById: State<Map<String, LatestEpisode>>,
    playback: PlaybackPort?,
    episode: CatalogEpisode,
) {
    val playable = findLatestPlayable(latestById, episode) ?: return
    when {
        playback != null -> playback.playNow(playable)
        true -> Unit
    }
}

private fun pushEpisodeIfCatalog(
    latestById: State<Map<String, LatestEpisode>>,
    push: (Screen) -> Unit,
    episode: CatalogEpisode,
) {
    val latest = latestById.value[episode.id] ?: return
    // Navigation needs both a latest row, for the show slug, and a slug that passes isCatalogSlug.
    if (isCatalogSlug(episode.slug)) push(Screen.Episode(latest.showSlug, episode.slug))
}

// Source-local episodes are never enqueued from the latest list.
private fun enqueueLatest(
    latestById: State<Map<String, LatestEpisode>>,
    playback: PlaybackPort?,
    slots: DetailSlots,
    episode: CatalogEpisode,
    where: QueueWhere,
) {
    when {
        // The source-local check runs before the map lookup, so such episodes are skipped even if
        // they have a latest row.
        isSourceLocalId(episode.id) -> Unit
        else -> {
            val playable = findLatestPlayable(latestById, episode) ?: return
            when {
                // The outcome is reported back with the same position it was queued at.
                playback != null -> playback.enqueue(playable, where) { outcome ->
                    slots.enqueued(outcome, where)
                }
                else -> Unit
            }
        }
    }
}

private fun hasCatalogSlug(episode: CatalogEpisode): Boolean =
    isCatalogSlug(episode.slug)

// No-op callbacks for slots the latest list doesn't use.
private fun ignoreStringOne(it: String) {
}

private fun ignoreStringTwo(it: String) {
}

private fun ignoreSort(it: ShowSort) {
}

private fun latestPlayableId(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): String? =
    if (isSourceLocalId(episode.id)) null
    else findLatestPlayable(latestById, episode)?.id

private fun playableFor(
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
): PlayableItem? =
    findLatestPlayable(latestById, episode)

private fun markLatestPlayed(
    latestById: State<Map<String, LatestEpisode>>,
    latest: LatestController,
    episode: CatalogEpisode,
    played: Boolean,
) {
    // Only this one row is marked; an episode missing from the map is ignored.
    val row = latestById.value[episode.id] ?: return
    latest.markPlayed(listOf(row))
}

private fun toggleLatestDownload(
    slots: DetailSlots,
    latestById: State<Map<String, LatestEpisode>>,
    episode: CatalogEpisode,
) {
    // Without a downloads slot the toggle does nothing.
    val downloads = slots.downloads ?: return
    val playable = findLatestPlayable(latestById, episode) ?: return
    downloads.toggle(playable)
}
