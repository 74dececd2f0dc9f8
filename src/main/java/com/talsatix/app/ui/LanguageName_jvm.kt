package com.talsatix.app.ui

import java.util.Locale

fun languageDisplayName(code: String?, display: Locale): String? {
    if (code == null) return null
    val raw = code.trim().takeIf { it.isNotEmpty() } ?: return null
    // forLanguageTag only parses hyphenated tags, so "pt_BR" becomes "pt-BR" first.
    val name = Locale.forLanguageTag(raw.replace('_', '-')).getDisplayLanguage(display)
    // A blank name, or one that just echoes the code, falls back to the raw code.
    return name.takeIf { it.isNotBlank() && !it.equals(raw, ignoreCase = true) } ?: raw
}
