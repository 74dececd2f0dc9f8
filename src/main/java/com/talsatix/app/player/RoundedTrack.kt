package com.talsatix.app.player

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Maps a 0–1 progress fraction onto the rounded-square track as a point plus the outward unit
 * normal at that point.
 */
internal class RoundedTrack(private val half: Float, private val corner: Float) {
    /**
     * Expects corner ≤ half. Each full side is 2·straight plus one corner radius at each end.
     */
    private val straight = half - corner
    private val arc = (PI.toFloat() / 2f) * corner          // quarter-circle arc length
    /**
     * Example: half=10, corner=4 gives straight=6, arc≈6.28 and total≈73.1.
     */
    private val total = 8f * straight + 4f * arc            // perimeter

    /** (point, outward-normal-x, outward-normal-y) at [fraction] (0 = top, clockwise). */
    fun at(fraction: Float): Triple<Offset, Float, Float> {
        var d = fraction * total
        // The top side is split at its centre, so it both starts and ends the loop.
        val seg = floatArrayOf(straight, arc, 2f * straight, arc, 2f * straight, arc, 2f * straight, arc, straight)
        for (i in seg.indices) {
            // A fraction past 1 is clamped to the end of the last segment. fraction=1 lands back
            // on the top centre.
            if (d <= seg[i] || i == seg.lastIndex) return segment(i, d.coerceAtMost(seg[i]))
            d -= seg[i]
        }
        return Triple(Offset(0f, -half), 0f, -1f)
    }

    private fun segment(i: Int, d: Float): Triple<Offset, Float, Float> = when (i) {
        // top straight (moving right): outward normal = -y
        0 -> Triple(Offset(d, -half), 0f, -1f)
        // top-right corner arc: centre (straight, -straight), normal = p - centre
        1 -> cornerAt(straight, -straight, startDeg = -90f, d)
        // right straight (moving down)
        2 -> Triple(Offset(half, -straight + d), 1f, 0f)
        3 -> cornerAt(straight, straight, startDeg = 0f, d)
        // bottom straight (moving left)
        4 -> Triple(Offset(straight - d, half), 0f, 1f)
        5 -> cornerAt(-straight, straight, startDeg = 90f, d)
        // left straight (moving up)
        6 -> Triple(Offset(-half, straight - d), -1f, 0f)
        7 -> cornerAt(-straight, -straight, startDeg = 180f, d)
        // top straight continued (moving right)
        8 -> Triple(Offset(-straight + d, -half), 0f, -1f)
        else -> Triple(Offset(0f, -half), 0f, -1f)
    }

    private fun cornerAt(cx: Float, cy: Float, startDeg: Float, d: Float): Triple<Offset, Float, Float> {
        // Arc length over radius gives radians. A zero corner skips the division and stays on the
        // corner point.
        val a = startDeg * PI.toFloat() / 180f + (if (corner > 0f) d / corner else 0f)
        val nx = cos(a); val ny = sin(a)
        return Triple(Offset(cx + corner * nx, cy + corner * ny), nx, ny)
    }
}
