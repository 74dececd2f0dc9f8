/*
 * Holds an SVG viewBox origin and size; the decoder maps text runs onto the bitmap through it.
 */
package com.talsatix.app.artwork

data class SvgViewBox(val x: Float, val y: Float, val width: Float, val height: Float)
