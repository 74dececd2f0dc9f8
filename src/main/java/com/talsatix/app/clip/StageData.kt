/*
 * Immutable value holder with a required code and title, plus three nullable fields.
 */
package com.talsatix.app.clip

internal data class StageData(
    val code: String,
    val quote: String?,
    val title: String,
    val speaker: String?,
    val artwork: String?,
)
