/*
 * Immutable personal-library screen state that defaults to no rows, not busy and no outcome.
 */
package com.talsatix.app.library

data class PersonalUi(
    val rows: List<PersonalRow> = emptyList(),
    val busy: Boolean = false,
    val outcome: PersonalOutcome? = null,
)
