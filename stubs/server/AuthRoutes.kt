/*
 * Stands in for the sign-in service: starting a device sign-in, a plain sign-in page that
 * approves the seed's test account and sends code and state back to the app's return address,
 * the code-for-token exchange (PKCE S256, device limit), the session check and the revoke; and
 * the signed-in account's notification inbox (paged list, mark read). Flows, codes, devices and
 * read marks are kept in memory.
 */
package com.talsatix.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The sign-in stand-in's routes. */
object AuthRoutes : StubRoutes {
    private class Flow(val redirect: String, val state: String, val challenge: String, val device: String, val expiresAtMs: Long)
    private class Grant(val flow: Flow, val account: String)

    override fun answer(req: StubRequest, seed: Seed): StubAnswer? {
        val flows = seed.state("auth.flows") { ConcurrentHashMap<String, Flow>() }
        val codes = seed.state("auth.codes") { ConcurrentHashMap<String, Grant>() }
        // Device token -> device name, for the signed-in devices.
        val devices = seed.state("auth.devices") { ConcurrentHashMap<String, String>() }
        val config = seed.json("auth").jsonObject
        return when ("${req.method} ${req.path}") {
            "POST /api/v2/auth/device/start" -> {
                val body = bodyOf(req) ?: return error(400, "invalid_request")
                val redirect = body.text("redirect_uri")
                val state = body.text("state")
                val challenge = body.text("code_challenge")
                // Only a loopback receiver on this machine may take the code.
                if (redirect == null || !redirect.startsWith("http://127.0.0.1:") || state.isNullOrEmpty() ||
                    challenge.isNullOrEmpty() || body.text("code_challenge_method") != "S256"
                ) return error(400, "invalid_request")
                val seconds = config["flow_seconds"]?.jsonPrimitive?.int ?: 600
                val id = UUID.randomUUID().toString()
                flows[id] = Flow(redirect, state, challenge, body.text("device_name") ?: "Device",
                    System.currentTimeMillis() + seconds * 1000L)
                StubAnswer.json(buildJsonObject {
                    put("authorize_url", "/auth/device/authorize?flow=$id")
                    put("expires_in", seconds)
                })
            }
            "GET /auth/device/authorize" -> {
                val flow = req.query["flow"]?.let { flows.remove(it) }
                if (flow == null || flow.expiresAtMs < System.currentTimeMillis()) {
                    return page(400, "This sign-in link has expired. Start again from the app.")
                }
                val account = config["account"]!!.jsonObject
                val code = UUID.randomUUID().toString()
                codes[code] = Grant(flow, account.text("id")!!)
                val target = flow.redirect + (if ('?' in flow.redirect) "&" else "?") +
                    "code=" + enc(code) + "&state=" + enc(flow.state)
                page(302, "Signed in as ${account.text("display_name")}. Returning to the app…", mapOf("Location" to target))
            }
            "POST /api/v2/auth/device/token" -> {
                val body = bodyOf(req) ?: return error(400, "invalid_request")
                val grant = body.text("code")?.let { codes.remove(it) } ?: return error(400, "invalid_grant")
                val verifier = body.text("code_verifier") ?: return error(400, "invalid_grant")
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
                if (challenge != grant.flow.challenge || body.text("redirect_uri") != grant.flow.redirect ||
                    grant.flow.expiresAtMs < System.currentTimeMillis()
                ) return error(400, "invalid_grant")
                val limit = config["device_limit"]?.jsonPrimitive?.int ?: 5
                val used = devices.keys.count { seed.tokens[it] == grant.account }
                if (used >= limit) return error(403, "DEVICE_LIMIT")
                val token = seed.issueToken(grant.account)
                devices[token] = grant.flow.device
                StubAnswer.json(sessionOf(seed, config, grant.flow.device, buildMap { put("access_token", token) }))
            }
            "GET /api/v2/auth/device/session" -> {
                val token = req.headers["authorization"]?.substringAfter(' ')?.trim()
                val device = token?.let { devices[it] }
                if (req.account == null || device == null) return error(401, "invalid_token")
                StubAnswer.json(sessionOf(seed, config, device, mapOf("notice" to null)))
            }
            "POST /api/v2/auth/device/revoke" -> {
                val token = bodyOf(req)?.text("token") ?: return error(400, "invalid_request")
                // Like a token revocation endpoint: an unknown token is already revoked.
                seed.tokens.remove(token)
                devices.remove(token)
                StubAnswer.json(buildJsonObject { })
            }
            "GET /api/v2/inbox" -> {
                val account = req.account ?: return error(401, "invalid_token")
                val items = config["inbox"]!!.jsonArray.map { it.jsonObject }
                val read = readMarks(seed, account)
                val size = config["inbox_page"]?.jsonPrimitive?.int ?: 20
                val from = req.query["cursor"]?.toIntOrNull()?.coerceIn(0, items.size) ?: 0
                val to = minOf(from + size, items.size)
                StubAnswer.json(buildJsonObject {
                    put("items", JsonArray(items.subList(from, to).map { i ->
                        JsonObject(i + ("read" to JsonPrimitive(i.text("id") in read)))
                    }))
                    put("next", if (to < items.size) to.toString() else null)
                    put("unread", items.count { it.text("id") !in read })
                })
            }
            "POST /api/v2/inbox/read" -> {
                val account = req.account ?: return error(401, "invalid_token")
                val body = bodyOf(req) ?: return error(400, "invalid_request")
                val ids = config["inbox"]!!.jsonArray.mapNotNull { it.jsonObject.text("id") }
                val read = readMarks(seed, account)
                val id = body.text("id")
                when {
                    id != null -> if (id in ids) read += id else return error(404, "not_found")
                    body.text("all") == "true" -> read += ids
                    else -> return error(400, "invalid_request")
                }
                StubAnswer.json(buildJsonObject { put("unread", ids.count { it !in read }) })
            }
            else -> null
        }
    }

    private fun readMarks(seed: Seed, account: String): MutableSet<String> =
        seed.state("inbox.read.$account") { ConcurrentHashMap.newKeySet<String>() }

    /** The session answer: the account as its profile stands now (name, username and photo). */
    private fun sessionOf(seed: Seed, config: JsonObject, device: String, extra: Map<String, String?>): JsonElement =
        buildJsonObject {
            extra.forEach { (k, v) -> if (v == null) put(k, JsonNull) else put(k, v) }
            put("device_name", device)
            val account = config["account"]!!.jsonObject
            val profile = AccountRoutes.profileOf(seed, account.text("id")!!)
            put("account", JsonObject(account + mapOf(
                "display_name" to JsonPrimitive(profile["name"]),
                "username" to JsonPrimitive(profile["username"]),
                "image" to JsonPrimitive(profile["avatarUrl"]),
            )))
        }

    private fun bodyOf(req: StubRequest): JsonObject? =
        runCatching { Json.parseToJsonElement(req.text).jsonObject }.getOrNull()

    private fun JsonObject.text(name: String): String? =
        runCatching { this[name]?.jsonPrimitive?.contentOrNull }.getOrNull()

    private fun error(status: Int, code: String) = StubAnswer.json(buildJsonObject { put("error", code) }, status)

    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    private fun page(status: Int, text: String, headers: Map<String, String> = emptyMap()): StubAnswer {
        val escaped = text.replace("&", "&amp;").replace("<", "&lt;")
        val html = "<!doctype html><meta charset=\"utf-8\"><title>Sign in</title><p>$escaped</p>"
        return StubAnswer(status, html.toByteArray(Charsets.UTF_8), "text/html; charset=utf-8", headers)
    }
}
