package com.talsatix.app.home

/** What one visit did to the tally. */
data class PlaceResult(
    /** False when the visit was not counted. */
    val counted: Boolean,
    /** Distinct places on device right now. */
    val places: Int,
    val kept: Int,
)
