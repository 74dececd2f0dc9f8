/*
 * Stands in for the embedded web view the in-app site pages need (the desktop has no renderer):
 * it loads the page over HTTP with the site's cookies and shows the page's title, its plain text
 * and its images, with a button for the page's photo upload (a file input) and one for its
 * sign-in link where the page has them. No layout, styles, scripts or in-page links.
 */
package com.talsatix.stubs.webview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.Executor

/** A page's photo upload: the page's [key] for the run and the absolute address it returns to. */
class PhotoInput(val key: String, val returnUrl: String)

/** A loaded page as the stand-in shows it; [signIn] when the page links to the site's sign-in. */
class StandInPage(
    val title: String?,
    val text: String,
    val images: List<String>,
    val photos: PhotoInput?,
    val signIn: Boolean,
)

/**
 * The view: [load] reads a page on [net] with the cookies [cookies] gives (a Cookie header) and
 * publishes it on [main]; a later load wins over an earlier one still under way.
 */
class StandInWebView(
    private val cookies: () -> String?,
    private val net: Executor,
    private val main: Executor,
) {
    /** The address last loaded. */
    var url: String? by mutableStateOf(null)
        private set

    /** The page at [url] once read; null while loading or after a failure. */
    var page: StandInPage? by mutableStateOf(null)
        private set

    /** The last load got no page (no answer, or not 200). */
    var failed by mutableStateOf(false)
        private set

    private var loads = 0

    fun load(url: String) {
        val mine = ++loads
        this.url = url
        page = null
        failed = false
        net.execute {
            val read = try {
                read(url)
            } catch (_: Exception) {
                null
            }
            main.execute {
                if (mine != loads) return@execute
                if (read == null) failed = true else page = read
            }
        }
    }

    private fun read(url: String): StandInPage? {
        val request = HttpRequest.newBuilder(URI.create(url.substringBefore('#')))
            .header("Accept", "text/html").timeout(Duration.ofSeconds(20))
        cookies()?.let { request.header("Cookie", it) }
        val answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString())
        return if (answer.statusCode() == 200) parse(answer.uri().toString(), answer.body()) else null
    }

    private companion object {
        val client: HttpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10)).build()
        val TITLE = Regex("<title>(.*?)</title>", RegexOption.IGNORE_CASE)
        val HIDDEN = Regex("<(title|script|style)\\b.*?</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val BREAK = Regex("<(br|/p|/h\\d|/li|/div)\\b[^>]*>", RegexOption.IGNORE_CASE)
        val TAG = Regex("<[^>]*>")
        val IMAGE = Regex("<img\\b[^>]*\\bsrc=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        val LINK = Regex("<a\\b[^>]*\\bhref=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        val FILE = Regex("<input\\b[^>]*\\btype=\"file\"[^>]*>", RegexOption.IGNORE_CASE)

        /** The page's title, text, images, photo upload and sign-in link, addresses made absolute against [url]. */
        fun parse(url: String, html: String): StandInPage {
            val base = URI.create(url)
            val text = HIDDEN.replace(html, "").replace(BREAK, "\n").replace(TAG, "")
                .lines().map { decode(it).trim() }.filter { it.isNotEmpty() }.joinToString("\n")
            val photos = FILE.find(html)?.value?.let { input ->
                fun attr(name: String) = Regex("\\b$name=\"([^\"]*)\"").find(input)?.groupValues?.get(1)?.let(::decode)
                val key = attr("data-key") ?: return@let null
                PhotoInput(key, base.resolve(attr("data-return") ?: url).toString())
            }
            return StandInPage(
                TITLE.find(html)?.groupValues?.get(1)?.let(::decode),
                text,
                IMAGE.findAll(html).map { base.resolve(decode(it.groupValues[1])).toString() }.toList(),
                photos,
                LINK.findAll(html).any { base.resolve(decode(it.groupValues[1])).path == "/signin" },
            )
        }

        fun decode(s: String): String = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&#39;", "'").replace("&amp;", "&")
    }
}

/**
 * What [view] shows: "Loading…", a failure (offline when [offline]) with Retry, or the page with
 * its sign-in ([onSignIn]) and photo upload ([onPhotos]) buttons.
 */
@Composable
fun StandInWebViewContent(
    view: StandInWebView,
    offline: Boolean,
    onSignIn: () -> Unit,
    onPhotos: (PhotoInput) -> Unit,
    modifier: Modifier = Modifier,
) {
    val page = view.page
    val ink = MaterialTheme.colorScheme.onBackground
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        when {
            view.failed -> {
                Text(ocString(if (offline) OcStr.web_offline_title else OcStr.web_error_title), style = MaterialTheme.typography.titleMedium, color = ink)
                if (offline) Text(ocString(OcStr.web_offline_body), color = ink)
                SearchButton(ocString(OcStr.web_retry), { view.url?.let(view::load) })
            }
            page == null -> Text(ocString(OcStr.web_loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> {
                page.title?.let { Text(it, style = MaterialTheme.typography.headlineSmall, color = ink) }
                Text(page.text, style = MaterialTheme.typography.bodyLarge, color = ink)
                page.images.forEach { Artwork(it, null, Modifier.size(160.dp)) }
                if (page.signIn) SearchButton(ocString(OcStr.you_sign_in), onSignIn, modifier = Modifier.ocTestId("web.page.signin"))
                page.photos?.let { p ->
                    SearchButton(ocString(OcStr.post_photos_choose), { onPhotos(p) }, modifier = Modifier.ocTestId("web.photos.choose"))
                }
            }
        }
    }
}
