package com.talsatix.app.show

/** Render state of the podcast screen. */
enum class ShowState { LOADING, OK, NOT_FOUND, OFFLINE, UNAVAILABLE }
