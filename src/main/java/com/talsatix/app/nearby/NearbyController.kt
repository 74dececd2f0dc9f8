package com.talsatix.app.nearby

private const val LOCAL_CURSOR = "local:"
/**
 * Milliseconds, matching the Ms convention of timeoutMs in LocationSource.
 */
private const val SHORT_RETRY_MS = 1500L
