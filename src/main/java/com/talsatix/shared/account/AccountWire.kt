/*
 * The account screens' wire helpers: the JSON object of a body, a text field of it, and the error
 * code a refusal carries.
 */
package com.talsatix.shared.account

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull

/** The body as a JSON object, or null when it is not one. */
internal fun jsonObjectOf(body: String): JsonObject? =
    try {
        Json.parseToJsonElement(body) as? JsonObject
    } catch (_: Exception) {
        null
    }

/** The text of [key], or null when it is absent, null or not a primitive. */
internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** The error code of a refusal body `{"error": "CODE"}`; null when the body carries none. */
internal fun wireErrorCode(body: String): String? = jsonObjectOf(body)?.text("error")
