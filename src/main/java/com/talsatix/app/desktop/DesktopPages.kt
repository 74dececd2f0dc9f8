/*
 * The desktop host of the site pages shown in the app (Screen.Page): the app-web session and its
 * cookie jar, each page's member-or-guest load (MemberPage) in the stand-in web view, its sign-in
 * and "open in browser" actions, the unavailable sheet, and the page's photo posting.
 */
package com.talsatix.app.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talsatix.app.account.rememberPhotoPicker
import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.HostedArgs
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.PublishBarAction
import com.talsatix.app.ui.PublishTitle
import com.talsatix.app.web.AppWebSession
import com.talsatix.app.web.MemberPage
import com.talsatix.app.web.MemberPageActions
import com.talsatix.app.web.PageHolder
import com.talsatix.app.web.PostPhotoController
import com.talsatix.app.web.PostPhotoSheet
import com.talsatix.app.web.SignInGuard
import com.talsatix.app.web.WebJar
import com.talsatix.app.web.WebTimer
import com.talsatix.app.web.shownPageTitle
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.store.AccountId
import com.talsatix.shared.sync.Reachability
import com.talsatix.shared.sync.SyncTransport
import com.talsatix.stubs.webview.PhotoInput
import com.talsatix.stubs.webview.StandInWebView
import com.talsatix.stubs.webview.StandInWebViewContent
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import kotlin.random.Random

/** The page view's cookies, in memory: a restart starts without any. */
class DesktopWebJar : WebJar {
    private val cookies = ConcurrentHashMap<String, String>()

    /** Keeps a Set-Cookie line's name and value; false for a line without them. */
    override fun set(cookie: String, done: (Boolean) -> Unit) {
        val pair = cookie.substringBefore(';').split('=', limit = 2).map { it.trim() }
        if (pair.size != 2 || pair[0].isEmpty()) return done(false)
        cookies[pair[0]] = pair[1]
        done(true)
    }

    override fun dropSession() = cookies.clear()

    override fun clearAll() = cookies.clear()

    /** The Cookie header of a page request; null without cookies. */
    fun header(): String? = cookies.entries.joinToString("; ") { "${it.key}=${it.value}" }.ifEmpty { null }
}

/** One open page: its view, its load choreography, its photo posting and whether its unavailable sheet shows. */
internal class OpenPage(val view: StandInWebView, val member: MemberPage, val photos: PostPhotoController) {
    var unavailable by mutableStateOf(false)
}

/**
 * The site pages of the frame's entries, loaded from [origin] through the app-web session minted
 * for [account] (null: signed out) over [transport]; [schedule] runs the session's timers on main.
 */
internal class DesktopPages(
    private val origin: String,
    private val transport: SyncTransport,
    private val account: () -> AccountId?,
    private val net: Executor,
    private val main: Executor,
    schedule: (Long, Runnable) -> () -> Unit,
    nowMs: () -> Long,
) {
    private val log: (String) -> Unit = { line -> UiLog.i("OcWeb", line) }
    private val jar = DesktopWebJar()
    private val timer = WebTimer { delayMs, task -> schedule(delayMs, task) }
    val session = AppWebSession(transport, account, net, main, nowMs, jar, timer, log)
    private val guard = SignInGuard(nowMs)
    private val pages = PageHolder<OpenPage>()
    private val open = LinkedHashSet<String>()

    /** The page of frame entry [key], opened at [path] the first time; [signIn] and [browse] are its actions. */
    fun page(key: String, path: String, signIn: () -> Unit, browse: (String) -> Unit): OpenPage {
        pages.get(key)?.let { return it }
        val view = StandInWebView(jar::header, net, main)
        lateinit var page: OpenPage
        val actions = object : MemberPageActions {
            override fun current(): String? = view.url
            override fun load(url: String) = view.load(url)
            override fun showUnavailableSheet() { page.unavailable = true }
            override fun openInBrowser(url: String) = browse(url)
            override fun startSignIn() = signIn()
        }
        page = OpenPage(
            view,
            MemberPage(session, timer, { account() != null }, guard, actions, log),
            PostPhotoController(transport, account, SwingPhotoSource(), net, main, Random.Default, log),
        )
        pages.keep(key, page)
        open += key
        page.member.open(origin + path)
        return page
    }

    /** Keeps the pages of the entries in [keys]; the others are closed and let go. */
    fun retain(keys: Set<String>) {
        open.filter { it !in keys }.forEach { pages.get(it)?.member?.close() }
        open.retainAll(keys)
        pages.retain(keys)
    }

    /** A sign-in mints a session while pages are open (their guest loads are upgraded); a sign-out drops it. */
    fun onSession(signedIn: Boolean) {
        if (!signedIn) session.reset("SIGNED_OUT") else if (open.isNotEmpty()) session.ensure {}
    }
}

/** The site page at [path] for the frame entry in [args]. */
@Composable
internal fun DesktopPages.PageScreen(path: String, args: HostedArgs, modifier: Modifier) {
    val site = LocalSiteOpener.current
    val page = remember(args.entryKey) { page(args.entryKey, path, args.actions.signIn) { site.openUrl(it, true) } }
    val member = args.ui.session is SessionState.SignedIn
    DisposableEffect(page, member) {
        session.pageShown(member)
        onDispose { session.pageShown(false) }
    }
    PublishTitle(shownPageTitle(page.view.url?.let { URI(it).rawPath }, page.view.page?.title))
    PublishBarAction(true, OcIcon.external, ocString(OcStr.appweb_open_browser), "web.page.browser") { page.member.openInBrowser() }
    var asked by remember { mutableStateOf<PhotoInput?>(null) }
    val pick = rememberPhotoPicker { file -> asked?.let { page.photos.start(listOf(file), it.key, it.returnUrl) } }
    StandInWebViewContent(
        page.view, args.reach == Reachability.DOWN, page.member::signInAsked, { asked = it; pick() },
        modifier.ocTestId("web.page"),
    )
    PostPhotoSheet(page.photos.ui, page.photos::cancel)
    // A finished posting hands its result to the page.
    val result = page.photos.result
    LaunchedEffect(result) { if (result != null) page.photos.takeResult()?.let(page.view::load) }
    if (page.unavailable) UnavailableSheet({ page.unavailable = false }) {
        page.unavailable = false
        page.member.openInBrowser()
    }
}

/** The sheet saying the page can't be had in the app now: stay, or open it in the browser. */
@Composable
private fun UnavailableSheet(onStay: () -> Unit, onBrowser: () -> Unit) {
    OcBottomSheet(onDismissRequest = onStay) {
        Column(
            Modifier.padding(OcDimens.screenPadding).ocTestId("web.unavailable"),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            Text(ocString(OcStr.appweb_unavailable_body), color = MaterialTheme.colorScheme.onBackground)
            SearchButton(ocString(OcStr.appweb_open_browser), onBrowser, primary = true, modifier = Modifier.ocTestId("web.unavailable.browser"))
            SearchButton(ocString(OcStr.appweb_stay), onStay, modifier = Modifier.ocTestId("web.unavailable.stay"))
        }
    }
}
