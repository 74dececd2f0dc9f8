package com.talsatix.app.collections

import com.talsatix.shared.collections.CollectionItem
import com.talsatix.shared.nav.Screen

/**
 * What tapping a collection item navigates to: the item's own target. Null when a row has no
 * destination.
 */
fun itemOpen(item: CollectionItem): Screen? = item.target

/** A short label for what kind of thing a resolved [Screen] opens. */
fun openKind(screen: Screen): String = when (screen) {
    is Screen.PlayStation -> "STATION"
    is Screen.Show -> "SHOW"
    is Screen.Episode -> "EPISODE"
    is Screen.Transcript -> "TRANSCRIPT"
    is Screen.Book -> "BOOK"
    is Screen.Artist -> "ARTIST"
    else -> "OTHER"
}

/**
 * Map a collection item type to the badge type key; unknown types fall back to "radio".
 */
fun badgeType(type: String): String = when (type) {
    "podcast" -> "podcast"
    "music" -> "music"
    "audiobook" -> "audiobook"
    else -> "radio"
}
