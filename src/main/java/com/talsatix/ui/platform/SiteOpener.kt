package com.talsatix.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Opens pages of the app's site and other URLs. [open]'s path is site-relative
 * (e.g. "/terms").
 */
interface SiteOpener {
    /** Open /path on the site; false if no handler could take it. */
    fun open(path: String): Boolean

    /** Open an arbitrary [url]; [external] defaults to false. */
    fun openUrl(url: String, external: Boolean = false): Boolean

    /** Open a mail URL. Default false (no-op) for openers that cannot handle it. */
    fun openMail(url: String): Boolean = false
}

/**
 * Static local: swapping the provider recomposes the whole subtree below it.
 */
val LocalSiteOpener = staticCompositionLocalOf<SiteOpener> {
    // Failing on first read surfaces a missing provider at once, instead of links silently doing
    // nothing.
    error("no SiteOpener provided")
}
