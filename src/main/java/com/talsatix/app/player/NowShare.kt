package com.talsatix.app.player

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.player.PlayableItem

/** Share actions for the playing item: [url] builds its link, [open] opens the share. */
class NowShare(val url: (PlayableItem, CatalogStation?) -> String?, val open: (PlayableItem, CatalogStation?) -> Unit)
