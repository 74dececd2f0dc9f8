package com.talsatix.app.tune

/** Observable status of the deck that the UI renders against. */
enum class DeckStatus { IDLE, LOADING, READY, EMPTY }
