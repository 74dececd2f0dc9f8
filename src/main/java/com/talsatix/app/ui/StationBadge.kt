package com.talsatix.app.ui

// A marked station.
enum class StationBadge { NONE, RECORDING, SCHEDULED }
