/*
 * Extracts positioned text runs and a view box from an SVG string. Both entry points parse the
 * string; svgTexts then walks the element tree depth-first, folding each element's presentation
 * attributes onto a copy of its parent's inherited style, so styles flow down without leaking
 * between siblings. Each text element stops the descent and becomes at most one run, but only
 * while fill is not none, the transforms above it are supported, and fewer than MAX_RUNS runs
 * exist. Only translate transforms are supported; they accumulate into x and y offsets.
 */
package com.talsatix.app.artwork

/** Upper bound on runs we'll ever emit. */
const val MAX_RUNS = 64

private const val DEFAULT_SIZE = 16f

internal fun svgTexts(svg: String): List<SvgTextRun> {
    // An unparseable document yields no runs rather than an error.
    val root = parseXml(svg) ?: return emptyList()

    val out = mutableListOf<SvgTextRun>()
    walk(root, Inherited(), out)
    return out
}

/** Root `viewBox` if it is usable, otherwise the root `width`/`height` from the origin. */
internal fun viewBox(svg: String): SvgViewBox? {
    val root = parseXml(svg) ?: return null
    val parts = (root.attr("viewBox") ?: "").split(' ', ',', '\t', '\n')
        .filter(String::isNotEmpty)
        .mapNotNull { it.toFloatOrNull() }
    // Needs exactly four numbers with positive width and height: "0 0 100 50" gives a 100 by 50
    // box, while "0 0 0 50" falls back to width and height.
    if (parts.size == 4 && parts[2] > 0f && parts[3] > 0f) {
        return SvgViewBox(parts[0], parts[1], parts[2], parts[3])
    }
    val w = (root.attr("width") ?: "").number()
    val h = (root.attr("height") ?: "").number()
    return if (w != null && h != null && w > 0f && h > 0f) SvgViewBox(0f, 0f, w, h) else null
}

private fun walk(el: XmlElement, parent: Inherited, out: MutableList<SvgTextRun>) {
    val cur = inherit(el, parent)
    if (el.name == "text") {
        // Once MAX_RUNS runs exist, later text elements are still visited but dropped.
        if (cur.supported && !cur.fillNone && out.size < MAX_RUNS) {
            // Runs of whitespace collapse to one space, so "  a \n b " becomes "a b".
            val text = el.textContent().trim().replace(whitespace, " ")
            if (text.isNotEmpty()) {
                out += SvgTextRun(
                    ((el.attr("x") ?: "").number() ?: 0f) + cur.dx,
                    ((el.attr("y") ?: "").number() ?: 0f) + cur.dy,
                    text,
                    cur.size,
                    cur.bold,
                    cur.italic,
                    cur.families,
                    cur.fill,
                    cur.alpha,
                    cur.letterSpacing,
                    cur.anchor,
                )
            }
        }
        // The contents of a `<text>` are not walked any further.
        return
    }
    for (child in el.children) if (child is XmlElement) walk(child, cur, out)
}

private fun inherit(el: XmlElement, p: Inherited): Inherited {
    var c = p
    el.attr("font-family")?.let { c = c.copy(families = families(it)) }
    el.attr("font-size")?.number()?.let { c = c.copy(size = it) }
    el.attr("font-weight")?.let {
        // Numeric weights of 600 or more count as bold, e.g. "700"; any other value such as
        // "normal" resets it to false.
        c = c.copy(bold = it == "bold" || it == "bolder" || (it.toIntOrNull() ?: 0) >= 600)
    }
    el.attr("font-style")?.let { c = c.copy(italic = it == "italic" || it == "oblique") }
    el.attr("fill")?.let {
        // A descendant's own colour clears an inherited none.
        c = if (it == "none") c.copy(fillNone = true) else c.copy(fill = colour(it), fillNone = false)
    }
    // Opacity multiplies down the tree after clamping, so 0.5 inside 0.5 gives 0.25.
    el.attr("opacity")?.toFloatOrNull()?.let { c = c.copy(alpha = c.alpha * it.coerceIn(0f, 1f)) }
    // An unparseable spacing keeps the inherited value.
    el.attr("letter-spacing")?.let { c = c.copy(letterSpacing = if (it == "normal") 0f else (it.number() ?: c.letterSpacing)) }
    el.attr("text-anchor")?.let {
        c = c.copy(anchor = when (it) {
            "middle" -> SvgAnchor.MIDDLE
            "end" -> SvgAnchor.END
            else -> SvgAnchor.START
        })
    }
    el.attr("transform")?.let { c = translate(it, c) }
    return c
}

private fun XmlElement.attr(name: String): String? = attributes[name]?.trim()

private val transformCall = Regex("""([a-zA-Z]+)\s*\(([^)]*)\)""")

/** Folds `translate()` calls into dx/dy; any other transform marks the subtree unsupported. */
private fun translate(t: String, c: Inherited): Inherited {
    var dx = c.dx
    var dy = c.dy
    val calls = transformCall.findAll(t).toList()
    // Non-blank text without any call syntax marks the subtree unsupported; a blank value changes
    // nothing.
    if (calls.isEmpty()) return if (t.isNotBlank()) c.copy(supported = false) else c
    for (m in calls) {
        if (m.groupValues[1] != "translate") return c.copy(supported = false)
        val args = m.groupValues[2].split(',', ' ').filter(String::isNotEmpty).map { it.toFloatOrNull() }
        if (args.isEmpty() || args.size > 2 || args.any { it == null }) return c.copy(supported = false)
        dx += args[0]!!
        // A single argument shifts x only: "translate(5) translate(2,3)" adds 7 to dx and 3 to dy.
        dy += args.getOrNull(1) ?: 0f
    }
    return c.copy(dx = dx, dy = dy)
}

private val whitespace = Regex("\\s+")

/**
 * Only a px suffix is stripped: "12px" gives 12, "1em" gives null.
 */
private fun String.number(): Float? =
    trim().removeSuffix("px").trim().toFloatOrNull()

private fun families(s: String): List<String> =
    s.split(',').map { it.trim().trim('\'', '"').trim() }.filter(String::isNotEmpty)

private fun colour(raw: String): Int {
    val s = raw.trim().lowercase()
    named[s]?.let { return OPAQUE or it }
    if (s.startsWith("#")) {
        // Three-digit shorthand doubles each digit, so "#f80" becomes "ff8800".
        val hex = s.drop(1).let { if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it }
        if (hex.length == 6) hex.toIntOrNull(16)?.let { return OPAQUE or it }
    }
    // Unknown or malformed colours fall back to opaque black.
    return OPAQUE
}

private const val OPAQUE = 0xFF000000.toInt()
private val named = mapOf("white" to 0xFFFFFF, "black" to 0x000000)
