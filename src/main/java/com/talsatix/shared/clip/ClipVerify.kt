/*
 * The position check of a virtual clip: a served file may differ from the one the clip was cut
 * from (ads put in), so before playing, a short capture of the served audio is matched against
 * the clip's reference outline to find the offset; plus the viewer's small rules (progress,
 * the estimate "around here", the backdrop colour and the quote size).
 */
package com.talsatix.shared.clip

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.net.URI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The loudness outline of the reference audio around a clip: [levels] one per [frameMs], the
 * first at [startMs] relative to the clip's start (negative: before it).
 */
class ReferenceEnvelope(val startMs: Long, val frameMs: Int, val levels: FloatArray)

/** A parsed outline file. */
class Outline(val envelope: ReferenceEnvelope)

/** A captured span of the served audio as loudness levels, one per [frameMs]. */
class Capture(val frameMs: Int, val levels: FloatArray)

/** The span to capture, in the served file's media time. */
data class CaptureSpec(val fromMs: Long, val toMs: Long)

/** Where a capture best matched: the served file's offset from the reference, and how well (0..1). */
data class Alignment(val offsetMs: Long, val match: Float)

/** How a verify ended. */
enum class VerifyResult { VERIFIED, TIMEOUT, UNRESOLVED }

/** What main playback did when the viewer handed it back. */
enum class MainResume { RESUME, STAY, NONE }

/** Whether a media URL may carry dynamically inserted ads (so its times can move). */
enum class DaiClass { STATIC, DYNAMIC }

/** What to do with a loaded clip source. */
sealed class Decision {
    /** The times hold: play at once. */
    data object Play : Decision()

    /** The times may have moved and there is no outline to check: show the estimate. */
    data class Unresolved(val deltaMs: Long) : Decision()

    /** Check the offset first, trying [candidates] with captures of [windowMs]. */
    data class Verify(val candidates: List<Long>, val windowMs: Long, val deltaMs: Long) : Decision()
}

/** Lengths this close count as the same file. */
private const val SAME_LENGTH_MS = 500L

/** How much served audio one verify capture takes. */
private const val VERIFY_WINDOW_MS = 6_000L

/** The least match an alignment needs to be accepted. */
private const val ACCEPT_MATCH = 0.7f

/**
 * Reads an outline file: UTF-8 JSON `{"startMs", "frameMs", "levels": [number]}`. Null when it
 * does not parse, the frame is not positive or there are no levels.
 */
fun parseOutline(bytes: ByteArray): Outline? {
    val o = runCatching { Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject }.getOrNull() ?: return null
    val frame = (o["frameMs"] as? JsonPrimitive)?.intOrNull?.takeIf { it > 0 } ?: return null
    val arr = o["levels"] as? JsonArray ?: return null
    val levels = arr.mapNotNull { (it as? JsonPrimitive)?.floatOrNull }
    if (levels.isEmpty() || levels.size != arr.size) return null
    return Outline(ReferenceEnvelope((o["startMs"] as? JsonPrimitive)?.longOrNull ?: 0L, frame, levels.toFloatArray()))
}

/** The outline URL to fetch: only an absolute http(s) URL; null otherwise. */
fun outlineFetchUrl(outlineUrl: String?): String? {
    val u = outlineUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val scheme = runCatching { URI(u).scheme }.getOrNull()?.lowercase()
    return if (scheme == "http" || scheme == "https") u else null
}

/** Query keys and path parts that mark a URL served through dynamic ad insertion. */
private val DAI_MARKS = listOf("/dai/", "/ad-insert", "dai=", "ad_insert=", "awcollectionid=", "aw_0_")

/** DYNAMIC when [href] carries a dynamic ad insertion mark, else STATIC. */
fun daiClass(href: String): DaiClass {
    val h = href.lowercase()
    return if (DAI_MARKS.any { it in h }) DaiClass.DYNAMIC else DaiClass.STATIC
}

/**
 * The gate for a loaded source of [durationMs]. Same length as the reference: play. A static
 * file whose lengths cannot be compared: play. Otherwise check the offset when there is an
 * outline (first the length difference, then no offset), else the times stay unresolved.
 */
fun clipDecision(durationMs: Long?, source: ClipSource, hasOutline: Boolean, dai: DaiClass): Decision {
    val ref = source.refDurationMs
    val delta = if (durationMs != null && ref != null) durationMs - ref else 0L
    val comparable = durationMs != null && ref != null
    if (comparable && abs(delta) <= SAME_LENGTH_MS) return Decision.Play
    if (!comparable && dai == DaiClass.STATIC) return Decision.Play
    if (!hasOutline) return Decision.Unresolved(delta)
    return Decision.Verify(listOf(delta, 0L).distinct(), VERIFY_WINDOW_MS, delta)
}

/** The capture for [candidate] offset: [windowMs] of served audio from the clip's start plus the offset. */
fun captureSpec(startMs: Long, candidate: Long, windowMs: Long): CaptureSpec {
    val from = (startMs + candidate).coerceAtLeast(0)
    return CaptureSpec(from, from + windowMs)
}

/**
 * Matches [capture] (taken at [candidate] offset) against the outline: the reference time whose
 * levels correlate best with the capture gives the offset (candidate minus that time). Null when
 * the frames differ or the capture does not fit in the outline.
 */
fun align(capture: Capture, envelope: ReferenceEnvelope, candidate: Long): Alignment? {
    if (capture.frameMs != envelope.frameMs) return null
    val n = capture.levels.size
    val ref = envelope.levels
    if (n < 2 || ref.size < n) return null
    var best = -1f
    var bestAt = 0
    for (at in 0..ref.size - n) {
        val m = correlation(capture.levels, ref, at)
        if (m > best) {
            best = m
            bestAt = at
        }
    }
    val refTime = envelope.startMs + bestAt.toLong() * envelope.frameMs
    return Alignment(candidate - refTime, best.coerceAtLeast(0f))
}

/** The verify score of an alignment, 0..100; 0 without one. */
fun verifyScore(alignment: Alignment?): Int = ((alignment?.match ?: 0f) * 100).toInt()

/** The offset to play at when [alignment] matches well enough; null otherwise. */
fun acceptedOffset(alignment: Alignment?): Long? = alignment?.takeIf { it.match >= ACCEPT_MATCH }?.offsetMs

/** The estimated position of the clip in the served file: its start moved by [deltaMs], within the file. */
fun aroundMs(startMs: Long, deltaMs: Long, durationMs: Long?): Long {
    val at = (startMs + deltaMs).coerceAtLeast(0)
    return if (durationMs != null && durationMs > 0) at.coerceAtMost(durationMs) else at
}

/** How far [positionMs] is between [startMs] and [endMs], 0..1; 0 for an empty span. */
fun clipProgress(positionMs: Long, startMs: Long, endMs: Long): Float {
    if (endMs <= startMs) return 0f
    return ((positionMs - startMs).toFloat() / (endMs - startMs)).coerceIn(0f, 1f)
}

/** The text contrast the backdrop keeps with every text colour. */
private const val TEXT_CONTRAST = 4.5

/**
 * The viewer's backdrop (ARGB): the clip's [tint] ("#rrggbb") mixed into [ground], as strong as
 * it can be while every colour in [texts] keeps a 4.5:1 contrast; [ground] without a usable tint.
 */
fun clipBackdrop(ground: Long, tint: String?, texts: List<Long>): Long {
    val t = tint?.removePrefix("#")?.takeIf { it.length == 6 }?.toLongOrNull(16) ?: return ground
    val tintArgb = 0xFF000000L or t
    var share = 0.6f
    while (share > 0f) {
        val mixed = mix(ground, tintArgb, share)
        if (texts.all { contrast(mixed, it) >= TEXT_CONTRAST }) return mixed
        share -= 0.1f
    }
    return ground
}

/** The largest quote size the stage starts from, by quote length: shorter quotes start bigger. */
fun quoteStartSp(length: Int): Int = when {
    length <= 60 -> 34
    length <= 120 -> 28
    length <= 200 -> 24
    else -> 20
}

/** The size from [startSp] down to [minSp] (in 1 sp steps) at which [fits] first holds; [minSp] when none does. */
fun fitQuoteSp(startSp: Int, minSp: Int, fits: (Int) -> Boolean): Int {
    var sp = startSp
    while (sp > minSp) {
        if (fits(sp)) return sp
        sp--
    }
    return minSp
}

private fun correlation(a: FloatArray, b: FloatArray, at: Int): Float {
    val n = a.size
    var ma = 0.0
    var mb = 0.0
    for (i in 0 until n) {
        ma += a[i]
        mb += b[at + i]
    }
    ma /= n
    mb /= n
    var num = 0.0
    var da = 0.0
    var db = 0.0
    for (i in 0 until n) {
        val x = a[i] - ma
        val y = b[at + i] - mb
        num += x * y
        da += x * x
        db += y * y
    }
    if (da == 0.0 || db == 0.0) return 0f
    return (num / sqrt(da * db)).toFloat()
}

private fun channel(argb: Long, shift: Int): Int = ((argb shr shift) and 0xFF).toInt()

private fun mix(base: Long, over: Long, share: Float): Long {
    fun c(shift: Int) = (channel(base, shift) * (1 - share) + channel(over, shift) * share).toInt().coerceIn(0, 255).toLong()
    return (0xFFL shl 24) or (c(16) shl 16) or (c(8) shl 8) or c(0)
}

private fun luminance(argb: Long): Double {
    fun lin(v: Int): Double {
        val s = v / 255.0
        return if (s <= 0.03928) s / 12.92 else ((s + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * lin(channel(argb, 16)) + 0.7152 * lin(channel(argb, 8)) + 0.0722 * lin(channel(argb, 0))
}

private fun contrast(a: Long, b: Long): Double {
    val la = luminance(a)
    val lb = luminance(b)
    return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
}
