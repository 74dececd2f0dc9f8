package com.talsatix.app.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.positionKeyOf
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.store.ConflictChoice
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.WriteResult
import com.talsatix.shared.sync.ConflictPrompt
import com.talsatix.shared.sync.ConflictTrigger
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * The conflict prompt. The trigger state machine is common code; this is the
 * OS wiring — resolve on [io], react on the UI thread. The screen renders the
 * prompt off [prompt].
 */
class ConflictController(
  private val store: ConflictStore,
  private val account: () -> AccountId,
  private val io: Executor,
  private val main: Executor,
  private val log: (String) -> Unit = {},
) {
  var prompt: ConflictPrompt? by mutableStateOf(null)
    private set
  private val trigger = ConflictTrigger()
  // Receives the key, the other chapter id and the other position in ms when a TAKE is applied.
  private var seek: ((PositionKey, String, Long) -> Boolean)? = null

  /** Sets the seek used to apply a TAKE to the open item. */
  fun attachSeek(seek: ((PositionKey, String, Long) -> Boolean)?) {
    this.seek = seek
  }

  /** Detach only if [seek] is still the attached seek — an old item must not clear a newer one's. */
  fun detachSeek(seek: (PositionKey, String, Long) -> Boolean) {
    if (this.seek === seek) this.seek = null
  }

  /** The player's current item + playWhenReady. */
  fun onPlayer(
    item: PlayableItem?,
    playWhenReady: Boolean,
  ) {
    val key = item?.let { positionKeyOf(it) }
    // A null from the trigger means no lookup runs.
    val podcast = trigger.onPlayer(key, playWhenReady) ?: return
    io.execute {
      val found =
        try {
          // A store failure counts as no conflict, so no prompt is shown.
          store.promptFor(account().value, podcast)
        } catch (_: RuntimeException) {
          null
        } ?: return@execute
      // Zero-PII log: lengths + kinds, never titles/ids.
      val gapS = abs(found.otherMs - found.hereMs) / 1000
      val chapter = if (found.hereChapter == found.otherChapter) "same" else "other"
      val kind = if (found.key.kind == RecordKind.BOOK) "bk" else "ep"
      main.execute {
        if (prompt != null) return@execute // a prompt is already up — keep it

        prompt = found
        log("conflict shown kind=$kind gapS=$gapS chapter=$chapter")
      }
    }
  }

  /**
   * Resolve the open prompt. [choice] null = later: a dismiss, not a
   * resolution.
   */
  fun answer(choice: ConflictChoice?) {
    val shown = prompt ?: return
    // Cleared first, so a second answer to the same prompt returns early.
    prompt = null
    if (choice == null) {
      trigger.dismiss(shown.key)
      log("conflict choice=later result=NONE")
      return
    }
    trigger.answered(shown.key)
    io.execute {
      val result =
        try {
          store.resolve(account().value, shown.key, choice)
        } catch (_: RuntimeException) {
          // A failed resolve is logged as DROPPED, which also skips the seek.
          WriteResult.DROPPED
        }
      log("conflict choice=${choice.name.lowercase()} result=${result.name}")
      // TAKE moves the open player to the other position; nothing to seek when the write was dropped.
      if (choice == ConflictChoice.TAKE && result != WriteResult.DROPPED) {
        main.execute {
          // Null when no seek is attached.
          val moved = seek?.invoke(shown.key, shown.otherChapterId, shown.otherMs)
          log("conflict seek moved=${moved?.toString() ?: "-"}")
        }
      }
    }
  }
}
