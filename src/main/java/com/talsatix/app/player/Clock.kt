/*
 * Converts milliseconds to clock text, treating negatives as zero and dropping partial seconds.
 */
package com.talsatix.app.player

import com.talsatix.ui.platform.ocClockText
import kotlin.ranges.coerceAtLeast

internal fun formatClock(ms: Long): String = ocClockText(ms.coerceAtLeast(0L) / 1000)
