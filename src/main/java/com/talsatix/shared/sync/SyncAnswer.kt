/*
 * What a SyncTransport hands back: the server's HTTP answer, or the reason it could not be reached.
 */
package com.talsatix.shared.sync

/** The outcome of one [SyncRequest]. */
sealed class SyncAnswer {
    /** The server answered; [etag] is its ETag header, [location] its Location header. */
    class Http(
        val status: Int,
        val contentType: String,
        val etag: String?,
        val location: String?,
        val body: String,
    ) : SyncAnswer()

    /** No answer came: the connection failed or was refused. */
    class Unreachable(val reason: UnreachableReason) : SyncAnswer()
}

/** Why a request got no answer. */
enum class UnreachableReason { CONNECTION, TIMEOUT }

/** Sends requests to the program's server; blocks, so callers run it on the `net` executor. */
fun interface SyncTransport {
    fun exchange(request: SyncRequest): SyncAnswer
}
