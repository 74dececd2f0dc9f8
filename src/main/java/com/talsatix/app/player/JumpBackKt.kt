/*
 * Maps each jump cause to the SeekBy tag passed with its seek; the when has no else branch, so
 * every cause needs a case here.
 */
@file:JvmName("JumpBackKt")

package com.talsatix.app.player

import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.SeekBy

// How a transcript/chapter jump repositions the player.
fun seekByOf(cause: JumpCause): SeekBy = when (cause) {
    JumpCause.TRANSCRIPT_LINE -> SeekBy.TRANSCRIPT
    // The three chapter causes all share one CHAPTER tag.
    JumpCause.CHAPTER_NEXT, JumpCause.CHAPTER_PREVIOUS, JumpCause.CHAPTER_ROW -> SeekBy.CHAPTER
    JumpCause.SLIDER -> SeekBy.SLIDER
    JumpCause.NOTES_TIME -> SeekBy.NOTES
    JumpCause.BOOKMARK -> SeekBy.BOOKMARK
}
