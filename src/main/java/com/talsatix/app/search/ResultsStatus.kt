package com.talsatix.app.search

/** State of the results list. */
enum class ResultsStatus { LOADING, READY, OFFLINE, UNAVAILABLE }
