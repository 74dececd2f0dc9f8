package com.talsatix.app.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talsatix.app.nearby.NearbyController
import com.talsatix.app.nearby.NearbyState
import com.talsatix.app.nearby.NearbyUi
import com.talsatix.app.nearby.nearbyDistanceText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ShelfRow
import com.talsatix.app.ui.TextTabs
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.catalog.shelfHub
import com.talsatix.shared.library.YoursRow
import com.talsatix.shared.library.yoursCard
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nearby.NearbyBasis
import com.talsatix.shared.nearby.StationTab
import com.talsatix.shared.nearby.nearbyCard
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

private const val SKELETON_CARDS = 4
private val BAR_HEIGHT = 12.dp

/** Line height of [s] in dp; falls back to 1.3 times the font size when the line height is not in sp. */
@Composable
private fun lineOf(s: TextStyle): Dp {
    val d = LocalDensity.current
    // Takes the sp line height when set; otherwise falls back to 1.3 times the font size, so a
    // 12sp style with no sp line height counts as 15.6sp. Converting through the density makes the
    // result follow the user's font scale.
    return with(d) { (if (s.lineHeight.isSp) s.lineHeight.value else s.fontSize.value * 1.3f).sp.toDp() }
}

/**
 * The home station shelf: ranked (TRENDING or HOT) | NEARBY | YOURS tabs over one card carousel, with one
 * quiet [TextTabs] line above it. YOURS is offered only when the user has three or more rows.
 *
 * The tabs row carries a quiet "See all" that follows the ACTIVE tab's destination:
 * ranked -> the shelf's hub, NEARBY -> Nearby, YOURS -> [openYours]. Under a large font the inline action
 * moves onto its own row above the cards.
 */
@Composable
fun StationTabsShelf(
    shelf: HomeBlock.Shelf,
    actions: HomeActions,
    nearby: NearbyController,
    yours: List<YoursRow>,
    openYours: () -> Unit,
    ask: LocationAskPort?,
    modifier: Modifier = Modifier,
) {
    // Keyed on the controller, so start runs once per controller instance, not on every
    // recomposition.
    LaunchedEffect(nearby) { nearby.start() }

    // YOURS shows only with three or more rows; below that the tabs are two and a YOURS tab falls back
    // to the ranked one.
    val enableY = yours.size >= 3
    // A stored YOURS tab with fewer than three rows shows as ranked, so the selected index never
    // points past the two labels.
    val tab = if (nearby.tab == StationTab.YOURS && !enableY) StationTab.RANKED else nearby.tab
    val ui = nearby.ui

    // The ranked tab reads HOT on the hot shelf, TRENDING otherwise.
    val isHot = shelf.id == ShelfId.HOT
    val rankedLabel = ocString(if (isHot) OcStr.nearby_tab_hot else OcStr.nearby_tab_trending)
    val rankedA11y = ocString(if (isHot) OcStr.nearby_tab_hot_label else OcStr.nearby_tab_trending)
    val nearbyLabel = ocString(OcStr.nearby_tab)
    val yoursLabel = ocString(OcStr.yours_tab)
    val yoursA11y = ocString(OcStr.yours_tab_label)

    // Tab diagnostic, logged on each tab change: `from=user` when the tab came from a pick,
    // `from=default` on the first composition, `from=stored` otherwise.
    val lastTab = remember { mutableStateOf<StationTab?>(null) }
    val firstSeen = remember { mutableStateOf(true) }
    LaunchedEffect(tab) {
        // The tab click sets lastTab before pickTab, so an effect that finds lastTab equal to the
        // new tab reads as a user pick.
        val from = if (lastTab.value == tab) "user" else if (firstSeen.value) "default" else "stored"
        lastTab.value = null
        // Cleared on the first run, so only the first composition logs from=default.
        firstSeen.value = false
        val name = when (tab) {
            StationTab.RANKED -> if (isHot) "HOT" else "TRENDING"
            StationTab.NEARBY -> "NEARBY"
            StationTab.YOURS -> "YOURS"
        }
        UiLog.i("OcHome", "tab pick=$name from=$from")
    }

    // The quiet "See all"; its spoken label names the active tab's list.
    val seeAllShort = ocString(OcStr.home_see_all)
    val seeAllWhat = when (tab) {
        StationTab.NEARBY -> ocString(OcStr.nearby_list_title)
        StationTab.YOURS -> ocString(OcStr.yours_list_title)
        StationTab.RANKED -> ocString(if (isHot) OcStr.live_hot_title else OcStr.home_shelf_trending)
    }
    val seeAllCd = "$seeAllWhat · $seeAllShort"
    val onSeeAll: () -> Unit = {
        val current = tab
        when (current) {
            StationTab.NEARBY -> { UiLog.i("OcHome", "seeall shelf=NEARBY screen=Nearby"); actions.openScreen(Screen.Nearby) }
            StationTab.YOURS -> { UiLog.i("OcHome", "seeall shelf=YOURS screen=Library"); openYours.invoke() }
            StationTab.RANKED -> {
                val hub = shelfHub(shelf.id)
                // A shelf with no hub makes See all do nothing and log nothing on the ranked tab.
                if (hub != null) {
                    UiLog.i("OcHome", "seeall shelf=${shelf.id.name} screen=${hub::class.simpleName}")
                    actions.openScreen(hub)
                }
            }
        }
    }
    // At a large font the action moves to its own row above the cards; with YOURS shown the threshold
    // is lower (1.3 instead of 1.4).
    val isLargeFont = LocalDensity.current.fontScale > if (enableY) 1.3f else 1.4f
    val seeAllAction: @Composable () -> Unit = { QuietAction(seeAllShort, seeAllCd, "home.strip.seeall", onSeeAll) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        // Labels, spoken labels and test tags are index-aligned with the tabs.
        val labels = if (enableY) listOf(rankedLabel, nearbyLabel, yoursLabel) else listOf(rankedLabel, nearbyLabel)
        // Index 2 is reached only when YOURS is enabled, because the fallback above already turned
        // YOURS into RANKED otherwise.
        val selected = when (tab) {
            StationTab.RANKED -> 0
            StationTab.NEARBY -> 1
            StationTab.YOURS -> 2
        }
        TextTabs(
            labels = labels,
            selected = selected,
            group = ocString(OcStr.nearby_tabs),
            trailing = if (isLargeFont) null else seeAllAction,
            descriptions = if (enableY) listOf(rankedA11y, nearbyLabel, yoursA11y) else listOf(rankedA11y, nearbyLabel),
            testIds = if (enableY) listOf("home.strip.tab.ranked", "home.strip.tab.nearby", "home.strip.tab.yours") else listOf("home.strip.tab.ranked", "home.strip.tab.nearby"),
        ) { i ->
            val next = when (i) { 0 -> StationTab.RANKED; 1 -> StationTab.NEARBY; else -> StationTab.YOURS }
            // This must run before pickTab changes the tab, or the diagnostic effect would miss
            // the user pick.
            lastTab.value = next // mark the user switch so the diagnostic reads from=user
            nearby.pickTab(next)
        }

        if (isLargeFont) {
            // migrate the action to its own row
            Row(Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding), horizontalArrangement = Arrangement.End) {
                seeAllAction()
            }
        }

        // All tab bodies share one minimum height, derived from the artwork, the gap and the card's two
        // text lines, so switching tabs does not move the home.
        val cardHeight = OcDimens.shelfArtwork + OcDimens.smallGap + lineOf(MaterialTheme.typography.titleSmall) + lineOf(MaterialTheme.typography.bodySmall)
        Box(Modifier.fillMaxWidth().heightIn(min = cardHeight)) {
            when {
                tab == StationTab.NEARBY -> NearbyCarousel(ui, actions, nearby::refresh)
                tab == StationTab.YOURS -> {
                    // Cap the carousel at twelve cards, keyed by id.
                    val cards = remember(yours) { yours.take(12).map { yoursCard(it) } }
                    ShelfRow(OcDimens.shelfCardWidth) { cardWidth ->
                        items(cards, key = { "y:${it.id}" }, contentType = { "card" }) { ShelfCardView(it, false, actions, cardWidth, "home.strip.card") }
                    }
                }
                else -> ShelfRow(OcDimens.shelfCardWidth) { cardWidth ->
                    items(shelf.cards, key = { "r:${it.id}" }, contentType = { "card" }) { ShelfCardView(it, isHot, actions, cardWidth, "home.strip.card") }
                }
            }
        }

        // On Nearby, offer the one explicit location tap when the device can supply a location and the
        // basis is not POINT yet.
        if (ask != null && tab == StationTab.NEARBY && ui.canUseDevice && ui.basis != NearbyBasis.POINT) {
            // When location is blocked, the tap leads to settings instead of asking again.
            val askLabel = ocString(if (ask.blocked) OcStr.nearby_open_settings else OcStr.nearby_use_location)
            Box(Modifier.padding(horizontal = OcDimens.screenPadding)) {
                QuietAction(askLabel, askLabel, "nearby.ask") { ask.tap() }
            }
        }
    }
}

// Nearby tab body: skeleton cards while loading, then the station cards, an empty line, or a retry.
@Composable
private fun NearbyCarousel(ui: NearbyUi, actions: HomeActions, retry: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    when (ui.state) {
        // The placeholders cannot be scrolled, so the loading row stays still until stations
        // arrive.
        NearbyState.LOADING -> ShelfRow(OcDimens.shelfCardWidth, userScrollEnabled = false) { cardWidth ->
            items(SKELETON_CARDS, key = { "sk$it" }, contentType = { "skeleton" }) { SkeletonCard(cardWidth) }
        }
        NearbyState.OK -> {
            // The distance text depends on the basis, so the same station can read differently for
            // a device location and for a point.
            val cards = ui.stations.map { nearbyCard(it, nearbyDistanceText(it, ui.basis)) }
            ShelfRow(OcDimens.shelfCardWidth) { cardWidth ->
                items(cards, key = { "n:${it.id}" }, contentType = { "card" }) { ShelfCardView(it, false, actions, cardWidth, "home.strip.card") }
            }
        }
        NearbyState.EMPTY -> Text(ocString(OcStr.nearby_empty), Modifier.padding(horizontal = OcDimens.screenPadding), style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
        NearbyState.FAILED -> Column(Modifier.padding(horizontal = OcDimens.screenPadding)) {
            Text(ocString(OcStr.nearby_failed), style = MaterialTheme.typography.bodyLarge, color = scheme.onSurfaceVariant)
            val label = ocString(OcStr.station_retry)
            QuietAction(label, label, onClick = retry)
        }
    }
}

@Composable
private fun SkeletonCard(width: Dp = OcDimens.shelfCardWidth) {
    val plate = MaterialTheme.colorScheme.surfaceVariant
    // The bars get half a small gap of spacing plus half a small gap of top padding, so each text
    // bar sits a full small gap below the item above it.
    Column(Modifier.width(width), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2)) {
        // The artwork plate is square at the card width, which matches the real cards.
        Box(Modifier.size(width).clip(RoundedCornerShape(OcDimens.cardCorner)).background(plate))
        Box(Modifier.padding(top = OcDimens.smallGap / 2).fillMaxWidth(0.8f).height(BAR_HEIGHT).clip(RoundedCornerShape(OcDimens.smallGap / 2)).background(plate))
        Box(Modifier.padding(top = OcDimens.smallGap / 2).fillMaxWidth(0.5f).height(BAR_HEIGHT).clip(RoundedCornerShape(OcDimens.smallGap / 2)).background(plate))
    }
}

@Composable
private fun QuietAction(text: String, a11y: String, testId: String? = null, onClick: () -> Unit) {
    // The test tag is added only when an id is given; the retry action has none.
    val mod = Modifier.ocClickable(a11y, Role.Button, onClick).let { if (testId != null) it.ocTestId(testId) else it }
    // Long labels, such as under a large font, wrap to two lines and are then cut with an
    // ellipsis.
    Box(mod, contentAlignment = Alignment.CenterStart) { Text(text, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge) }
}
