package com.talsatix.app.surf

/**
 * Rate-limits trackpad/wheel scroll events into discrete swipes: a burst
 * of events reads as ONE gesture, and a quiet gap of [quietMs] re-arms it.
 */
class WheelGate(private val quietMs: Long = 220L) {

    /**
     * Starting at half of Long.MIN_VALUE, the first nowMs - last cannot overflow, so the first
     * event always counts as fresh.
     */
    private var last = Long.MIN_VALUE / 2

    /**
     * @param dy scroll delta.
     * @return +1 for positive [dy], -1 for negative, 0 when [dy] is zero or
     * the event falls inside the quiet gap of the previous one.
     */
    fun accept(nowMs: Long, dy: Float): Int {
        val fresh = nowMs - last >= quietMs
        // Every event moves last, including dropped and zero ones, so an unbroken burst stays
        // gated until a full quietMs passes with no events.
        last = nowMs
        return if (!fresh || dy == 0f) 0 else if (dy > 0f) 1 else -1
    }
}
