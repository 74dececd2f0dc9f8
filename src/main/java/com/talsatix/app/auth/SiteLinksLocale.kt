package com.talsatix.app.auth

import java.util.Locale

// The web locale for [locale]'s language; see [SiteLinks.siteLocale].
internal fun SiteLinks.siteLocale(locale: Locale): String? =
    siteLocale(locale.language)
