package com.talsatix.app.auth

import com.talsatix.shared.nav.siteLocaleFor
import com.talsatix.shared.nav.siteUrl

/**
 * Site paths for in-app links, resolved with [siteUrl].
 */
object SiteLinks {
    const val DEVICES = "/profile/settings/devices"
    const val SETTINGS = "/profile/settings"
    /**
     * The tab is chosen with a query parameter, so the path is not a separate page.
     */
    const val SETTINGS_ACCOUNT = "/profile/settings?tab=account"
    const val HELP = "/help"
    const val TERMS = "/terms"
    /**
     * Legal links go to the same page as the terms.
     */
    const val LEGAL = TERMS

    const val BLOG = "/blog"
    const val COMMUNITY = "/community"
    const val TV = "/tv"
    const val STUDIO = "/studio"
    const val CONTACT = "/contact"
    const val ABOUT = "/about"
    const val RADIO_GUIDE = "/radio-guide"
    const val PRIVACY = "/privacy"
    const val COPYRIGHT = "/copyright"
    const val DMCA = "/copyright#sec-6-dmca-notice"

    /**
     * The web locale for interface [language], or null; see [siteLocaleFor].
     */
    fun siteLocale(language: String): String? = siteLocaleFor(language)

    /** [path] resolved against [siteLocale]; see [siteUrl]. */
    fun url(path: String, siteLocale: String?): String = siteUrl(path, siteLocale)
}
