package com.talsatix.app.artwork

// Every limit below is a bound on attacker-influenceable input.
private const val MAX_DEPTH = 64

/**
 * Counted in UTF-16 chars: 1,048,576.
 */
private const val MAX_CHARS = 1024 * 1024

/** Parse SVG/XML, or null if the input is too long or refused. */
fun parseXml(input: String): XmlElement? =
    if (input.length > MAX_CHARS) {
        null
    } else {
        // Only Refused becomes null; other exceptions reach the caller.
        try {
            XmlReader(input).document()
        } catch (_: Refused) {
            null
        }
    }
