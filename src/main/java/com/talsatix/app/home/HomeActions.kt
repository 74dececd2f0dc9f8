package com.talsatix.app.home

import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.PlayAction
import com.talsatix.shared.nav.Screen

/**
 * The acts Home can trigger. [openScreen] and [openLibrary] default to doing nothing;
 * [canOpen] defaults to allowing every screen.
 */
class HomeActions(
    val setMedia: (MediaFilter) -> Unit,
    val setWave: (String) -> Unit,
    val play: (PlayAction, from: String) -> Unit,
    val retry: () -> Unit,
    val enterSurf: () -> Unit,
    val openScreen: (Screen) -> Unit = {},
    val openLibrary: () -> Unit = {},
    /** Whether a screen is navigable right now, asked BEFORE the act. */
    val canOpen: (Screen) -> Boolean = { true },
    /** Opens a site path or URL (an editorial row's full list) outside the app's screens. */
    val openUrl: (String) -> Unit = {},
)
