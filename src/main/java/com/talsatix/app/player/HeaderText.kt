/*
 * Pairs a header's source string with an eyebrow flag; equality compares both.
 */
package com.talsatix.app.player

data class HeaderText(val eyebrow: Boolean, val source: String)
