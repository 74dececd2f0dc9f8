/*
 * Parses catalog text line by line into a key-to-value map, splitting each line at the first
 * unescaped separator and then unescaping key and value separately. A later duplicate key
 * overwrites the earlier one, and a line with no separator yields that key with an empty value.
 */
package com.talsatix.ui.strings

import kotlin.math.min

/**
 * The minimal `java.util.Properties` dialect every catalog uses:
 *  - `key[ \t]*(=|:)[ \t]*value`, leading whitespace skipped; a key also ends
 *    at a space or tab,
 *  - `#` and `!` line comments; blank lines are skipped,
 *  - `\`-escapes on keys and values: `\n \t \r \f` → control chars, `\uXXXX`
 *    → char, and any OTHER escaped char → itself (so a key written with a
 *    literal space or separator as `\ ` / `\=` parses back to that char).
 * Source order is NOT preserved.
 *
 * No other grammar is accepted: no line continuation (a trailing `\` does NOT
 * join the next physical line) and no octal `\123` escapes.
 */
object OcProperties {
    fun parse(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (rawLine in text.split('\n')) {
            // Only leading whitespace and a trailing carriage return are stripped, so trailing
            // spaces stay in the value.
            val line = rawLine.trimEnd('\r').trimStart(' ', '\t', '\u000C')
            if (line.isEmpty() || line[0] == '#' || line[0] == '!') continue
            var i = 0
            while (i < line.length) {
                val c = line[i]
                if (c == '\\') {
                    // A backslash skips the next char, so an escaped space or = stays inside the
                    // key; stepping past the end is clamped by keyEnd.
                    i += 2
                    continue
                }
                if (c == ' ' || c == '\t' || c == '=' || c == ':') break
                i++
            }
            val keyEnd = min(i, line.length)
            var j = keyEnd
            // Whitespace around one = or : is dropped, so k = v, k:v and k v all give v; a second
            // separator stays in the value.
            while (j < line.length && (line[j] == ' ' || line[j] == '\t')) j++
            if (j < line.length && (line[j] == '=' || line[j] == ':')) j++
            while (j < line.length && (line[j] == ' ' || line[j] == '\t')) j++
            out[unescape(line.substring(0, keyEnd))] = unescape(line.substring(j))
        }
        return out
    }

    private fun unescape(s: String): String {
        if (!s.contains('\\')) return s
        val b = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i++]
            // A lone trailing backslash is kept literally.
            if (c != '\\' || i >= s.length) {
                b.append(c)
                continue
            }
            when (val e = s[i++]) {
                'n' -> b.append('\n')
                't' -> b.append('\t')
                'r' -> b.append('\r')
                'f' -> b.append('\u000C')
                'u' -> {
                    require(i + 4 <= s.length) { "bad \\u escape in a properties value" }
                    // Non-hex digits make toInt throw NumberFormatException.
                    b.append(s.substring(i, i + 4).toInt(16).toChar())
                    i += 4
                }
                else -> b.append(e)
            }
        }
        return b.toString()
    }
}
