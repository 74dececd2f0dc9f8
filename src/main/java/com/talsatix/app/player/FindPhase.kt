package com.talsatix.app.player

/** The phases of a lookup. */
enum class FindPhase { IDLE, LOOKING, NOT_FOUND, RETRY }
