/*
 * The desktop receiver of the sign-in return link: a listener on 127.0.0.1 that takes the code and
 * state the sign-in page sends back, hands them to the app as a ReturnLink, and shows the browser
 * a plain page saying how the sign-in went.
 */
package com.talsatix.app.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.talsatix.ui.auth.ReturnLink
import com.talsatix.ui.strings.OcStr
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Listens on a free loopback port. [onLink] receives each return (with [ReturnLink.VIA_LINK]);
 * [text] gives the page's strings in the app's language.
 */
class SignInReturn(
    private val onLink: (ReturnLink) -> Unit,
    private val text: (OcStr) -> String,
) {
    private var server: HttpServer? = null

    /** Starts listening and returns the address the sign-in page returns to. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext(PATH) { exchange -> exchange.use(::answer) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}$PATH"
    }

    /** Stops listening. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestMethod != "GET" || exchange.requestURI.path != PATH) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val query = queryOf(exchange.requestURI.rawQuery)
        val code = query["code"]
        val state = query["state"]
        // A return without a code is a declined or cancelled sign-in; the session still hears it,
        // so the pending sign-in ends.
        if (state != null) onLink(ReturnLink(code, state, ReturnLink.VIA_LINK))
        val message = when {
            state == null -> OcStr.desktop_sign_in_return_failed
            code == null -> OcStr.desktop_sign_in_return_cancelled
            else -> OcStr.desktop_sign_in_return_done
        }
        val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(text(OcStr.desktop_sign_in_return_title))}</title></head>" +
            "<body><h1>${esc(text(OcStr.desktop_sign_in_return_title))}</h1><p>${esc(text(message))}</p></body></html>"
        val body = html.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun queryOf(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val eq = pair.indexOf('=')
            val name = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), Charsets.UTF_8)
            name to (if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), Charsets.UTF_8))
        }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private companion object {
        const val PATH = "/sign-in/return"
    }
}
