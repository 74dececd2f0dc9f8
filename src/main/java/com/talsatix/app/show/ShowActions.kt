/*
 * Groups the callbacks that show-level UI calls to play, open, queue, mark, download, save and
 * share episodes, plus paging, sorting and retry.
 */
package com.talsatix.app.show

import com.talsatix.app.ui.MemberControl
import com.talsatix.shared.catalog.CatalogEpisode
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.show.ShowSort

/**
 * The first ten callbacks are required. The rest default to no-ops, null results or false. The
 * nullable function types can be null, which differs from a no-op because callers can test for it.
 */
class ShowActions(
    val playHero: () -> Unit,
    val playEpisode: (CatalogEpisode) -> Unit,
    val openEpisode: (CatalogEpisode) -> Unit,
    val queueEpisode: (CatalogEpisode, QueueWhere) -> Unit,
    val canOpen: (CatalogEpisode) -> Boolean,
    val openWeb: (String) -> Unit,
    val openSite: (String) -> Unit,
    val loadMore: () -> Unit,
    val setSort: (ShowSort) -> Unit,
    val retry: () -> Unit,
    val member: MemberControl? = null,
    val itemId: (CatalogEpisode) -> String? = { null },
    val item: (CatalogEpisode) -> PlayableItem? = { null },
    val markPlayed: (CatalogEpisode, Boolean) -> Unit = { _, _ -> },
    val toggleDownload: (CatalogEpisode) -> Unit = {},
    val removeSaved: ((CatalogEpisode) -> Unit)? = null,
    val toggleSaved: ((CatalogEpisode) -> Unit)? = null,
    val isSaved: (CatalogEpisode) -> Boolean = { false },
    val shareEpisode: ((CatalogEpisode) -> Unit)? = null,
)
