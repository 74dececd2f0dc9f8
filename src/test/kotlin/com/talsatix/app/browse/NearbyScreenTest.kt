// The Nearby list (J29) as its code runs, with the program's own nearby controller over the
// stand-in server and location stand-in: stations by distance from the device's fix, and "Stop
// using location", which forgets the fix and leaves the basis to the server. (The program's graph
// reads the fix from TALSATIX_LOCATION, which tests can't set.)
package com.talsatix.app.browse

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.app.home.MemCache
import com.talsatix.app.home.StandIn
import com.talsatix.app.home.direct
import com.talsatix.app.home.quiet
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.MemSettings
import com.talsatix.app.ui.WithKit
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.sync.Reachability
import com.talsatix.stubs.location.SettingLocationSource
import com.talsatix.ui.locale.JvmOcLocale
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.platform.LocalScreenWidthDp
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import java.util.Locale

@OptIn(ExperimentalTestApi::class)
class NearbyScreenTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    @Test
    fun theListGoesByTheDevicesFixUntilLocationIsStopped() = runComposeUiTest {
        val settings = MemSettings()
        val nearby = NearbyController(
            MemCache(), settings, SettingLocationSource { "52.52,13.40" }, stand.transport,
            direct, direct, direct, { 0L }, quiet, stand.origin, pause = {},
        )
        nearby.onPermission(granted = true, blocked = false)
        setContent {
            // A plain loader with no fetcher: artwork stays blank in the test.
            CompositionLocalProvider(
                LocalArtworkLoader provides ImageLoader(PlatformContext.INSTANCE),
                LocalScreenWidthDp provides 400,
                LocalOcLocale provides JvmOcLocale(Locale.UK),
            ) { WithKit { NearbyScreen(nearby, Reachability.ONLINE, {}) } }
        }
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Berlin Pop", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(NearbyBasis.POINT, nearby.list.basis)
        onNodeWithText("Stop using my location").performClick()
        waitUntil(timeoutMillis = 5_000) { nearby.list.basis != NearbyBasis.POINT }
        onNodeWithText("Stop using my location").assertDoesNotExist()
        assertNotEquals("52.52,13.40", settings.values["nearby.point"])
    }
}
