/*
 * Allows a reload at most once per 60 seconds, timed from the last allowed call on the injected
 * clock. The first call always passes.
 */
package com.talsatix.app.web

class SignInGuard(
  private val nowMs: () -> Long,
) {
  private var lastMs: Long = Long.MIN_VALUE

  fun allowReload(): Boolean {
    val now = nowMs()
    if (lastMs != Long.MIN_VALUE && now - lastMs < WINDOW_MS) return false
    lastMs = now
    return true
  }

  companion object {
    const val WINDOW_MS: Long = 60_000L
  }
}
