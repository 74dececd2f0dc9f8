package com.talsatix.app.artwork

/**
 * Prefetches station logos, subject to budgets on count, bytes and time.
 * Every dependency is injected.
 *
 * [cached] tells whether an origin URL's image is already on disk.
 *
 * [fetch] downloads one image to disk and returns the bytes it wrote, or -1.
 * Failure is **not negatively cached**: a logo whose fetch fails is simply
 * retried on the next prefetch run.
 */
class LogoPrefetcher(
    private val cached: (String) -> Boolean,
    private val fetch: (String) -> Long,
    private val nowMs: () -> Long,
    private val lastRun: () -> Long?,
    private val markRun: (Long) -> Unit,
    /** Origin passed to [selectLogos] when choosing eligible logo URLs. */
    private val origin: String = "https://logos.example",
    private val maxLogos: Int = MAX_LOGOS,
    private val maxBytes: Long = MAX_BYTES,
    private val deadlineMs: Long = DEADLINE_MS,
    private val intervalMs: Long = INTERVAL_MS,
) {
    fun run(sources: LogoSources, force: Boolean = false): LogoPrefetchResult {
        val started = nowMs()
        val last = lastRun()
        // Skips only if the last run was under intervalMs ago; a last run stamped in the future
        // never blocks a run.
        if (!force && last != null && started >= last && started - last < intervalMs) {
            return LogoPrefetchResult()
        }

        // List order sets priority: favourites, then recents, home and nearest.
        val targets =
            selectLogos(
                listOf(
                    sources.favourites(),
                    sources.recents(),
                    sources.home(),
                    sources.nearest(),
                ),
                origin = origin,
                cap = maxLogos,
            )

        var fetched = 0
        var skipped = 0
        var failed = 0
        var downloaded = 0L

        for (url in targets) {
            // Budgets are checked in the loop, not pre-sliced: the deadline has to be
            // able to cut a run short mid-way.
            if (downloaded >= maxBytes || nowMs() - started >= deadlineMs) break
            if (cached(url)) {
                skipped++
                continue
            }
            // Bytes are checked before each fetch, so the last fetch can push downloaded past
            // maxBytes.
            val bytes = fetch(url)
            if (bytes < 0) {
                failed++
            } else {
                fetched++
                downloaded += bytes
            }
            // Counts every failure in the run; successes in between do not reset it.
            if (failed >= MAX_FAILURES) break
        }

        // Stamps the start time even after failures or an early break, so failed logos wait a full
        // interval unless force is set.
        markRun(started)
        return LogoPrefetchResult(fetched, skipped, failed, downloaded, ran = true)
    }

    companion object {
        const val MAX_LOGOS = 300
        /**
         * 4 * 1024 * 1024 = 4,194,304 bytes.
         */
        const val MAX_BYTES = 4L * 1024 * 1024
        const val DEADLINE_MS = 90_000L
        /**
         * 24 hours = 86,400,000 ms.
         */
        const val INTERVAL_MS = 24L * 60 * 60 * 1000

        /** Failed fetches after which a run stops early. */
        const val MAX_FAILURES = 10

        /** Settings key for the time of the last run. */
        const val SETTING = "logos.prefetch.at"
    }
}
