package com.talsatix.app.station

import androidx.compose.runtime.staticCompositionLocalOf

import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.sources.radiobrowser.RbStation

// Opens a station; a no-op unless a surface provides one.
internal val LocalStationOpen =
    staticCompositionLocalOf<(String, CatalogStation?) -> Unit> { { _, _ -> } }

// null on surfaces that do not provide it.
internal val LocalSuggestStation =
    staticCompositionLocalOf<((RbStation) -> Unit)?> { null }
