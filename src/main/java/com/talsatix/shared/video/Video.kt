/*
 * Music videos for songs: which video action a track offers, its video id and the watch and search
 * addresses, and the seams a platform may supply to find and play videos in the app.
 */
package com.talsatix.shared.video

import com.talsatix.shared.station.TrackRow
import java.net.URLEncoder

/** How a video lookup answered. */
sealed interface VideoAnswer {
    /** A video with id [id]. */
    data class Found(val id: String) : VideoAnswer
    data object NotFound : VideoAnswer
    /** The lookup failed this time; asking again may work. */
    data object Retry : VideoAnswer
}

/** Finds a song's video; a platform may supply one. */
fun interface VideoResolver {
    /** Looks up [artist]'s [title]; [done] gets the answer, on any thread. */
    fun resolve(artist: String, title: String, done: (VideoAnswer) -> Unit)
}

/** How an opened video is getting on. */
enum class VideoPhase { LOADING, PLAY_PROMPT, PLAYING, PAUSED }

/** Why a video could not play. */
enum class FailKind {
    /** The video's owner does not allow playing it inside apps. */
    EMBED_BLOCKED,
    /** The video is removed or private. */
    GONE,
    FAILED,
}

/** What the in-app video player shows. */
sealed interface VideoState {
    data object Idle : VideoState
    data class Open(val id: String, val phase: VideoPhase) : VideoState
    data class Failed(val id: String, val kind: FailKind) : VideoState
}

/** What opening a video did. */
enum class WatchResult {
    /** The in-app player opened it. */
    OPENED,
    /** The browser took the watch page. */
    HANDED_OFF,
    /** The browser would not open. */
    OPEN_FAILED,
    /** The id is not a video id. */
    INVALID,
}

/** The in-app video player a platform may supply. */
interface VideoSession {
    val state: VideoState

    /** Calls [listener] with each new state; returns the call that stops it. */
    fun observe(listener: (VideoState) -> Unit): () -> Unit

    /** Opens video [id] in the app. */
    fun watch(id: String): WatchResult

    /** Opens video [id]'s watch page in the browser. */
    fun watchOnYoutube(id: String)

    /** Clears a failure notice. */
    fun dismiss()

    /** Closes the player. */
    fun close()

    /** Whether the app's audio is playing, so the player can pause one for the other. */
    fun onAudioChanged(playing: Boolean)
}

/** The app's audio as a video player sees it: paused while a video plays, resumed after. */
interface VideoAudio {
    val isPlaying: Boolean
    fun pause()
    fun resume()
}

/** Timers for a video player: runs [run] after [ms]; returns the call that cancels it. */
fun interface VideoClock {
    fun after(ms: Long, run: () -> Unit): () -> Unit
}

/** The video action a track offers. */
sealed interface VideoAffordance {
    /** The track names its video [id]. */
    data class Watch(val id: String) : VideoAffordance
    /** The video can be looked up by [artist] and [title]. */
    data class Find(val artist: String, val title: String) : VideoAffordance
    data object None : VideoAffordance
}

private val VIDEO_ID = Regex("[A-Za-z0-9_-]{11}")

/** [raw] when it is a video id (11 letters, digits, `_` or `-`, surrounding blanks dropped), else null. */
fun videoIdOrNull(raw: String?): String? = raw?.trim()?.takeIf { VIDEO_ID.matches(it) }

/**
 * [track]'s video action: Watch when it names a video id; Find when video is [enabled], a resolver
 * [canFind] and the track has an artist and a title; otherwise None.
 */
fun videoAffordance(track: TrackRow, enabled: Boolean, canFind: Boolean): VideoAffordance {
    videoIdOrNull(track.videoId)?.let { return VideoAffordance.Watch(it) }
    val artist = track.artist?.trim().orEmpty()
    val title = track.title.trim()
    return if (enabled && canFind && artist.isNotEmpty() && title.isNotEmpty()) VideoAffordance.Find(artist, title)
    else VideoAffordance.None
}

/** The watch page of video [id], or null when [id] is not a video id. */
fun youtubeWatchUrl(id: String): String? = videoIdOrNull(id)?.let { "https://www.youtube.com/watch?v=$it" }

/** The search page for [artist]'s [title] (blank parts left out), or null when both are blank. */
fun youtubeSearchUrl(artist: String?, title: String?): String? {
    val q = listOfNotNull(artist?.trim(), title?.trim()).filter { it.isNotEmpty() }.joinToString(" ")
    if (q.isEmpty()) return null
    return "https://www.youtube.com/results?search_query=" + URLEncoder.encode(q, Charsets.UTF_8)
}
