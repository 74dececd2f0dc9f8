/*
 * Episode notes: the show notes text (simple HTML or plain text) read into blocks of styled text,
 * links and tappable timestamps, with the list of the links they hold.
 */
package com.talsatix.shared.catalog

import java.net.URI
import java.net.URISyntaxException

/** A run of note text: plain (maybe [Text.bold] or [Text.italic]), a link, or a timestamp to jump to. */
sealed interface NoteSpan {
    val text: String

    data class Text(override val text: String, val bold: Boolean = false, val italic: Boolean = false) : NoteSpan

    data class Link(override val text: String, val url: String) : NoteSpan

    data class Time(override val text: String, val seconds: Long) : NoteSpan
}

/** A paragraph of the notes, or a list item when [bullet]. */
data class NoteBlock(val spans: List<NoteSpan>, val bullet: Boolean)

/** A web link of the notes: its text, URL and host (without `www.`). */
data class NoteLink(val text: String, val url: String, val host: String)

/** The notes: their blocks, their web links (each once) and how many timestamps they hold. */
data class Notes(val blocks: List<NoteBlock>, val links: List<NoteLink>, val timeCount: Int)

private val TAG = Regex("<(/?)([a-zA-Z0-9]+)([^>]*)>")
private val HREF = Regex("href\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
private val STAMP = Regex("(?<![\\d:])(?:(\\d{1,2}):)?(\\d{1,2}):(\\d{2})(?![\\d:])")

/**
 * Reads show notes: HTML with `p`, `div`, `br`, `li`, `b`/`strong`, `i`/`em` and `a href` (other
 * tags are dropped, their text kept), or plain text where blank lines part paragraphs and lines
 * starting `- `, `* ` or `• ` are list items. A timestamp (`m:ss` or `h:mm:ss`) outside a link
 * becomes a [NoteSpan.Time] when it lies within [durationSeconds] (any, when unknown). Null when
 * the text holds nothing to show.
 */
fun parseNotes(text: String, durationSeconds: Long? = null): Notes? {
    val blocks = if (TAG.containsMatchIn(text)) htmlBlocks(text, durationSeconds) else plainBlocks(text, durationSeconds)
    if (blocks.isEmpty()) return null
    val spans = blocks.flatMap { it.spans }
    val links = spans.filterIsInstance<NoteSpan.Link>().mapNotNull { l -> hostOf(l.url)?.let { NoteLink(l.text, l.url, it) } }
        .distinctBy { it.url }
    return Notes(blocks, links, spans.count { it is NoteSpan.Time })
}

private class BlockBuilder(private val duration: Long?) {
    val blocks = mutableListOf<NoteBlock>()
    private var spans = mutableListOf<NoteSpan>()
    var bullet = false

    fun text(raw: String, bold: Boolean, italic: Boolean, link: String?) {
        val t = unescape(raw).replace(Regex("\\s+"), " ")
        if (t.isEmpty() || (t == " " && spans.isEmpty())) return
        if (link != null) {
            spans += NoteSpan.Link(t, link)
            return
        }
        var at = 0
        for (m in STAMP.findAll(t)) {
            val (h, mm, ss) = m.destructured
            val min = mm.toLong()
            val sec = ss.toLong()
            if (sec >= 60 || (h.isNotEmpty() && min >= 60)) continue
            val seconds = (h.toLongOrNull() ?: 0L) * 3600 + min * 60 + sec
            if (duration != null && seconds > duration) continue
            if (m.range.first > at) spans += NoteSpan.Text(t.substring(at, m.range.first), bold, italic)
            spans += NoteSpan.Time(m.value, seconds)
            at = m.range.last + 1
        }
        if (at < t.length) spans += NoteSpan.Text(t.substring(at), bold, italic)
    }

    fun end() {
        val trimmed = spans.dropWhile { it is NoteSpan.Text && it.text.isBlank() }.dropLastWhile { it is NoteSpan.Text && it.text.isBlank() }
        if (trimmed.isNotEmpty()) blocks += NoteBlock(trimmed, bullet)
        spans = mutableListOf()
        bullet = false
    }
}

private fun htmlBlocks(text: String, duration: Long?): List<NoteBlock> {
    val b = BlockBuilder(duration)
    var bold = 0
    var italic = 0
    var link: String? = null
    var at = 0
    for (m in TAG.findAll(text)) {
        b.text(text.substring(at, m.range.first), bold > 0, italic > 0, link)
        at = m.range.last + 1
        val closing = m.groupValues[1] == "/"
        when (m.groupValues[2].lowercase()) {
            "p", "div", "ul", "ol", "h1", "h2", "h3", "h4", "br" -> b.end()
            "li" -> {
                b.end()
                b.bullet = !closing
            }
            "b", "strong" -> bold = (bold + if (closing) -1 else 1).coerceAtLeast(0)
            "i", "em" -> italic = (italic + if (closing) -1 else 1).coerceAtLeast(0)
            "a" -> link = if (closing) null else HREF.find(m.groupValues[3])?.groupValues?.get(1)?.let(::unescape)?.takeIf { it.isNotBlank() }
        }
    }
    b.text(text.substring(at), bold > 0, italic > 0, link)
    b.end()
    return b.blocks
}

private fun plainBlocks(text: String, duration: Long?): List<NoteBlock> {
    val b = BlockBuilder(duration)
    for (line in text.lines()) {
        val t = line.trim()
        val item = listOf("- ", "* ", "• ").firstOrNull { t.startsWith(it) }
        if (t.isEmpty() || item != null) b.end()
        if (item != null) {
            b.bullet = true
            b.text(t.removePrefix(item), false, false, null)
            b.end()
        } else if (t.isNotEmpty()) {
            b.text("$t ", false, false, null)
        }
    }
    b.end()
    return b.blocks
}

private fun unescape(s: String): String = s
    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
    .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&")

/** The host of a web [url] without `www.`; null when it is not an http(s) URL. */
private fun hostOf(url: String): String? = try {
    URI(url).takeIf { it.scheme == "http" || it.scheme == "https" }?.host?.removePrefix("www.")
} catch (e: URISyntaxException) {
    null
}
