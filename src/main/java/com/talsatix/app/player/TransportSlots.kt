package com.talsatix.app.player

/** The transport's adaptive slots as one reading: which ±30 s pairs show, where the chapter steps sit, the secondary row, the back pill,
 *  the next arrow, and the meaning of the previous arrow ([PrevMode]). */
data class TransportSlots(
    val live: Boolean,
    val previousChapter: Boolean,
    val back: Boolean,
    val forward: Boolean,
    val nextChapter: Boolean,
    val secondaryRow: Boolean,
    val backPill: Boolean,
    val next: Boolean = false,
    val previous: PrevMode = PrevMode.OFF,
)
