package com.talsatix.ui.strings

/**
 * Resolve uma chave [OcStr] para texto, formatando com os args posicionais.
 */
public fun interface OcTexts {
    /**
     * Not composable, so it can be called outside composition, such as from event handlers.
     */
    public fun get(k: OcStr, vararg a: Any): String
}
