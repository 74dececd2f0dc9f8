package com.talsatix.app.artwork

/** One text element, already in the SVG's own units; anchor-adjusted at draw. */
data class SvgTextRun(
    val x: Float,
    val y: Float,
    val text: String,
    val sizePx: Float,
    val bold: Boolean,
    val italic: Boolean,
    val families: List<String>,
    val argb: Int,
    val alpha: Float,
    val letterSpacing: Float,
    val anchor: SvgAnchor,
)
