package com.talsatix.app.account

/** What [PhotoSource.prepare] produces: ready bytes to upload, or a failure the UI maps to a message. */
sealed interface PhotoResult {
    /** [bytes] to upload, and [cleanup] to release whatever the preparation left behind. */
    class Ready(val bytes: ByteArray, val cleanup: () -> Unit) : PhotoResult

    /**
     * Failures carry no bytes or cleanup, so nothing needs releasing afterwards.
     */
    data object TooLarge : PhotoResult

    data object Unreadable : PhotoResult
}
