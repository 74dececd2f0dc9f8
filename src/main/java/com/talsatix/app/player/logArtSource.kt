/*
 * Logs whether the artwork comes from the current chapter or the cover, tagged with the chapter
 * index.
 */
package com.talsatix.app.player

import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.log.UiLog

/** One-line artwork source dump, only when chapters exist. */
internal suspend fun logArtSource(
    episodeChapters: List<EpisodeChapter>,
    chapterArt: String?,
    currentChapter: Int,
) {
    // Episodes without chapters produce no log.
    if (episodeChapters.isNotEmpty()) {
        UiLog.i(
            "OcNowPlaying",
            "art source=${if (chapterArt != null) "CHAPTER" else "COVER"} chapter=$currentChapter",
        )
    }
}
