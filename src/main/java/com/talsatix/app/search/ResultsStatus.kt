package com.talsatix.app.search

/** State of the results list. */
internal enum class ResultsStatus { LOADING, READY, OFFLINE, UNAVAILABLE }
