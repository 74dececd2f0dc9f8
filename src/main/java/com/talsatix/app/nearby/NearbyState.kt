/*
 * Names the phases the nearby strip and list pass through.
 */
package com.talsatix.app.nearby

/**
 * EMPTY is an answer with no stations; FAILED means no answer and nothing stored.
 */
enum class NearbyState { LOADING, OK, EMPTY, FAILED }
