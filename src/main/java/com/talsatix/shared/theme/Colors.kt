/*
 * The colour tokens as ARGB values: the app palette, the generated book covers' palettes and
 * each wave's gradient pair.
 */
package com.talsatix.shared.theme

/** One palette's tokens, each an ARGB colour. */
data class OcColors(
    val ground: Long,
    val surface: Long,
    val surfaceRaised: Long,
    val surfaceHigh: Long,
    val text: Long,
    val textMuted: Long,
    val accent: Long,
    val onAccent: Long,
    val accentAlt: Long,
    val accentText: Long,
    val highlight: Long,
    val liveText: Long,
    val border: Long,
    val borderStrong: Long,
)

/** The app's palettes. */
object OcThemes {
    /** The dark, low-glare palette the app uses. */
    val dim = OcColors(
        ground = 0xFF111318,
        surface = 0xFF181B21,
        surfaceRaised = 0xFF20242C,
        surfaceHigh = 0xFF2A2F38,
        text = 0xFFECEEF2,
        textMuted = 0xFFA3A9B5,
        accent = 0xFF5B8CFF,
        onAccent = 0xFF0B1020,
        accentAlt = 0xFF9A7BFF,
        accentText = 0xFF8FB0FF,
        highlight = 0xFF2C3A5C,
        liveText = 0xFFFF6B6B,
        border = 0xFF2E333D,
        borderStrong = 0xFF4A5160,
    )
}

/** Generated book covers: gradient palettes (start, end, accent), the title ink and the spine. */
object BookCoverColors {
    val palettes: List<Triple<Long, Long, Long>> = listOf(
        Triple(0xFF2B3A67, 0xFF496A81, 0xFFF2C14E),
        Triple(0xFF5C2A3D, 0xFF9E4F5E, 0xFFF7D08A),
        Triple(0xFF1F4E4A, 0xFF3C8D7F, 0xFFE8E3C9),
        Triple(0xFF3D2C5C, 0xFF7050A0, 0xFFFFC9A8),
        Triple(0xFF4A3B1F, 0xFF8C6A32, 0xFFF4E6C1),
        Triple(0xFF233047, 0xFF6B7A99, 0xFFFF8C69),
        Triple(0xFF3B1F2B, 0xFF7A3E5A, 0xFFB8E0D2),
        Triple(0xFF1E3A2B, 0xFF557A4F, 0xFFF0E68C),
    )
    val ink: Long = 0xFFFDFBF7
    val spine: Long = 0x33000000
}

/** Each wave's gradient (from, to), by wave id, in the waves' order. */
object WaveColors {
    val byId: Map<String, Pair<Long, Long>> = linkedMapOf(
        "pulse" to (0xFFFF5F6D to 0xFFFFC371),
        "hype" to (0xFFF83600 to 0xFFF9D423),
        "flow" to (0xFF00C6FF to 0xFF0072FF),
        "voices" to (0xFF8E2DE2 to 0xFF4A00E0),
        "passport" to (0xFF11998E to 0xFF38EF7D),
        "roots" to (0xFFB06AB3 to 0xFF4568DC),
        "uncharted" to (0xFF434343 to 0xFF7F8C8D),
    )
}
