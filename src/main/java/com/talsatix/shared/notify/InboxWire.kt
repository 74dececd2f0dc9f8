/*
 * The notification inbox on the server: the requests that read a page of it and mark items read,
 * and the reading of a page.
 */
package com.talsatix.shared.notify

import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.SyncRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** One page of the inbox: its [items], the [next] page's cursor (null at the end), the [unread] count. */
data class InboxPage(val items: List<InboxItem>, val next: String?, val unread: Int)

/** Requests and answers of the inbox. */
object InboxWire {
    /** GET /api/v2/inbox with [who]'s token; parameter `cursor` ([cursor] of the page, none for the first). */
    fun inboxRequest(who: AccountId, cursor: String?): SyncRequest =
        SyncRequest(who, "GET", "/api/v2/inbox", cursor?.let { mapOf("cursor" to it) }, null, true)

    /** POST /api/v2/inbox/read with [who]'s token, JSON body `{"id": "<id>"}`, or `{"all": true}` when [id] is null. */
    fun markReadRequest(who: AccountId, id: String?): SyncRequest {
        val body = buildJsonObject { if (id != null) put("id", id) else put("all", true) }
        return SyncRequest(who, "POST", "/api/v2/inbox/read", null, null, true, body = body.toString(), contentType = "application/json")
    }

    /**
     * Reads `{"items": [{"id", "title", "action_url", "created_at" (epoch ms), "read"}],
     * "next": "<cursor>" | null, "unread": <count>}`; an item without id or title is skipped.
     */
    fun readInbox(body: String): InboxPage? {
        val o = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull() ?: return null
        val items = runCatching { o["items"]!!.jsonArray }.getOrNull() ?: return null
        return InboxPage(
            items.mapNotNull { e ->
                val i = e as? JsonObject ?: return@mapNotNull null
                InboxItem(
                    id = i.text("id") ?: return@mapNotNull null,
                    title = i.text("title") ?: return@mapNotNull null,
                    actionUrl = i.text("action_url"),
                    createdAtMs = runCatching { i["created_at"]?.jsonPrimitive?.longOrNull }.getOrNull() ?: 0L,
                    read = runCatching { i["read"]?.jsonPrimitive?.booleanOrNull }.getOrNull() ?: false,
                )
            },
            o.text("next"),
            runCatching { o["unread"]?.jsonPrimitive?.intOrNull }.getOrNull() ?: 0,
        )
    }

    private fun JsonObject.text(name: String): String? =
        runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
}
