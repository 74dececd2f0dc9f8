package com.talsatix.app.share

/**
 * Percent-encoding over UTF-8 in the style of `encodeURIComponent`: `A–Z a–z 0–9 - _ . ! ~ * ' ( )`
 * stay literal; every other byte becomes uppercase `%XX`.
 */
fun uriComponent(s: String): String {
    val b = StringBuilder()
    for (byte in s.encodeToByteArray()) {
        // Kotlin bytes are signed, so mask to 0..255. For example, 'é' encodes to 0xC3 0xA9, reads
        // as -61, and becomes "%C3%A9".
        val v = byte.toInt() and 0xFF
        val keep = (v in 0x30..0x39) || (v in 0x41..0x5A) || (v in 0x61..0x7A) ||
            "-_.!~*'()".indexOf(v.toChar()) >= 0
        // High nibble, then low nibble. A space (0x20) becomes "%20".
        if (keep) b.append(v.toChar())
        else b.append('%').append("0123456789ABCDEF"[v shr 4]).append("0123456789ABCDEF"[v and 0xF])
    }
    return b.toString()
}

/**
 * True when [url] is an absolute `http(s)` URL with a host part and no spaces, backslashes or
 * control characters.
 */
fun isShareableUrl(url: String): Boolean {
    val rest = when {
        url.startsWith("https://", ignoreCase = true) -> url.substring(8)
        url.startsWith("http://", ignoreCase = true) -> url.substring(7)
        else -> return false
    }
    if (rest.isEmpty()) return false
    val first = rest[0]
    if (first == '/' || first == '?' || first == '#') return false
    // The whole URL is scanned, scheme included.
    return url.none { it.isISOControl() || it == ' ' || it == '\\' }
}

/**
 * Resolve [url] to a target composition URL for [target], or `null` when it is not shareable
 * ([isShareableUrl]). An empty [title] falls back to the app name; a null or empty [text] falls
 * back to the title.
 */
fun shareTargetUrl(target: ShareTarget, title: String, text: String?, url: String): String? {
    if (!isShareableUrl(url)) return null
    val t = title.ifEmpty { "TalsaTix" }
    val body = text?.takeIf { it.isNotEmpty() } ?: t
    val u = uriComponent(url)
    val bt = uriComponent(body)
    return when (target) {
        ShareTarget.X -> "https://x.com/intent/post?text=" + bt + "&url=" + u
        ShareTarget.FACEBOOK -> "https://www.facebook.com/sharer/sharer.php?u=" + u
        // The URL travels inside the single text parameter, joined to the body by a space.
        ShareTarget.WHATSAPP -> "https://wa.me/?text=" + uriComponent("$body $url")
        ShareTarget.LINKEDIN -> "https://www.linkedin.com/sharing/share-offsite/?url=" + u
        ShareTarget.REDDIT -> "https://www.reddit.com/submit?url=" + u + "&title=" + uriComponent(t)
        ShareTarget.TELEGRAM -> "https://t.me/share/url?url=" + u + "&text=" + bt
        // The mail body is the text, a blank line, then the URL, all encoded as one component.
        ShareTarget.EMAIL -> "mailto:?subject=" + uriComponent(t) + "&body=" + uriComponent("$body\n\n$url")
    }
}
