package com.talsatix.app.artwork

/**
 * Text attributes carried down the SVG element chain, root → element.
 */
internal data class Inherited(
    val families: List<String> = emptyList(),
    val size: Float = 16f,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val fill: Int = 0xFF000000.toInt(),
    val fillNone: Boolean = false,
    val alpha: Float = 1f,
    val letterSpacing: Float = 0f,
    val anchor: SvgAnchor = SvgAnchor.START,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val supported: Boolean = true,
)
