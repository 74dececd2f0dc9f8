@file:JvmName("NowShareKt")

package com.talsatix.app.player

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.bookPath
import com.talsatix.shared.catalog.episodePath
import com.talsatix.shared.catalog.stationPath
import com.talsatix.shared.catalog.stationSlugPath
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind

/**
 * The public site URL for the item: its station, episode or book page. Null when the item
 * carries nothing to build the path from.
 */
fun nowShareUrl(item: PlayableItem, station: CatalogStation?): String? {
    val path = when (item.kind) {
        // A known catalog station wins. The bare slug is the fallback when no station is given.
        PlayableKind.RADIO -> station?.let(::stationPath)
            ?: item.stationSlug?.let(::stationSlugPath)
        // Returns early because episodeShareUrl already yields the full site URL, so it must not
        // go through siteUrl again.
        PlayableKind.PODCAST_EPISODE -> return episodeShareUrl(item)
        PlayableKind.AUDIOBOOK_CHAPTER ->
            item.ref?.bookSlug?.let(::bookPath)
    }
    // A null path yields null, so the item has no share link.
    return path?.let { siteUrl(it, null) }
}

/** The site URL of the item's episode page — null when the item carries no show/episode slug. */
fun episodeShareUrl(item: PlayableItem): String? {
    val ref = item.ref ?: return null
    val show = ref.podcastSlug ?: return null
    val episode = ref.episodeSlug ?: return null
    return siteUrl(episodePath(show, episode), null)
}
