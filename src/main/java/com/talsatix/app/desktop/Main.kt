/*
 * The program's start: reads the runtime settings, builds the app graph and the sign-in return
 * receiver, and opens the window with every composition local the screens read, around AppFrame.
 */
package com.talsatix.app.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.talsatix.app.account.LocalPhotoPicker
import com.talsatix.app.account.PhotoPicker
import coil3.ImageLoader
import com.talsatix.app.artwork.artworkLoader
import com.talsatix.app.theme.TalsaTixTheme
import com.talsatix.app.ui.AppFrame
import com.talsatix.app.home.LocalHomeSlots
import com.talsatix.app.library.LocalLibrarySlots
import com.talsatix.app.player.LocalRecordSlot
import com.talsatix.app.player.LocalRecordingPillAction
import com.talsatix.app.player.LocalRingSpectrum
import com.talsatix.app.player.LocalVolumeControl
import com.talsatix.app.search.LocalLocalSearch
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.LocalSheetHost
import com.talsatix.app.ui.LocalStationBadges
import com.talsatix.app.ui.YouActions
import com.talsatix.app.ui.rememberSheetHostState
import com.talsatix.ui.auth.AuthController
import com.talsatix.ui.icons.LocalOcIcons
import com.talsatix.ui.locale.JvmOcLocale
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.log.UiLogSink
import com.talsatix.ui.platform.LocalDeviceSettings
import com.talsatix.ui.platform.LocalOcBack
import com.talsatix.ui.platform.LocalScreenWidthDp
import com.talsatix.ui.platform.LocalServerOrigin
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.DesktopOcStrings
import com.talsatix.ui.strings.LocalOcStrings
import com.talsatix.ui.strings.OcLocales
import com.talsatix.ui.strings.OcStr
import java.awt.ComponentOrientation
import java.io.File
import java.util.Locale
import java.util.concurrent.Executor
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/** The running program: its graph, the sign-in receiver and the pieces the window provides. */
internal class DesktopApp(
    origin: String,
    home: File,
    main: Executor = Executor { SwingUtilities.invokeLater(it) },
    opener: SiteOpener? = null,
    private val photoPicker: PhotoPicker = SwingPhotoPicker(),
) {
    private var authRef: AuthController? = null

    /** Receives the sign-in page's return on a loopback port. */
    val signInReturn = SignInReturn(onLink = { link -> authRef?.onLink(link) }, text = { strings.text(it) })

    val graph = DesktopAppGraph(origin, home, main, signInReturn.start())
    val auth: AuthController = graph.auth.also { authRef = it }
    val siteOpener: SiteOpener = opener ?: DesktopSiteOpener(origin)
    val back = DesktopBack()
    val detailSlots = DesktopDetailSlots(graph.toasts, graph.downloadSlots, graph).also { graph.platform.share = it.share }
    private val librarySlots = DesktopLibrarySlots(
        graph.downloadSlots.segment { items, index -> graph.playback.play(items, index) }, graph, { actions.signIn() },
    )
    private val homeSlots = DesktopHomeSlots(graph)

    init {
        // A language picked in the app is the process's default locale too, so dates follow it.
        graph.settings.get(LANGUAGE_KEY)?.let { Locale.setDefault(Locale.forLanguageTag(it)) }
    }

    /**
     * The strings of the language picked in the app, else of the system's (English where there is
     * no catalog for it).
     */
    var strings: DesktopOcStrings by mutableStateOf(
        DesktopOcStrings.load(OcLocales.choose(listOfNotNull(graph.settings.get(LANGUAGE_KEY), Locale.getDefault().toLanguageTag()))),
    )
        private set

    /** Switches the texts and the default locale to [tag] at once and keeps the choice for the next start. */
    fun pickLanguage(tag: String) {
        Locale.setDefault(Locale.forLanguageTag(tag))
        strings = DesktopOcStrings.load(tag)
        graph.settings.put(LANGUAGE_KEY, tag)
    }

    /** The You tab's actions, joined to the sign-in controller and the site opener. */
    val actions = YouActions(
        signIn = { auth.beginSignIn(deviceName(), strings.locale) { url -> siteOpener.openUrl(url, true) } },
        cancelSignIn = auth::cancelSignIn,
        signOut = { auth.signOut(false) },
        openSite = { path -> siteOpener.open(path) },
        confirmSignOut = { auth.signOut(true) },
        confirmOtherAccount = auth::confirmOtherAccount,
        dismissConfirm = auth::dismissConfirm,
        resetTaste = {
            graph.tastes.reset()
            graph.surfMemory.reset()
            graph.catalog.resetWave()
        },
        createAccount = { siteOpener.open("/signup") },
    )

    /** The name this computer signs in under, by its system. */
    fun deviceName(): String {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        return strings.text(
            when {
                os.startsWith("windows") -> OcStr.desktop_sign_in_name_windows
                os.startsWith("mac") -> OcStr.desktop_sign_in_name_mac
                os.contains("linux") -> OcStr.desktop_sign_in_name_linux
                else -> OcStr.desktop_sign_in_name_other
            },
        )
    }

    /** The image loader of every artwork, cached under the data folder. */
    val artwork: ImageLoader = artworkLoader(graph.origin, File(graph.home, "artwork"))

    /** Starts the launch work (connection probe, session refresh, offline catalog, logo copies). */
    fun start() {
        graph.start()
        graph.prefetchLogos(artwork)
    }

    /** Stops the receiver and the background threads. */
    fun close() {
        signInReturn.stop()
        graph.close()
    }

    /** The whole window content: every composition local, the theme and the frame. */
    @Composable
    fun Content() {
        // The width is measured on the box rather than read through BoxWithConstraints, whose
        // subcomposition left the surf pager unmeasured when its pages came in.
        val density = LocalDensity.current
        val windowWidth = with(density) { LocalWindowInfo.current.containerSize.width.toDp() }.value.toInt()
        var widthDp by remember { mutableIntStateOf(windowWidth) }
        Box(Modifier.fillMaxSize().onSizeChanged { widthDp = with(density) { it.width.toDp() }.value.toInt() }) {
            CompositionLocalProvider(
                LocalOcStrings provides strings,
                LocalOcLocale provides JvmOcLocale(Locale.forLanguageTag(strings.locale)),
                LocalLayoutDirection provides
                    if (ComponentOrientation.getOrientation(Locale.forLanguageTag(strings.locale)).isLeftToRight) LayoutDirection.Ltr else LayoutDirection.Rtl,
                LocalOcIcons provides PlaceholderIcons,
                LocalOcBack provides back,
                LocalDeviceSettings provides graph.settings,
                LocalSiteOpener provides siteOpener,
                LocalServerOrigin provides graph.origin,
                LocalScreenWidthDp provides widthDp,
                LocalArtworkLoader provides artwork,
                LocalSheetHost provides rememberSheetHostState(),
                LocalPlayback provides graph.playback,
                LocalPhotoPicker provides photoPicker,
                LocalDetailSlots provides detailSlots,
                LocalLibrarySlots provides librarySlots,
                LocalHomeSlots provides homeSlots,
                LocalVolumeControl provides graph.playback,
                LocalRingSpectrum provides graph.playback.spectrum,
                LocalRecordSlot provides graph.recorder,
                LocalRecordingPillAction provides graph.recorder,
                LocalStationBadges provides graph.recorder,
                LocalLocalSearch provides graph.localSearch,
            ) {
                TalsaTixTheme {
                    AppFrame(graph, auth.ui, actions, graph.connection.state, graph.library, graph.catalog)
                    detailSlots.ShareHost()
                    if (graph.platform.languageOpen) {
                        LanguageSheet(strings.locale, ::pickLanguage) { graph.platform.languageOpen = false }
                    }
                }
            }
        }
    }
}

/** The device setting that keeps the language picked in the app. */
private const val LANGUAGE_KEY = "app.language"

/** Starts the program: `TALSATIX_ORIGIN` names the server, `TALSATIX_HOME` the data folder. */
fun main() {
    UiLog.sink = UiLogSink { tag, line -> System.err.println("$tag: $line") }
    val app = DesktopApp(DesktopSettings.origin, DesktopSettings.home)
    app.start()
    // The window content is disposed (playback stopped, its position written) before the graph
    // closes and its threads finish their writes.
    application(exitProcessOnExit = false) {
        val state = rememberWindowState(size = DpSize(1200.dp, 800.dp))
        Window(
            onCloseRequest = ::exitApplication,
            state = state,
            title = "",
            onPreviewKeyEvent = { app.back.onKey(it) || app.graph.playbackKeys.onKey(it) },
        ) {
            app.Content()
        }
    }
    app.close()
    exitProcess(0)
}
