/*
 * Small readers over kotlinx-serialization's JSON element API that the discovery parsers share:
 * parse a body to an object, read typed fields leniently, and make relative URLs absolute.
 */
package com.talsatix.shared.station

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The body as a JSON object, or null when it does not parse or is not an object. */
internal fun jsonObjectOf(body: String): JsonObject? =
    try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

/** A string field; null when missing, null or not a primitive. */
internal fun JsonObject.str(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/** A whole-number field; null when missing or not a number. */
internal fun JsonObject.long(name: String): Long? =
    (this[name] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }

/** An int field; null when missing or not a number. */
internal fun JsonObject.int(name: String): Int? = long(name)?.toInt()

/** A decimal field; null when missing or not a number. */
internal fun JsonObject.double(name: String): Double? = (this[name] as? JsonPrimitive)?.doubleOrNull

/** A boolean field; false when missing. */
internal fun JsonObject.flag(name: String): Boolean = (this[name] as? JsonPrimitive)?.booleanOrNull ?: false

/** An object field, or null. */
internal fun JsonObject.obj(name: String): JsonObject? = this[name] as? JsonObject

/** The objects of an array field (other elements skipped); empty when missing. */
internal fun JsonObject.objects(name: String): List<JsonObject> =
    (this[name] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

/** The strings of an array field; empty when missing. */
internal fun JsonObject.strings(name: String): List<String> =
    (this[name] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

/** Whether [name] holds an array (a page without its list does not parse). */
internal fun JsonObject.hasArray(name: String): Boolean = this[name] is JsonArray

/** [url] made absolute against [origin] when it is a path ("/img/a.png"); null stays null. */
internal fun absoluteUrl(origin: String, url: String?): String? = when {
    url.isNullOrBlank() -> null
    url.startsWith("/") && !url.startsWith("//") -> origin.trimEnd('/') + url
    else -> url
}
