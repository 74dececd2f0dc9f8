package com.talsatix.app.clip

// Progress tick.
private const val TICK_MS = 100L

// Load timeout.
private const val LOAD_TIMEOUT_MS = 15_000L

// Delay before skipping past a notice.
private const val SKIP_AFTER_NOTICE_MS = 3_000L

// Finding→Playing flash.
private const val FINDING_MS = 500L

/**
 * Matched as a prefix, so every error-code name that begins with it counts.
 */
private const val NETWORK_ERROR_PREFIX = "ERROR_CODE_IO_NETWORK"
