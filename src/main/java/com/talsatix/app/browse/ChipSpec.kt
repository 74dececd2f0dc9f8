package com.talsatix.app.browse

/** A Browse chip: selection key plus display label. */
data class ChipSpec(
  val key: String,
  val label: String,
)
