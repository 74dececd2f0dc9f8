/*
 * One request to the program's server, as the shared request builders form it: who sends it, the
 * method and path (the transport adds the origin), the query, the etag held for a conditional read,
 * whether it carries the account's token, and a text or raw body.
 */
package com.talsatix.shared.sync

import com.talsatix.shared.store.AccountId

/**
 * A request that a [SyncTransport] sends. [etag] makes a GET conditional (If-None-Match); [body] is
 * sent as UTF-8 text and [rawBody] as bytes (it wins where both are set); [authenticated] adds the
 * account's bearer token.
 */
class SyncRequest(
    val who: AccountId?,
    val method: String,
    val path: String,
    val query: Map<String, String>?,
    val etag: String?,
    val authenticated: Boolean,
    val body: String? = null,
    val rawBody: ByteArray? = null,
    val contentType: String? = null,
)
