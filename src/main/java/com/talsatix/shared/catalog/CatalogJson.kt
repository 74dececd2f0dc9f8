/*
 * Small readers over kotlinx-serialization's JSON elements that the catalogue parsers share, and
 * the rule that makes a server path absolute against the origin.
 */
package com.talsatix.shared.catalog

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/** [body] as a JSON object; null when it does not parse or is not an object. */
internal fun jsonObjectOf(body: String): JsonObject? =
    try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (e: IllegalArgumentException) {
        null
    }

/** The non-blank string under [key], or null. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull?.takeIf { it.isNotBlank() }

/** The whole number under [key] (also from a numeric string), or null. */
internal fun JsonObject.long(key: String): Long? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.let { it.longOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toLong() }

/** The boolean under [key], or null. */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.booleanOrNull

/** The object under [key], or null. */
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

/** The objects of the array under [key]; empty when there is none. Non-objects are skipped. */
internal fun JsonObject.objects(key: String): List<JsonObject> =
    (this[key] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/**
 * [url] made absolute: a full `http(s)://` URL stays, `/path` is joined to [origin], anything else
 * relative gets a slash between. Null for null or blank.
 */
internal fun absolute(origin: String, url: String?): String? = when {
    url.isNullOrBlank() -> null
    url.startsWith("https://") || url.startsWith("http://") -> url
    url.startsWith("/") -> origin.trimEnd('/') + url
    else -> origin.trimEnd('/') + "/" + url
}
