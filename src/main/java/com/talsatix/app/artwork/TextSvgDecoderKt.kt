package com.talsatix.app.artwork

import org.jetbrains.skia.Canvas
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.Paragraph
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.TextStyle

// Maps system UI font aliases to the generic sans-serif family.
private fun generic(name: String): String = when (name.lowercase()) {
    "ui-sans-serif", "system-ui", "-apple-system" -> "sans-serif"
    else -> name
}

/**
 * One collection, built on first use, is shared by every run.
 */
private val fontCollection: FontCollection by lazy {
    FontCollection().setDefaultFontManager(FontMgr.default)
}

// Scales the colour's alpha channel by the run's opacity.
private fun alphaOf(argb: Int, alpha: Float): Int {
    // E.g. alpha byte 200 at opacity 0.5 gives 100; opacity is clamped to 0..1 first.
    val a = (((argb ushr 24) and 0xff) * alpha.coerceIn(0f, 1f)).toInt().coerceIn(0, 255)
    return (a shl 24) or (argb and 0xffffff)
}

fun layoutRun(run: SvgTextRun): Paragraph {
    // sans-serif is appended as the final fallback; distinct drops the repeat when an alias
    // already mapped to it.
    val style = TextStyle()
        .setFontFamilies((run.families.map(::generic) + "sans-serif").distinct().toTypedArray())
        .setFontSize(run.sizePx)
        .setFontStyle(
            when {
                run.bold && run.italic -> FontStyle.BOLD_ITALIC
                run.bold -> FontStyle.BOLD
                run.italic -> FontStyle.ITALIC
                else -> FontStyle.NORMAL
            },
        )
        .setColor(alphaOf(run.argb, run.alpha))
        .setLetterSpacing(run.letterSpacing)
    val paragraphStyle = ParagraphStyle().apply {
        // Caps layout at one line, so a run never wraps.
        maxLinesCount = 1
        textStyle = style
    }
    val builder = ParagraphBuilder(paragraphStyle, fontCollection)
    // The builder is closed even if build throws; the built paragraph outlives it.
    val paragraph = try {
        builder.pushStyle(style)
        builder.addText(run.text)
        builder.build()
    } finally {
        builder.close()
    }
    // Infinite width lays the run out on a single line; the anchor is
    // resolved against its real advance once it exists.
    paragraph.layout(Float.POSITIVE_INFINITY)
    return paragraph
}

internal fun Canvas.drawRun(run: SvgTextRun) {
    val paragraph = layoutRun(run)
    try {
        val width = paragraph.maxIntrinsicWidth
        val left = run.x - when (run.anchor) {
            SvgAnchor.START -> 0f
            // E.g. width 40 at x 100: MIDDLE starts at 80, END at 60.
            SvgAnchor.MIDDLE -> width / 2f
            SvgAnchor.END -> width
        }
        // SVG y is the alphabetic baseline; SkParagraph paints from its own
        // top-left, so convert through the laid-out baseline metric.
        paragraph.paint(this, left, run.y - paragraph.alphabeticBaseline)
    } finally {
        paragraph.close()
    }
}
