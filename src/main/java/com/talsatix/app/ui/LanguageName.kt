package com.talsatix.app.ui

import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.platform.ocDisplayLanguage

/**
 * A reader-facing language name for a language code such as `"en"` or `"es"`, shown in the language
 * of [displayTag] (the default locale unless given).
 */
fun languageDisplayName(code: String?, displayTag: String = ocDefaultLocaleTag()): String? =
    ocDisplayLanguage(displayTag, code)
