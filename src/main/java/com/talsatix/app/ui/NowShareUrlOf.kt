package com.talsatix.app.ui

import com.talsatix.app.player.nowShareUrl
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.PlayableItem

/** The now-playing share URL for an item and its station. */
fun nowShareUrlOf(item: PlayableItem, station: CatalogStation?): String? = nowShareUrl(item, station)
