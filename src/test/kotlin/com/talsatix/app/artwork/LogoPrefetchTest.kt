// Offline station logos (J67) through the program's start over the stand-in server: with the
// station catalog kept from an earlier run, starting copies a favourite station's logo into the
// artwork cache and stamps the run.
package com.talsatix.app.artwork

import coil3.PlatformContext
import com.talsatix.app.desktop.DesktopApp
import com.talsatix.app.ui.RecordingOpener
import com.talsatix.shared.library.entityRecordOf
import com.talsatix.shared.store.LibraryList
import com.talsatix.shared.store.RecordKind
import com.talsatix.stubs.server.Seed
import com.talsatix.stubs.server.StubServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class LogoPrefetchTest {
    @TempDir
    lateinit var home: File

    private val server = StubServer(Seed(File("stubs/seed")))
    private val origin = "http://127.0.0.1:${server.start(0)}"
    private val app by lazy { DesktopApp(origin, home, opener = RecordingOpener()) }

    @AfterEach
    fun stop() {
        app.close()
        server.stop()
    }

    private fun waitFor(what: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun startingCopiesAFavouriteStationsLogo() {
        app.graph.library.toggle(
            LibraryList.FAVOURITE_STATION, entityRecordOf(RecordKind.STATION, "s1", "berlin-pop", "Berlin Pop", null, null), "berlin-pop", on = true,
        )
        // The offline station catalog an earlier run kept.
        app.graph.stationCatalog.onStart()
        waitFor { app.graph.stationCatalog.refresh(); app.graph.stationCatalog.ui.status.stations > 0 }

        app.start()
        val cache = CoilLogoCache(app.artwork, PlatformContext.INSTANCE)
        // The run is stamped once its fetches are done.
        waitFor { app.graph.settings.get("logos.prefetched_at") != null }
        assertTrue(cache.cached("$origin/api/logos/berlin-pop.png?v=85e36dba84f0"))
    }
}
