package com.talsatix.app.player

import com.talsatix.app.book.BookController
import com.talsatix.app.library.SavedController
import com.talsatix.app.playback.SkipController
import com.talsatix.app.playback.SleepController
import com.talsatix.app.playback.SoundController
import com.talsatix.app.store.LibraryController
import com.talsatix.app.transcript.TranscriptController
import com.talsatix.shared.taste.PickKind

/**
 * The controllers and callbacks the mini/full players draw from.
 */
class PlayerParts(
    val skip: SkipController,
    val sleep: SleepController?,
    val sound: SoundController?,
    val jumpBack: JumpBack,
    val info: NowInfo,
    val book: BookController,
    val transcripts: TranscriptController,
    val library: LibraryController?,
    val saved: SavedController?,
    val pick: ((PickKind, String, String?) -> Unit)?,
    val monotonicMs: () -> Long,
)
