/*
 * Scales content uniformly to fit the destination, passes that fit through cappedFitScale with the
 * source size and floor, and applies the result to both axes.
 */
package com.talsatix.app.player

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.ScaleFactor

/**
 * Fit scaling, adjusted by [cappedFitScale] against [floorPx]; an empty source
 * keeps a scale of 1.
 */
class CappedFit(private val floorPx: Float) : ContentScale {
    override fun computeScaleFactor(srcSize: Size, dstSize: Size): ScaleFactor {
        if (srcSize.width <= 0f || srcSize.height <= 0f) return ScaleFactor(1f, 1f)
        // For example, a 200×100 source in a 400×400 box gives min(2, 4) = 2, so both sides stay
        // inside.
        val fit = minOf(dstSize.width / srcSize.width, dstSize.height / srcSize.height)
        val scale = cappedFitScale(fit, srcSize.width, srcSize.height, floorPx)
        return ScaleFactor(scale, scale)
    }

    override fun equals(other: Any?) = other is CappedFit && other.floorPx == floorPx

    override fun hashCode() = floorPx.hashCode()
}
