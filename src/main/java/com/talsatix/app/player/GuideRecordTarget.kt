package com.talsatix.app.player

// Context for the "record this" sheet: a show and one of its time slots,
// together with the station that carries it.
data class GuideRecordTarget(
    val stationId: String,
    val stationSlug: String,
    val stationName: String,
    val stationLogo: String?,
    val streamUrl: String?,
    val showId: String,
    val showName: String,
    val startMs: Long,
    val endMs: Long,
)
