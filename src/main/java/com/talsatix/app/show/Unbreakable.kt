package com.talsatix.app.show

/**
 * Keeps a structured value string atomic: plain spaces become no-break spaces, so no wrap point
 * may split it mid-value.
 */
const val NBSP = '\u00A0'

/**
 * Only U+0020 is replaced; tabs and other whitespace stay as they are.
 */
fun unbreakable(text: String): String = text.replace(' ', NBSP)
