/*
 * The car-scan ring's art: the countdown to the next station in five steps, each with its sweep
 * and colours, for screens that show the countdown in steps rather than smoothly.
 */
package com.talsatix.shared.car

/** The art of one countdown [step]: how much of the ring is swept and in which colours (ARGB). */
data class CarScanArtSpec(
    val step: Int,
    val sweepDegrees: Float,
    val ringColor: Long,
    val trackColor: Long,
    val alert: Boolean,
) {
    companion object {
        /** The alert step: the warning time has been reached. */
        const val ALERT_STEP = 4
        private const val RING = 0xFF5B8CFF
        private const val WARNING = 0xFFFFB020
        private const val TRACK = 0x33FFFFFFL

        /** The spec of [step] (0..4, clamped): steps 0..3 sweep 360, 270, 180, 90 degrees; 4 alerts. */
        fun of(step: Int): CarScanArtSpec {
            val s = step.coerceIn(0, ALERT_STEP)
            return if (s == ALERT_STEP) CarScanArtSpec(s, 360f, WARNING, TRACK, true)
            else CarScanArtSpec(s, 360f - 90f * s, RING, TRACK, false)
        }
    }
}

/**
 * The step for [leftMs] of [totalMs] remaining: [CarScanArtSpec.ALERT_STEP] once at most
 * [warningMs] is left, otherwise one step per quarter of the total gone (more than 3/4 left is 0).
 */
fun carScanStep(leftMs: Long, totalMs: Long, warningMs: Long): Int = when {
    leftMs <= warningMs || totalMs <= 0L -> CarScanArtSpec.ALERT_STEP
    else -> (3 - (leftMs.coerceAtMost(totalMs) * 4 - 1) / totalMs).toInt().coerceIn(0, 3)
}
