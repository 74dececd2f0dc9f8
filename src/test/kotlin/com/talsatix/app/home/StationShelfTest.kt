// Home's station shelf as its code runs: its tabs' "See all" (J11) and its location ask (J12) —
// the explain sheet's Not now and Continue, the OS prompt's hard denial that turns the ask into a
// Settings hand-off, and a grant made there that brings the stations near the device's fix. The
// program's location stand-in has no prompt or settings page, so the shelf is composed here with
// the program's own nearby controller and a permission port whose answers the test sets.
package com.talsatix.app.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import coil3.ImageLoader
import coil3.PlatformContext
import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.ui.LocalArtworkLoader
import com.talsatix.app.ui.MemSettings
import com.talsatix.app.ui.WithKit
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.StationTab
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
class StationShelfTest {
    private val stand = StandIn()

    @AfterEach
    fun stop() = stand.stop()

    private val settings = MemSettings()

    private fun nearby(point: () -> String?) = NearbyController(
        MemCache(), settings, SettingLocationSource(point), stand.transport,
        direct, direct, direct, { 0L }, quiet, stand.origin, pause = {},
    )

    private fun ComposeUiTest.shelf(nearby: NearbyController, ask: @Composable () -> LocationAskPort?, opened: MutableList<Screen> = mutableListOf()) =
        setContent {
            // A plain loader with no fetcher: artwork stays blank in the test.
            CompositionLocalProvider(
                LocalArtworkLoader provides ImageLoader(PlatformContext.INSTANCE),
                LocalScreenWidthDp provides 400,
                LocalOcLocale provides JvmOcLocale(Locale.UK),
            ) {
                WithKit {
                    val actions = HomeActions({}, {}, { _, _ -> }, {}, {}, openScreen = { opened += it })
                    StationTabsShelf(HomeBlock.Shelf(ShelfId.HOT, emptyList(), emptyList()), actions, nearby, emptyList(), {}, ask())
                }
            }
        }

    @Test
    fun seeAllFollowsTheActiveTabWhichIsKept() = runComposeUiTest {
        val opened = mutableListOf<Screen>()
        shelf(nearby { null }, { null }, opened)
        onNodeWithTag("home.strip.seeall").performClick()
        onNodeWithTag("home.strip.tab.nearby").performClick()
        onNodeWithTag("home.strip.seeall").performClick()
        assertEquals(listOf(Screen.Radio, Screen.Nearby), opened)
        // The next start opens on the tab picked last.
        assertEquals(StationTab.NEARBY, nearby { null }.also { it.start() }.tab)
    }

    @Test
    fun notNowAsksNothingAHardDenialHandsOffToSettingsAndAGrantThereBringsNearbyStations() = runComposeUiTest {
        // The device's fix: none until the permission is granted.
        var point: String? = null
        var settingsOpened = 0
        val permission = object : SystemLocationPermission {
            override fun granted() = point != null
            override fun request(done: (granted: Boolean, noMoreAsking: Boolean) -> Unit) = done(false, true)
            override var onChange: (() -> Unit)? = null
            override val openSettings: (() -> Unit)? = { settingsOpened++ }
        }
        val nearby = nearby { point }
        shelf(nearby, { rememberSystemLocationAsk(nearby, permission) })
        onNodeWithTag("home.strip.tab.nearby").performClick()
        onNodeWithText("Use my location").performClick()
        onNodeWithTag("nearby.explain.notnow").performClick()
        onNodeWithTag("nearby.explain.notnow").assertDoesNotExist()

        onNodeWithText("Use my location").performClick()
        onNodeWithTag("nearby.explain.continue").performClick()
        onNodeWithText("Open settings").performClick()
        assertEquals(1, settingsOpened)
        assertNotEquals(NearbyBasis.POINT, nearby.ui.basis)

        // Granted in Settings: the host reports the change and the strip turns to the device's fix.
        point = "52.52,13.40"
        runOnIdle { permission.onChange?.invoke() }
        waitUntil(timeoutMillis = 5_000) { nearby.ui.basis == NearbyBasis.POINT }
        onNodeWithTag("nearby.ask").assertDoesNotExist()
    }
}
