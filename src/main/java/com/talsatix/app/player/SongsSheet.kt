/*
 * Shows a station's recent song history in a bottom sheet. SongsSheet reads the rating,
 * video-session and video-failure locals in the caller's composition, provides them again inside
 * the sheet, and puts a centred title above SongsList. SongsList draws one row per track from the
 * live view's recent list. A row links to a Screen only when linkedSongTarget matches it against
 * the profile's songs, and that Screen is passed out through onOpen.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.talsatix.app.rating.asSongRef
import com.talsatix.app.rating.SongThumbs
import com.talsatix.app.rating.LocalSongRating
import com.talsatix.app.ui.OcRow
import com.talsatix.shared.music.linkedSongTarget
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.station.StationProfileView
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Bottom sheet with the station's song history. Rows open the matching Music screen when the
 * track is known, and carry a video action and a thumbs rating pair.
 */
@Composable
fun SongsSheet(info: NowInfo, onDismiss: () -> Unit, onOpen: (Screen) -> Unit = {}) {
    val title = ocString(OcStr.np_song_history)
    // These three values are read here, outside the sheet, so the provider below passes on the
    // caller's values.
    val rating = LocalSongRating.current
    val video = LocalVideoSession.current
    val failed = LocalVideoOpenFailed.current
    com.talsatix.app.ui.OcBottomSheet(onDismiss, title = title) {
        // Re-provide the composition locals into the sheet's own window composition.
        CompositionLocalProvider(
            LocalSongRating provides rating,
            LocalVideoSession provides video,
            LocalVideoOpenFailed provides failed,
        ) {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = com.talsatix.app.theme.OcDimens.screenPadding, vertical = com.talsatix.app.theme.OcDimens.smallGap),
                textAlign = TextAlign.Center,
            )
            SongsList(info, onOpen)
        }
    }
}

/** The scrolling list of the station's recent tracks. */
@Composable
fun SongsList(info: NowInfo, onOpen: (Screen) -> Unit, modifier: Modifier = Modifier) {
    // The padding comes after verticalScroll, so the bottom gap is part of the scrolled content
    // and appears below the last row.
    Column(modifier.verticalScroll(rememberScrollState()).padding(bottom = com.talsatix.app.theme.OcDimens.screenPadding)) {
        // Songs known from the station profile, used to link history rows to their Music screen.
        val stats: StationProfileView? = info.related.ui.value
        // The now-playing song, if any, comes first. For example, nowPlaying N with recent [A, B]
        // gives [N, A, B]. A null profile gives an empty list, so no row gets a target.
        val profile = stats?.let { listOfNotNull(it.nowPlaying) + it.recent }.orEmpty()
        // A missing live view yields no tracks, and the column stays empty.
        val tracks = info.live.view?.recent.orEmpty()
        tracks.forEach { track ->
            val target = linkedSongTarget(track, profile)
            // onClick is null when no target is found. remember keyed on onOpen and the target
            // keeps one lambda per row while both stay the same.
            OcRow(
                title = track.title,
                meta = track.artist,
                artwork = track.artwork,
                onClick = target?.let { t -> remember(onOpen, t) { { onOpen(t) } } },
                trailing = {
                    Row {
                        // Every row uses the same tag strings, so the tags do not tell rows apart.
                        TrackVideoAction(track, tag = "songs.video")
                        SongThumbs(track.asSongRef(), upId = "songs.thumb.up", downId = "songs.thumb.down", Modifier.padding(end = com.talsatix.app.theme.OcDimens.smallGap))
                    }
                },
            )
        }
    }
}
