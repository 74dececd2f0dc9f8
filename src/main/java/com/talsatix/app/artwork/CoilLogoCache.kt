package com.talsatix.app.artwork

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.size.Size
import com.talsatix.shared.platform.ocSleepMs

/**
 * Logo cache backed by Coil's disk cache: [cached] probes it for a URL and [fetch] downloads
 * one into it, `enqueue` + blocking-poll.
 *
 * `fetch` requests `memoryCachePolicy(DISABLED)` at a 1×1 size, so the download lands only in
 * the disk cache and never occupies the memory cache.
 */
class CoilLogoCache(
    private val loader: ImageLoader,
    private val context: PlatformContext,
) {

    fun cached(url: String): Boolean {
        // With no disk cache configured, nothing counts as cached.
        val snap = loader.diskCache?.openSnapshot(url) ?: return false
        snap.close()
        return true
    }

    /** Returns the cached byte size of [url], or -1 if the fetch timed out or left nothing on disk. */
    fun fetch(url: String): Long {
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(Size(1, 1))
            .memoryCachePolicy(CachePolicy.DISABLED)
            .build()
        val job = loader.enqueue(request).job
        var waited = 0L
        // Polls every 25 ms for up to 15 s, so at most 600 sleeps. waited counts sleeps, not
        // elapsed time, so late wake-ups stretch the real wait.
        while (!job.isCompleted && waited < FETCH_TIMEOUT_MS) {
            ocSleepMs(POLL_MS)
            waited += POLL_MS
        }
        if (!job.isCompleted) {
            job.cancel() // stop a fetch that outlived the timeout
            return -1L
        }
        val cache = loader.diskCache ?: return -1L
        val snap = cache.openSnapshot(url) ?: return -1L
        return try {
            // Metadata without a size yields 0, not -1, so an entry present on disk is still
            // reported as cached.
            cache.fileSystem.metadata(snap.data).size ?: 0L
        } finally {
            snap.close()
        }
    }

    private companion object {
        const val FETCH_TIMEOUT_MS = 15_000L
        const val POLL_MS = 25L
    }
}
