package com.talsatix.app.station

/**
 * One row of the Now Playing quick facts: a [kind] and the already-formatted,
 * user-facing [value].
 */
internal data class DetailRow(val kind: DetailKind, val value: String)
