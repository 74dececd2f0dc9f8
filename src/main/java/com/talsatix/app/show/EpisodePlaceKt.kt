package com.talsatix.app.show

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.talsatix.ui.platform.LocalOcLifecycle
import java.util.concurrent.Executor

/** Position from which an episode that is not completed counts as started. */
private const val STARTED_MS: Long = 10_000L

/**
 * Completed wins over position. An unfinished episode below 10,000 ms counts as unplayed, so 9,999
 * ms is UNPLAYED and 10,000 ms is IN_PROGRESS.
 */
fun episodePageState(p: EpisodePlace?): EpisodePageState = when {
    p == null -> EpisodePageState.UNPLAYED
    p.completed -> EpisodePageState.PLAYED
    p.positionMs >= STARTED_MS -> EpisodePageState.IN_PROGRESS
    else -> EpisodePageState.UNPLAYED
}

/**
 * Reads the stored place of [episodeId] on [io] and publishes it on [main]. The read is redone when
 * the episode changes, on every resume of the screen and whenever [playingKey] changes. Null until a
 * read has landed, when nothing is stored, or when the read failed.
 */
@Composable
fun rememberEpisodePlace(
    progress: EpisodeProgress,
    io: Executor,
    main: Executor,
    episodeId: String,
    playingKey: Any?,
): EpisodePlace? {
    // Keyed on the episode, so switching episodes drops the old place instead of showing it until
    // the new read lands.
    var value by remember(episodeId) { mutableStateOf<EpisodePlace?>(null) }
    var resumes by remember { mutableIntStateOf(0) }
    val lifecycle = LocalOcLifecycle.current
    // Bumping the counter restarts the effect below, so the place is read again on each resume.
    lifecycle.OnResume(episodeId, remember { { resumes += 1 } })
    LaunchedEffect(episodeId, resumes, playingKey) {
        io.execute {
            val read = try {
                progress.read(listOf(episodeId))[episodeId]?.input?.let {
                    EpisodePlace(it.positionMs, it.durationMs, it.completed)
                }
            } catch (e: RuntimeException) {
                null
            }
            main.execute { value = read }
        }
    }
    return value
}
