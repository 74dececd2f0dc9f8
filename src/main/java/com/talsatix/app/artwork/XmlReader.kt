/*
 * Parses one string into an XmlElement tree by moving a single cursor, i, forward through s. Every
 * helper reads and advances that shared cursor, so calls must follow document order, and each
 * reader serves exactly one parse. document() skips the prolog and epilogue with misc(), and
 * element() reads the root recursively. Attribute values and text are routed through decode() for
 * entity expansion. Any malformed input throws Refused through fail(), so a partial tree is never
 * returned.
 */
package com.talsatix.app.artwork

/**
 * A minimal, strict XML reader: a root element, attributes, text, CDATA,
 * comments, and the five predefined entities plus numeric character
 * references. It refuses DOCTYPE / other `<!` declarations (no external
 * entities, so no XXE / billion-laughs) and malformed input. Depth is bounded
 * so a hostile document can't blow the stack.
 */
internal class XmlReader(private val s: String) {
    /**
     * A leading byte-order mark is skipped by starting the cursor one character in.
     */
    private var i = if (s.startsWith("\uFEFF")) 1 else 0

    private fun fail(): Nothing = throw Refused()

    private fun isSpace(c: Char) = c == ' ' || c == '\t' || c == '\n' || c == '\r'

    private fun skipSpace() {
        while (i < s.length && isSpace(s[i])) i++
    }

    private fun at(prefix: String) = s.startsWith(prefix, i)

    /**
     * Leaves the cursor just after the next occurrence of end; an unterminated comment or
     * instruction fails instead of consuming the rest of the input.
     */
    private fun skipPast(end: String) {
        val j = s.indexOf(end, i)
        if (j < 0) fail()
        i = j + end.length
    }

    /** Whitespace, comments, and processing instructions outside of content. */
    private fun misc() {
        while (true) {
            skipSpace()
            when {
                at("<!--") -> { i += 4; skipPast("-->") }
                at("<?") -> { i += 2; skipPast("?>") }
                else -> break
            }
        }
        if (at("<!")) fail() // a DOCTYPE — refuse rather than guess at entities
    }

    fun document(): XmlElement {
        misc()
        // After the prolog, the next character must open the root element; empty or text-only
        // input fails here.
        if (i >= s.length || s[i] != '<') fail()
        val root = element(0)
        misc()
        // Anything after the root other than whitespace, comments or instructions is refused, so a
        // second root element fails.
        if (i != s.length) fail()
        return root
    }

    private fun isNameChar(c: Char) = c.isLetterOrDigit() || c == '_' || c == ':' || c == '-' || c == '.'

    private fun name(): String {
        val start = i
        // Digits, '-' and '.' are allowed only after the first character, so a name such as "1a"
        // fails.
        if (i >= s.length || !(s[i].isLetter() || s[i] == '_' || s[i] == ':')) fail()
        while (i < s.length && isNameChar(s[i])) i++
        return s.substring(start, i)
    }

    /** Assumes `s[i] == '<'` on an opening tag. */
    private fun element(depth: Int): XmlElement {
        // The root is depth 0, so at most 64 levels can nest and the 65th fails.
        if (depth >= 64) fail()
        i++ // <
        val tag = name()
        val attrs = LinkedHashMap<String, String>()
        while (true) {
            val before = i
            skipSpace()
            if (i >= s.length) fail()
            if (s[i] == '>' || s[i] == '/') break
            if (i == before) fail() // attributes must be separated by whitespace
            val key = name()
            skipSpace()
            if (i >= s.length || s[i] != '=') fail()
            i++
            skipSpace()
            if (i >= s.length || (s[i] != '"' && s[i] != '\'')) fail()
            val quote = s[i++]
            val end = s.indexOf(quote, i)
            if (end < 0) fail()
            val raw = s.substring(i, end)
            // A literal '<' inside an attribute value is refused, even when the value is quoted.
            if (raw.indexOf('<') >= 0) fail()
            i = end + 1
            if (attrs.put(key, decode(raw)) != null) fail() // duplicate attribute
        }
        val el = XmlElement(tag, attrs)
        // Indexing is in range here because the attribute loop only breaks on '>' or '/' with i
        // below the length.
        if (s[i] == '/') {
            if (!at("/>")) fail()
            i += 2
            return el
        }
        i++ // >
        // Content: children and character data until the matching end tag.
        while (true) {
            if (i >= s.length) fail()
            if (at("</")) {
                i += 2
                // The end tag must match the open tag's name exactly; "<a></b>" fails.
                if (name() != tag) fail()
                skipSpace()
                if (i >= s.length || s[i] != '>') fail()
                i++
                return el
            }
            when {
                at("<!--") -> { i += 4; skipPast("-->") }
                at("<![CDATA[") -> {
                    i += 9
                    val j = s.indexOf("]]>", i)
                    if (j < 0) fail()
                    // CDATA content is kept verbatim and is not entity-decoded.
                    el.children += s.substring(i, j)
                    i = j + 3
                }
                at("<?") -> { i += 2; skipPast("?>") }
                at("<!") -> fail()
                s[i] == '<' -> el.children += element(depth + 1)
                else -> {
                    // Text runs to the next '<'; if none is found, i reaches the end and the next
                    // loop pass fails.
                    val lt = s.indexOf('<', i)
                    val j = if (lt < 0) s.length else lt
                    el.children += decode(s.substring(i, j))
                    i = j
                }
            }
        }
    }

    /** Expand entity references; anything else with a `&` is malformed. */
    private fun decode(raw: String): String {
        if (raw.indexOf('&') < 0) return raw
        val sb = StringBuilder()
        var k = 0
        while (k < raw.length) {
            val c = raw[k]
            if (c != '&') {
                sb.append(c)
                k++
                continue
            }
            val semi = raw.indexOf(';', k)
            // The check semi - k > 10 caps a reference at nine characters between '&' and ';';
            // "&#x10FFFF;" just fits.
            if (semi < 0 || semi - k > 10) fail()
            val ref = raw.substring(k + 1, semi)
            when {
                ref == "lt" -> sb.append('<')
                ref == "gt" -> sb.append('>')
                ref == "amp" -> sb.append('&')
                ref == "quot" -> sb.append('"')
                ref == "apos" -> sb.append('\'')
                ref.startsWith("#x") -> appendCodePoint(sb, ref.drop(2).toIntOrNull(16))
                ref.startsWith("#") -> appendCodePoint(sb, ref.drop(1).toIntOrNull())
                else -> fail()
            }
            k = semi + 1
        }
        return sb.toString()
    }

    private fun appendCodePoint(sb: StringBuilder, cp: Int?) {
        // Zero, values above the Unicode range and lone surrogate code points are refused.
        if (cp == null || cp <= 0 || cp > 0x10FFFF || cp in 0xD800..0xDFFF) fail()
        if (cp < 0x10000) sb.append(cp.toChar())
        else {
            // Splits into a UTF-16 surrogate pair; for 0x1F600, c is 0xF600, giving high 0xD83D
            // and low 0xDE00.
            val c = cp - 0x10000
            sb.append((0xD800 + (c shr 10)).toChar()).append((0xDC00 + (c and 0x3FF)).toChar())
        }
    }
}
