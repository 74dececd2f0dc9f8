package com.talsatix.app.home

/** A tap affordance on a heading, with an optional test id. */
data class HeadingAction(
    val text: String,
    val label: String,
    val testId: String? = null,
    val onClick: () -> Unit,
)
