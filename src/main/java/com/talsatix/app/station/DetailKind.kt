package com.talsatix.app.station

/**
 * The kind of a Now Playing detail row.
 */
internal enum class DetailKind { LANGUAGE, LOCATION, FREQUENCY, STREAM }
