package com.talsatix.app.browse

/** Loading/result state for Browse subviews. */
enum class BrowseState { LOADING, OK, OFFLINE, UNAVAILABLE }
