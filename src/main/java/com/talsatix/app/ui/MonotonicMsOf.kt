package com.talsatix.app.ui

/** Monotonic milliseconds from the platform. */
fun monotonicMsOf(platform: FramePlatform): Long = platform.monotonicMs()
