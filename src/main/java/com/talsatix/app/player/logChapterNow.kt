/*
 * Logs the current chapter index and chapter count, e.g. index=2 of=5, skipping episodes without
 * chapters.
 */
package com.talsatix.app.player

import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.log.UiLog

internal suspend fun logChapterNow(
    episodeChapters: List<EpisodeChapter>,
    currentChapter: Int,
) {
    if (episodeChapters.isNotEmpty()) {
        UiLog.i("OcNowPlaying", "chapter now index=$currentChapter of=${episodeChapters.size}")
    }
}
