package com.talsatix.app.tune

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talsatix.shared.taste.DeckSong
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * A null deck shows only the title and body; toggle lambdas are remembered per controller and
 * song.
 */
@Composable
fun SongsStep(ui: TuneUi, controller: TuneController) {
    Title(ocString(OcStr.tune_songs_title))
    Body(ocString(OcStr.tune_songs_sub))
    (ui.deck?.songs ?: emptyList()).forEach { song ->
        SongRow(song, picked = ui.song == song.key, wave = ui.wave,
            onToggle = remember(controller, song) { { controller.pickSong(song.key) } })
    }
}

@Composable
private fun SongRow(song: DeckSong, picked: Boolean, wave: String, onToggle: () -> Unit) {
    // The leading mark is the title's first character, or empty for an empty title.
    ToggleRow(label = song.title, picked = picked, wave = wave, onToggle = onToggle,
        leading = { BasicText(song.title.take(1)) }, detail = song.artist,
        spoken = ocString(OcStr.tune_songs_pick, song.title, song.artist))
}
