/*
 * The Now Playing ring's motion: the spectrum source it can read, the decorative bar levels, the
 * travelling crest shown while opening, the eased spectrum and its cross-fade, and each bar's
 * length and colour blend.
 */
package com.talsatix.shared.player

import kotlin.math.abs
import kotlin.math.sin

/** A capture of the playing audio's spectrum, one level per ring bar. */
interface RingSpectrum {
    /** Start capturing. */
    fun start()

    /** Stop capturing. */
    fun stop()

    /** Fill [out] with the levels (0 to 1) at [nowMs]. */
    fun read(out: FloatArray, nowMs: Long)
}

/** The level a bar rests at. */
private const val RING_IDLE = 0.05f

/** The highest level the decorative motion reaches. */
private const val RING_FULL = 0.6f

/** How fast bars ease towards their target, per second. */
private const val RING_EASE = 6f

/** A bar this close to rest counts as settled. */
private const val RING_SETTLED = 0.002f

/** The crest's tail, as a share of the ring. */
private const val CREST_TAIL = 1f / 6f

/** Spectrum easing per second: quick to rise, slower to fall. */
private const val SPECTRUM_ATTACK = 30f
private const val SPECTRUM_RELEASE = 8f

/** A spectrum bar this close to its target counts as settled. */
private const val SPECTRUM_SETTLED = 0.001f

/** How long the cross-fade onto the spectrum takes, in seconds. */
private const val SPECTRUM_FADE_S = 0.4f

/**
 * One step of the decorative levels over [dtSeconds]. While [on], each bar eases towards a level
 * that sways with the clock [nowMs] and its place in the ring; off, bars ease back to rest.
 * Returns whether anything still moves (always while on).
 */
fun stepRing(levels: FloatArray, nowMs: Long, dtSeconds: Float, on: Boolean): Boolean {
    val k = (dtSeconds * RING_EASE).coerceIn(0f, 1f)
    val t = nowMs / 1000.0
    var moving = on
    for (i in levels.indices) {
        val target = if (on) {
            val sway = 0.6 * sin(t * 2.1 + i * 0.45) + 0.4 * sin(t * 3.7 + i * 1.3)
            RING_IDLE + (RING_FULL - RING_IDLE) * ((sway + 1.0) / 2.0).toFloat()
        } else {
            RING_IDLE
        }
        levels[i] += (target - levels[i]) * k
        if (!on) {
            if (abs(levels[i] - RING_IDLE) <= RING_SETTLED) levels[i] = RING_IDLE else moving = true
        }
    }
    return moving
}

/**
 * The crest's level at bar [index] of [count] at [clockMs]: a peak of [amplitude] that goes round
 * the ring once per [periodMs] (clockwise, or the other way when [rtl]), trailing a fading tail a
 * sixth of the ring long.
 */
fun ringCrestLevel(index: Int, count: Int, clockMs: Long, periodMs: Long, rtl: Boolean, amplitude: Float): Float {
    if (count <= 0 || periodMs <= 0) return 0f
    val head = (clockMs % periodMs).toFloat() / periodMs * count
    val place = if (rtl) (count - index) % count else index
    // How far the bar lies behind the head, going round the ring.
    val behind = ((head - place) % count + count) % count
    val tail = count * CREST_TAIL
    if (behind >= tail) return 0f
    val fall = 1f - behind / tail
    return amplitude * fall * fall
}

/**
 * A bar's length: its decorative length ([rest] plus [level] of [peak]) cross-faded by [mix]
 * onto its spectrum length ([rest] plus twice [lift] of [peak]), at most [maxLen].
 */
fun ringSpectrumLength(level: Float, lift: Float, mix: Float, rest: Float, peak: Float, maxLen: Float): Float {
    val decorative = rest + level * peak
    val spectral = rest + lift.coerceIn(0f, 1f) * peak * 2f
    val m = mix.coerceIn(0f, 1f)
    return (decorative + (spectral - decorative) * m).coerceIn(0f, maxLen)
}

/** How far a bar at [level] blends from the resting colour to the lit one, 0 to 1. */
fun ringBlend(level: Float): Float = ((level - RING_IDLE) / (RING_FULL - RING_IDLE)).coerceIn(0f, 1f)

/**
 * One step of the smoothed spectrum [bars] towards [targets] over [dtSeconds]: rising quickly,
 * falling more slowly. Returns whether any bar is still short of its target.
 */
fun stepSpectrum(bars: FloatArray, targets: FloatArray, dtSeconds: Float): Boolean {
    var moving = false
    for (i in bars.indices) {
        val target = targets.getOrElse(i) { 0f }
        val rate = if (target > bars[i]) SPECTRUM_ATTACK else SPECTRUM_RELEASE
        bars[i] += (target - bars[i]) * (dtSeconds * rate).coerceIn(0f, 1f)
        if (abs(target - bars[i]) <= SPECTRUM_SETTLED) bars[i] = target else moving = true
    }
    return moving
}

/** The cross-fade onto the spectrum after [dtSeconds]: towards 1 while [on], towards 0 off, over 0.4 s. */
fun stepSpectrumMix(mix: Float, on: Boolean, dtSeconds: Float): Float =
    (mix + (if (on) 1f else -1f) * dtSeconds / SPECTRUM_FADE_S).coerceIn(0f, 1f)
