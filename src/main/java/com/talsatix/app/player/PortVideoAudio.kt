package com.talsatix.app.player

import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.video.VideoAudio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.video.VideoResolver
import com.talsatix.shared.video.VideoSession
import com.talsatix.ui.playback.LocalPlayback

/** `VideoAudio` over [PlaybackPort]: pausing and resuming toggle the port's playback. */
class PortVideoAudio(private val port: PlaybackPort) : VideoAudio {
    override val isPlaying: Boolean get() = port.now?.playing ?: false
    override fun pause() {
        // toggle flips the state, so it runs only when playing. A null `now` counts as not
        // playing.
        if (isPlaying) port.toggle()
    }
    override fun resume() {
        if (!isPlaying) port.toggle()
    }
}

/** The active video session; null when none is provided. */
val LocalVideoSession = staticCompositionLocalOf<VideoSession?> { null }

/** The video resolver exposed alongside the session; null when none is provided. */
val LocalVideoResolver = staticCompositionLocalOf<VideoResolver?> { null }

/** Shared "this video can't open" signal. Defaults to a throwaway state so callers outside a
 *  [VideoSessionHost] are unaffected. */
val LocalVideoOpenFailed = staticCompositionLocalOf { mutableStateOf(false) }

/** Provides the video locals to [content]. When [watchAudio] is set and both a session and a playback
 *  port are present, the port's playing flag is forwarded to [VideoSession.onAudioChanged]. */
@Composable
fun VideoSessionHost(
    session: VideoSession?,
    resolver: VideoResolver?,
    watchAudio: Boolean = true,
    content: @Composable () -> Unit,
) {
    val port = LocalPlayback.current
    if (watchAudio && session != null && port != null) {
        // Keyed on session and port, so swapping either cancels the old collector and restarts it
        // with the current value.
        LaunchedEffect(session, port) {
            // A missing current item counts as not playing. snapshotFlow emits only when the value
            // changes, so repeated equal values never reach the session.
            snapshotFlow { port.now?.playing == true }.collect { audio ->
                session.onAudioChanged(audio)
            }
        }
    }
    // Remembered so the flag survives recomposition. Each host gets its own state, not the shared
    // default.
    val state = remember { mutableStateOf(false) }
    CompositionLocalProvider(
        LocalVideoSession provides session, LocalVideoResolver provides resolver,
        LocalVideoOpenFailed provides state, content = content,
    )
}
