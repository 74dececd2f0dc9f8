/*
 * Skip lengths and playback speeds: the choices, their stored form and the text that shows them.
 */
package com.talsatix.shared.player

/** The skip-back choices, in seconds. */
val SKIP_BACK_CHOICES: List<Int> = listOf(5, 10, 15, 30, 45, 60)

/** The skip-forward choices, in seconds. */
val SKIP_FORWARD_CHOICES: List<Int> = listOf(10, 15, 30, 45, 60, 90)

private const val DEFAULT_BACK_S = 15
private const val DEFAULT_FORWARD_S = 30

/** The skip lengths in force, in seconds. */
data class SkipLengths(val back: Int = DEFAULT_BACK_S, val forward: Int = DEFAULT_FORWARD_S)

/** The stored skip-back value as seconds; anything that is not one of the choices gives 15. */
fun parseSkipBack(value: String?): Int = parseSkip(value, SKIP_BACK_CHOICES, DEFAULT_BACK_S)

/** The stored skip-forward value as seconds; anything that is not one of the choices gives 30. */
fun parseSkipForward(value: String?): Int = parseSkip(value, SKIP_FORWARD_CHOICES, DEFAULT_FORWARD_S)

/** The stored form of a skip length: its seconds as a plain number ("15"). */
fun formatSkip(seconds: Int): String = seconds.toString()

/** The skip length on a skip disc: the seconds alone ("15", "90"). */
fun skipLabel(seconds: Int): String = seconds.toString()

/** The skip length written out as minutes and seconds ("0:15", "1:30"). */
fun skipLong(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

private fun parseSkip(value: String?, choices: List<Int>, default: Int): Int =
    value?.trim()?.toIntOrNull()?.takeIf { it in choices } ?: default

/** The speed choices, slowest first. */
val SPEED_STEPS: List<Float> = listOf(0.8f, 1.0f, 1.2f, 1.5f, 1.8f, 2.0f, 2.5f, 3.0f)

/** A speed in its fixed form, two decimals with a point ("1.50"), for logs and settings. */
fun formatSpeed(speed: Float): String {
    val hundredths = Math.round(speed * 100)
    return "${hundredths / 100}.${(hundredths % 100).toString().padStart(2, '0')}"
}

/** A speed as shown: its shortest decimal form ("1", "1.5", "1.25"). */
fun speedText(speed: Float): String = formatSpeed(speed).trimEnd('0').trimEnd('.')
