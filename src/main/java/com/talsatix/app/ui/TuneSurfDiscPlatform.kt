package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import com.talsatix.app.home.CatalogController
import com.talsatix.app.surf.SurfController
import com.talsatix.app.surf.SurfScreen
import com.talsatix.app.taste.SignalSender
import com.talsatix.app.taste.TasteRepository
import com.talsatix.app.tune.TuneController
import com.talsatix.app.tune.TuneSheet
import com.talsatix.shared.catalog.MediaFilter
import com.talsatix.shared.catalog.SurfPage
import com.talsatix.shared.taste.PickKind

/**
 * Frame platform with the wave sheet, the surf screen and heart picks wired to
 * their controllers, on top of [InertFramePlatform].
 */
internal open class TuneSurfDiscPlatform(
    private val tune: TuneController,
    private val surf: SurfController,
    private val tastes: TasteRepository,
    private val signals: SignalSender,
) : InertFramePlatform() {
    /** The surf warning window, in millis; a hook so flavours can change it. */
    protected open fun surfWarningMs(): Long = 5_000L

    /** The surf's share action; does nothing by default, flavours override it. */
    protected open fun shareSite(path: String, label: String): Unit = Unit

    /** The wave sheet. */
    @Composable
    override fun TuneHost(onTune: (String) -> Unit) = TuneSheet(tune, onTune)

    override fun openTune(from: String, wave: String, media: MediaFilter) =
        tune.open(from, wave, media)

    override fun surfSetWave(wave: String, seed: List<SurfPage>) =
        surf.setWave(wave, seed)

    /** The surf screen, sharing through [shareSite]. */
    @Composable
    override fun Surf(
        catalog: CatalogController,
        onClose: () -> Unit,
        onTune: (String) -> Unit,
        onKeepListening: () -> Unit,
    ) = SurfScreen(
        controller = surf,
        catalog = catalog,
        onClose = onClose,
        onTune = onTune,
        warningMs = surfWarningMs(),
        onShareSite = ::shareSite,
        keyboard = true,
        keysBlocked = tune.ui.open,
        onKeepListening = onKeepListening,
    )

    /** Heart picks are stored in the taste repository and also sent as a signal. */
    override fun pick(kind: PickKind, id: String, genre: String?) {
        // Stored before signalling: if storing throws, no signal goes out; if sending throws, the
        // pick is already stored.
        tastes.pick(kind, id, genre)
        // Every kind other than LIKE is sent as a nope. The signal always gets null and 0, and
        // [genre] is not passed on.
        if (kind == PickKind.LIKE) signals.like(id, null, 0)
        else signals.nope(id, null, 0)
    }
}
