package com.talsatix.app.show

import com.talsatix.ui.platform.ocClockText

/**
 * Clock-style text for a duration in seconds; negative values are treated as zero.
 */
fun clockText(seconds: Long): String = ocClockText(seconds.coerceAtLeast(0))
