package com.talsatix.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.talsatix.app.home.CatalogController
import com.talsatix.app.player.CloseVia
import com.talsatix.app.player.PlayerParts
import com.talsatix.app.player.PlayerSheet
import com.talsatix.app.player.nowShareUrl
import com.talsatix.app.station.OpenHost
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.nav.NavState
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.SiteSection
import com.talsatix.shared.nav.Tab
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.search.SearchTab
import com.talsatix.shared.station.StationHint
import com.talsatix.shared.store.PositionKey
import com.talsatix.shared.taste.PickKind
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import kotlinx.coroutines.Job

// State accessors for the frame's scaffold, sheets, search and reveal, and the
// callbacks that route navigation, station opening, playback and sharing.

private fun readScaffoldBounds(scaffoldBounds: MutableState<Rect>): Rect = scaffoldBounds.value

private fun writeScaffoldBounds(scaffoldBounds: MutableState<Rect>, rect: Rect) {
    scaffoldBounds.value = rect
}

private fun readMoreOpen(moreOpen: MutableState<Boolean>): Boolean = moreOpen.value

private fun writeMoreOpen(moreOpen: MutableState<Boolean>, z: Boolean) {
    moreOpen.value = z
}

internal fun readNpOpen(npOpen: MutableState<Boolean>): Boolean = npOpen.value

internal fun writeNpOpen(npOpen: MutableState<Boolean>, z: Boolean) {
    npOpen.value = z
}

private fun readSearchScope(searchScope: MutableState<SearchTab>): SearchTab = searchScope.value

private fun writeSearchScope(searchScope: MutableState<SearchTab>, tab: SearchTab) {
    searchScope.value = tab
}

private fun readSearchFocus(searchFocus: MutableIntState): Int = searchFocus.intValue

private fun writeSearchFocus(searchFocus: MutableIntState, i: Int) {
    searchFocus.intValue = i
}

private fun readSheet(sheet: MutableState<PlayerSheet?>): PlayerSheet? = sheet.value

private fun writeSheet(sheet: MutableState<PlayerSheet?>, value: PlayerSheet?) {
    sheet.value = value
}

internal fun readReveal(reveal: MutableFloatState): Float = reveal.floatValue

internal fun writeReveal(reveal: MutableFloatState, f: Float) {
    reveal.floatValue = f
}

private fun readBarTopPx(barTopPx: MutableFloatState): Float = barTopPx.floatValue

private fun writeBarTopPx(barTopPx: MutableFloatState, f: Float) {
    barTopPx.floatValue = f
}

private fun readRevealJob(revealJob: MutableState<Job?>): Job? = revealJob.value

internal fun writeRevealJob(revealJob: MutableState<Job?>, job: Job?) {
    revealJob.value = job
}

private fun readLayerShown(layerShown: State<Boolean>): Boolean = layerShown.value

private fun readPlayerParts(playerParts: Lazy<PlayerParts>): PlayerParts = playerParts.value

private fun retainEntryPages(app: AppGraph, next: NavState) {
    app.platform.retainPages(next.entryKeys())
}

private fun playSingle(c: PlaybackPort, item: PlayableItem) {
    // The item is played as a one-item list starting at index 0.
    c.play(listOf(item), 0)
}

private fun showToast(platform: FramePlatform, k: OcStr) {
    platform.toast(k)
}

/** 无播放宿主时只记日志，不打开电台。 */
private fun openStationVia(
    playbackNow: PlaybackPort?,
    app: AppGraph,
    expandedFrame: BooleanArray,
    npOpen: MutableState<Boolean>,
    platform: FramePlatform,
    slug: String,
    known: CatalogStation?,
    hint: StationHint?,
) {
    val c = playbackNow
    // Without a playback port the open stops here. It only logs; no toast is shown and the station
    // opener is never called.
    if (c == null) {
        UiLog.i("OcStation", "open via=NONE result=NO_PLAYER")
        return
    }
    // The resume callback toggles only when the current item is not known to be playing. A null
    // now counts as not playing, so toggle is called.
    val host = OpenHost(
        { c.nowItem() },
        { item: PlayableItem -> playSingle(c, item) },
        {
            // expandedFrame is read when this callback runs, not when the host is built, so later
            // changes to its first element count. In an expanded frame Now Playing is never opened
            // from here.
            if (!expandedFrame[0]) writeNpOpen(npOpen, true)
        },
        { k: OcStr -> showToast(platform, k) },
        { if (c.now?.playing != true) c.toggle() },
        { c.stop() },
        true,
    )
    app.stationOpener.open(slug, known, host, hint)
}

private fun openStationKnown(openStationNow: State<(slug: String, station: CatalogStation?, hint: StationHint?) -> Unit>, slug: String, known: CatalogStation?) {
    openStationNow.value(slug, known, null)
}

private fun openStationWithHint(openStationNow: State<(slug: String, station: CatalogStation?, hint: StationHint?) -> Unit>, slug: String, hint: StationHint?) {
    openStationNow.value(slug, null, hint)
}

private fun routeScreen(openStationHinted: (slug: String, hint: StationHint?) -> Unit, frame: FrameNav, screen: Screen) {
    // PlayStation screens are never pushed onto the stack. They always go through station opening
    // with their slug and hint.
    if (screen is Screen.PlayStation) openStationHinted(screen.slug, screen.hint) else frame.push(screen)
}

private fun openSiteSection(frame: FrameNav, searchScope: MutableState<SearchTab>, section: SiteSection) {
    val next = frame.nav.openSection(section)
    UiLog.i("OcNav", "section kind=${section::class.simpleName} depth=${next.depth} tab=${next.tab.name}")
    frame.go(next)
    // The scope is reset only for the Search section, after navigating. Other sections keep the
    // last scope.
    if (section is SiteSection.Search) writeSearchScope(searchScope, SearchTab.ALL)  // 默认总览
}

/** 底栏搜索：定 tab + 切 SEARCH + 自增聚焦键。 */

private fun openSearchTab(onTab: (Tab) -> Unit, searchScope: MutableState<SearchTab>, searchFocus: MutableIntState, scope: SearchTab) {
    writeSearchScope(searchScope, scope)
    onTab(Tab.SEARCH)
    // Bumping the key gives a new value even when the same scope is picked twice. Writing an equal
    // value to the int state would not notify readers, so focus would not be requested again.
    writeSearchFocus(searchFocus, readSearchFocus(searchFocus) + 1)
}

/** 已在 SURF：切浪；否则推 Surf 屏。 */

private fun surfWave(frame: FrameNav, platform: FramePlatform, catalog: CatalogController, push: (Screen) -> Unit, wave: String) {
    // When Surf is already current, only the wave changes, so repeated surf taps add no stack
    // entries.
    if (frame.nav.current == Screen.Surf) {
        // 已在 SURF：切浪（不堆页栈）。
        platform.surfSetWave(wave, catalog.surfSeedPages())
    } else {
        push(Screen.Surf)
    }
}

/** 空：清掉该节点的全部语义。 */
private fun clearSemantics(semantics: SemanticsPropertyReceiver) {
}

private fun handleTarget(platform: FramePlatform, goBack: () -> Unit, push: (Screen) -> Unit, target: Screen?) {
    // Going back runs before the push and is independent of it, so a null target still goes back
    // when clipViewerFromHome is set.
    if (platform.clipViewerFromHome) goBack()
    if (target != null) push(target)
}

/** 空：清掉该节点的全部语义。 */
private fun clearSemanticsTune(semantics: SemanticsPropertyReceiver) {
}

private fun openSurfTune(platform: FramePlatform, catalog: CatalogController, wave: String) {
    platform.openTune("SURF", wave, catalog.currentMedia)
}

/**
 * With no client, the seek reports false.
 */
private fun seekPlace(client: PlaybackPort?, key: PositionKey, chapterId: String?, ms: Long): Boolean =
    if (client != null) client.seekToPlace(key, chapterId, ms) else false

private fun attachPlayerHooks(
    platform: FramePlatform,
    client: PlaybackPort?,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val onPlayer = onPlayerHandler(platform)
    val seek: (PositionKey, String?, Long) -> Boolean = { key, chapterId, ms ->
        seekPlace(client, key, chapterId, ms)
    }
    client?.onPlayer = onPlayer
    platform.attachSeek(seek)
    // The same onPlayer and seek instances are handed to the disposable, so it can detach exactly
    // what was attached. A null client gets only the seek hook.
    return playerDisposable(client, onPlayer, platform, seek)
}

private fun pickItem(platform: FramePlatform, kind: PickKind, id: String, genre: String?) {
    platform.pick(kind, id, genre)
}

private fun enqueueItem(c: PlaybackPort, i: PlayableItem, w: QueueWhere, done: (Any?) -> Unit) {
    c.enqueue(i, w, done)
}

private fun shareNow(detailSlots: DetailSlots, item: PlayableItem, station: CatalogStation?) {
    // 无分享链接（null）⇒不发。
    val url = nowShareUrl(item, station)
    UiLog.i("OcNowPlaying", "share kind=${item.kind.name} url=${url != null}")
    // A null url or a null share slot means nothing is sent. The log records only whether a url
    // existed, never the url itself.
    if (url != null) detailSlots.share?.invoke(item.title, url)
}

private fun closeNowPlaying(reveal: MutableFloatState, npOpen: MutableState<Boolean>, via: CloseVia) {
    UiLog.i("OcNowPlaying", "close via=${via.name}")
    // Only a drag close resets reveal to 0. Other close paths leave reveal at whatever value it
    // has.
    if (via == CloseVia.DRAG) writeReveal(reveal, 0f)
    writeNpOpen(npOpen, false)
}

/** Now Playing 跳转：关遮罩与本体后推目标屏。 */

private fun goToNowTarget(push: (Screen) -> Unit, sheet: MutableState<PlayerSheet?>, npOpen: MutableState<Boolean>, target: GoToTarget, from: String) {
    UiLog.i("OcNowPlaying", "goto=${target.kind.name} from=$from")
    // The sheet and Now Playing are closed before the push, so the target screen is not left under
    // an open overlay.
    writeSheet(sheet, null)
    writeNpOpen(npOpen, false)
    push(target.screen)
}

private fun disposeNothing(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { }

private fun openTargetInfo(openTarget: (target: GoToTarget, from: String) -> Unit, it: GoToTarget) {
    openTarget(it, "INFO")
}

private fun openHintedStation(openStationHinted: (slug: String, hint: StationHint?) -> Unit, slug: String, hint: StationHint?) {
    openStationHinted(slug, hint)
}

private fun setSheet(sheet: MutableState<PlayerSheet?>, it: PlayerSheet?) {
    writeSheet(sheet, it)
}
