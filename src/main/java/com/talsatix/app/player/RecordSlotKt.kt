@file:JvmName("RecordSlotKt")

package com.talsatix.app.player

import androidx.compose.runtime.staticCompositionLocalOf

/** The seam the pill's `[REC]` hook calls; null when no host provides one. */
val LocalRecordSlot = staticCompositionLocalOf<RecordSlot?> { null }

/**
 * Defaults to null when no host provides a pill action.
 */
val LocalRecordingPillAction = staticCompositionLocalOf<RecordingPillAction?> { null }
