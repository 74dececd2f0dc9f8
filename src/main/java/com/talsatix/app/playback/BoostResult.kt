package com.talsatix.app.playback

/** Outcome of toggling Voice Boost. */
enum class BoostResult { ON, OFF, UNAVAILABLE, PENDING }
