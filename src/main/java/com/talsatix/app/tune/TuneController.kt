/*
 * Defines a log tag and a deck freshness window of 10 × 60,000 = 600,000 ms, ten minutes.
 */
package com.talsatix.app.tune

private const val TAG = "OcTune"

/** How long a deck stays fresh. */
private const val DECK_TTL_MS = 10 * 60_000L
