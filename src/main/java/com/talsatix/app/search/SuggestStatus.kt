package com.talsatix.app.search

/** Status of the live-suggestion lookup for the current query. */
enum class SuggestStatus { IDLE, LOADING, READY, OFFLINE, UNAVAILABLE }
