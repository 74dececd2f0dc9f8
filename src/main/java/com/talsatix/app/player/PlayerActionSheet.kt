/*
 * Builds the now-playing overflow menu inside a bottom sheet. PlayerActionSheet gathers flags from
 * the item, now state, composition-local slots and optional player parts, and hands them to
 * menuGroups. It then drops rows whose backing part is absent, and drops any group left empty.
 * Each remaining group is drawn as a MenuCard of rows, either through MenuItemRow directly or
 * through GoToMenuRow and DownloadMenuRow, which draw nothing when their target or entry is
 * missing. Bookmark, record, report, share, feedback and clear-queue clicks dismiss the sheet; Go
 * to, download, sound and sleep clicks leave it open.
 */
package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.catalog.CatalogStation
import com.talsatix.shared.catalog.reportPath
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.liveStationId
import com.talsatix.shared.library.liveStationRecord
import com.talsatix.shared.library.shareUrlAt
import com.talsatix.shared.library.timeLabel
import com.talsatix.shared.nav.siteUrl
import com.talsatix.shared.player.GoToKind
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.NowState
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.isPrivate
import com.talsatix.shared.player.isRecording
import com.talsatix.shared.player.speedText
import com.talsatix.shared.taste.PickKind
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Log tag shared by the group summary, every row tap and the share outcome below.
 */
private const val TAG = "OcNowPlaying"

/** Now playing's overflow menu: the content of a bottom sheet — Go to rows, playback, share,
 *  feedback, and a destructive Clear queue.
 *
 *  The menu is *derived* from what the now item offers — never a fixed list. Bookmark is absent
 *  for private and recording items; share is absent when there is nothing to share.
 *
 *  Every row routes through a slot or a callback. The Go to rows are built from [goTo] and
 *  navigate through [onGoTo]. */
@Composable
fun PlayerActionSheet(
    now: NowState?,
    /** The engine's now-playing `goTo` targets, keyed by kind for row lookup. */
    goTo: List<GoToTarget>,
    /** The now item — its privacy flag, recording flag and station slug all feed the menu shape
     *  below. */
    item: PlayableItem?,
    /** Open the Sound sheet. */
    onSound: () -> Unit,
    /** Open the Sleep-timer sheet. */
    onSleep: () -> Unit,
    /** The optional parts (sleep / saved / sound / pick), read from one value. */
    parts: PlayerParts,
    /** Navigate to a Go-to target. */
    onGoTo: (GoToTarget) -> Unit,
    /** Current playhead ms — the time source for "Add bookmark at …" and "Share at …". */
    positionMs: () -> Long,
    /** Handed to the saved controller when a bookmark is added. */
    onBookmark: (Bookmark) -> Unit,
    /** Whether the queue holds items. */
    queued: Boolean,
    /** Clear every queued item. */
    onClearQueue: () -> Unit,
    /** Live-radio station context, if any. */
    station: CatalogStation?,
    /** Dismiss the backing sheet. */
    onDismiss: () -> Unit,
    /** Open the bookmarks sheet. */
    onBookmarks: () -> Unit = {},
) {
    // These three locals come from providers further up the tree, so the rows they gate appear
    // only where a screen supplies them.
    val slots = LocalDetailSlots.current
    val site = LocalSiteOpener.current
    val record = LocalRecordSlot.current
    val sleep = parts.sleep
    val saved = parts.saved
    val pick = parts.pick
    // Keyed on the saved part, so load reruns whenever a different saved instance arrives; a null
    // part skips the call.
    LaunchedEffect(saved) { saved?.load() } // hydrate the saved state for this item
    // If two targets share a kind, associateBy keeps the last one, so only that target is
    // reachable from its Go to row.
    val targets = goTo.associateBy { it.kind }
    val downloads = slots.downloads
    // Computed once and reused both for the SHARE_AT flag and for the row itself, so the two
    // always agree.
    val episodeUrl = item?.let(::episodeShareUrl)
    val kind = now?.kind
    // False when there is no item, so a missing item never hides rows for privacy alone.
    val priv = item != null && isPrivate(item)
    // Arguments are positional and must stay in menuGroups' parameter order. Share needs a
    // non-private item, a share slot and a URL; share-at also needs a podcast episode; report
    // needs radio with a station slug; feedback needs the pick part and a live record; sound shows
    // when the sound part exists or speedSheetOpen(now) holds; bookmarks need saved entries and a
    // non-private item.
    val groups =
        menuGroups(
            kind,
            goTo.map { it.kind },
            downloads != null && downloadOffered(item),
            !priv && slots.share != null && item != null && nowShareUrl(item, station) != null,
            !priv && slots.share != null && kind == PlayableKind.PODCAST_EPISODE && episodeUrl != null,
            !priv && kind == PlayableKind.RADIO && item?.stationSlug != null,
            pick != null && kind == PlayableKind.RADIO && item != null && liveStationRecord(item) != null,
            queued,
            parts.sound != null || speedSheetOpen(now),
            record != null && record.offered(item),
            !priv && saved != null && saved.ui.bookmarks.isNotEmpty(),
        ).map { (group, rows) ->
            group to rows.filterNot {
                // Since && binds tighter than ||, this drops SLEEP when there is no sleep part,
                // and drops ADD_BOOKMARK when saved is missing or the item is private or a
                // recording; the filter after it removes groups left with no rows.
                it == MenuRow.SLEEP && sleep == null ||
                    it == MenuRow.ADD_BOOKMARK && (saved == null || priv || (item != null && isRecording(item)))
            }
        }.filter { it.second.isNotEmpty() }
    // Keyed on the filtered groups, so one line such as "ITEM:2,QUEUE:1" is logged per distinct
    // menu shape rather than per recomposition.
    LaunchedEffect(groups) {
        UiLog.i(TAG, "menu groups=" + groups.joinToString(",") { (group, rows) -> "${group.name}:${rows.size}" })
    }
    // Read once per composition, so the "at …" labels can lag playback; the click handlers call
    // positionMs() again so the stored or shared time is the moment of the tap.
    val here = positionMs() // sampled at composition
    // Null when there is no sleep part, which also means the SLEEP row was filtered out above.
    val sleepValue = sleep?.let { sleepValueText(it) }
    // On radio, title the sheet with the live record's title or the station name. Falls back to
    // the plain title.
    val radioTitle = if (kind == PlayableKind.RADIO) item?.let(::liveStationRecord)?.title?.takeIf { it.isNotBlank() } ?: station?.name else null
    // A blank live title falls back to the station name; with no station, or off radio, the now
    // title is used, and a missing now state gives "" and so no title.
    val sheetTitle = radioTitle ?: now?.title.orEmpty()
    // ifBlank turns an empty title into null so the sheet draws no header for it.
    OcBottomSheet(onDismissRequest = onDismiss, title = sheetTitle.ifBlank { null }) {
        // Scroll the whole menu, with a little trailing padding under the last group.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding),
        ) {
            // A quiet title above the groups names what the menu acts on.
            if (sheetTitle.isNotBlank()) {
                // Capped at two lines with an ellipsis so a long live title can't push the groups
                // down.
                Text(
                    sheetTitle,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.gap),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Groups and rows are drawn in the order menuGroups returned them, after the filtering
            // above.
            for ((group, rows) in groups) {
                MenuCard(title = menuHeading(group)) {
                    // A divider goes between rows only, never above the first row of a card.
                    rows.forEachIndexed { index, row ->
                        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        // Each row's click runs this first, logging the row name before its own
                        // action.
                        val tap = { UiLog.i(TAG, "menu tap=${row.name}") }
                        when (row) {
                            // A Go to row is listed whenever its kind appears in goTo, yet still
                            // draws nothing if the lookup in targets comes back null.
                            MenuRow.GO_TO_SHOW ->
                                GoToMenuRow(OcIcon.users, OcStr.go_to_show, targets[GoToKind.SHOW], onGoTo, tap)
                            MenuRow.GO_TO_EPISODE ->
                                GoToMenuRow(OcIcon.file_text, OcStr.go_to_episode, targets[GoToKind.EPISODE], onGoTo, tap)
                            MenuRow.GO_TO_STATION ->
                                GoToMenuRow(OcIcon.radio, OcStr.desktop_record_go_to_station, targets[GoToKind.STATION], onGoTo, tap)
                            MenuRow.GO_TO_BOOK ->
                                GoToMenuRow(OcIcon.book_open, OcStr.go_to_book, targets[GoToKind.BOOK], onGoTo, tap)
                            // The null checks repeat the filter's conditions so item and saved can
                            // be used without null handling inside the click.
                            MenuRow.ADD_BOOKMARK ->
                                if (item != null && saved != null) {
                                    // The label shows the sampled time, while the click passes a
                                    // fresh positionMs(), the item subtitle and onBookmark to
                                    // saved.addBookmark before dismissing.
                                    MenuItemRow(
                                        icon = OcIcon.bookmark,
                                        title = ocString(OcStr.saved_add_bookmark_at, timeLabel(here)),
                                        value = null,
                                        onClick = {
                                            tap()
                                            saved.addBookmark(item, item.subtitle, positionMs(), onBookmark)
                                            onDismiss()
                                        },
                                    )
                                }
                            MenuRow.BOOKMARKS ->
                                MenuItemRow(
                                    icon = OcIcon.bookmark,
                                    title = ocString(OcStr.saved_menu_bookmarks),
                                    value = null,
                                    onClick = {
                                        tap()
                                        // Dismiss first so this sheet doesn't stay mounted behind
                                        // the bookmarks sheet.
                                        onDismiss()
                                        onBookmarks()
                                    },
                                )
                            // Needs both an item and download slots; DownloadMenuRow can still
                            // draw nothing if no entry exists.
                            MenuRow.DOWNLOAD ->
                                if (item != null && downloads != null) {
                                    DownloadMenuRow(item = item, downloads = downloads, tap = tap)
                                }
                            // The sheet is dismissed before the record slot opens, so the record
                            // flow isn't layered over this menu.
                            MenuRow.RECORD ->
                                if (item != null && record != null) {
                                    MenuItemRow(
                                        icon = OcIcon.calendar,
                                        title = ocString(OcStr.desktop_record_menu_row),
                                        value = null,
                                        onClick = {
                                            tap()
                                            onDismiss()
                                            record.open(item)
                                        },
                                    )
                                }
                            // The report row needs only a station slug here, even though
                            // menuGroups decided whether to list it.
                            MenuRow.REPORT -> {
                                val slug = item?.stationSlug
                                // The URL is built from the slug's report path with siteUrl's
                                // second argument left null, opened through the site opener, then
                                // the sheet closes.
                                if (slug != null) {
                                    // Opens the station's report page on the site.
                                    MenuItemRow(
                                        icon = OcIcon.flag,
                                        title = ocString(OcStr.np_report),
                                        value = null,
                                        onClick = {
                                            tap()
                                            site.openUrl(siteUrl(reportPath(slug), null))
                                            onDismiss()
                                        },
                                    )
                                }
                            }
                            // The speed value is shown only while speedSheetOpen(now) holds; with
                            // no now state the speed text is built from 1.0f.
                            MenuRow.SOUND ->
                                MenuItemRow(
                                    icon = OcIcon.sliders,
                                    title = ocString(OcStr.sound_title),
                                    value = if (speedSheetOpen(now)) ocString(OcStr.player_speed_value, speedText(now?.speed ?: 1.0f)) else null,
                                    onClick = { tap(); onSound() },
                                )
                            // Shows the precomputed sleep text as its quiet value and leaves the
                            // sheet open while the sleep sheet is requested.
                            MenuRow.SLEEP ->
                                MenuItemRow(
                                    icon = OcIcon.moon,
                                    title = ocString(OcStr.player_sleep_title),
                                    value = sleepValue,
                                    onClick = { tap(); onSleep() },
                                )
                            // The share URL is recomputed at tap time; if it has become null
                            // nothing is shared, the log records only whether a URL existed, and
                            // the sheet still closes.
                            MenuRow.SHARE ->
                                if (item != null) {
                                    MenuItemRow(
                                        icon = OcIcon.share,
                                        title = ocString(OcStr.np_share),
                                        value = null,
                                        onClick = {
                                            tap()
                                            val url = nowShareUrl(item, station)
                                            UiLog.i(TAG, "share kind=${item.kind.name} url=${url != null}")
                                            if (url != null) slots.share?.invoke(item.title, url)
                                            onDismiss()
                                        },
                                    )
                                }
                            // Records the share on the saved part with the tap-time position, then
                            // shares the episode URL stamped with that same position via
                            // shareUrlAt.
                            MenuRow.SHARE_AT ->
                                if (item != null && episodeUrl != null && saved != null) {
                                    MenuItemRow(
                                        icon = OcIcon.share,
                                        title = ocString(OcStr.saved_share_at, timeLabel(here)),
                                        value = null,
                                        onClick = {
                                            tap()
                                            val at = positionMs()
                                            saved.logShare(at)
                                            slots.share?.invoke(item.title, shareUrlAt(episodeUrl, at))
                                            onDismiss()
                                        },
                                    )
                                }
                            // Both feedback rows share one branch; the like flag picks the icon,
                            // the label and LIKE versus NOPE. With no live station id or no pick
                            // part nothing is cast, but the thanks message still shows and the
                            // sheet still closes.
                            MenuRow.MORE_LIKE_THIS, MenuRow.NOT_FOR_ME -> {
                                val like = row == MenuRow.MORE_LIKE_THIS
                                MenuItemRow(
                                    icon = if (like) OcIcon.thumbs_up else OcIcon.thumbs_down,
                                    title = ocString(if (like) OcStr.np_more_like_this else OcStr.np_not_for_me),
                                    value = null,
                                    onClick = {
                                        tap()
                                        // Cast the pick, confirm with a message, then close the
                                        // sheet — the item keeps playing.
                                        item?.let(::liveStationId)?.let { id ->
                                            pick?.invoke(if (like) PickKind.LIKE else PickKind.NOPE, id, station?.genre)
                                        }
                                        slots.say(OcStr.np_thanks)
                                        onDismiss()
                                    },
                                )
                            }
                            // The only row drawn with danger, so its icon and text take the error
                            // color.
                            MenuRow.CLEAR_QUEUE ->
                                MenuItemRow(
                                    icon = OcIcon.list_x,
                                    title = ocString(OcStr.np_clear_queue),
                                    value = null,
                                    onClick = {
                                        tap()
                                        onClearQueue()
                                        onDismiss()
                                    },
                                    danger = true,
                                )
                        }
                    }
                }
            }
        }
    }
}

/** The group's heading; QUEUE has none. */
@Composable
private fun menuHeading(group: MenuGroup): String? {
    // QUEUE maps to null, which makes MenuCard skip the heading and leaves the clear-queue card
    // untitled.
    return when (group) {
        MenuGroup.ITEM -> ocString(OcStr.np_menu_item)
        MenuGroup.PLAYBACK -> ocString(OcStr.np_menu_playback)
        MenuGroup.SHARE -> ocString(OcStr.np_menu_share)
        MenuGroup.FEEDBACK -> ocString(OcStr.np_menu_feedback)
        MenuGroup.QUEUE -> null
    }
}

/** A solid surfaceContainerHigh section card, with an optional uppercase heading above its rows. */
@Composable
private fun MenuCard(
    title: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes before clip and background, so the card is inset from the sheet edges and the
    // rounded, filled area sits inside that inset.
    Column(
        Modifier
            .padding(horizontal = OcDimens.screenPadding)
            .padding(bottom = OcDimens.smallGap)
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.stripCorner))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        // Marked as a heading for accessibility services so users can jump between groups.
        if (title != null) {
            Text(
                title.uppercase(),
                modifier = Modifier.padding(start = OcDimens.screenPadding, top = OcDimens.gap, end = OcDimens.screenPadding).semantics { heading() },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Rows run in the card's ColumnScope, stacked under the heading.
        content()
    }
}

/** A menu row: icon · title (+ optional quiet value). The whole row is clickable. Destructive rows
 *  tint error across icon and text. The weight rides the Column, so the row never clips a long value. */
@Composable
private fun MenuItemRow(
    icon: OcIcon,
    title: String,
    value: String?,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // With danger, title and quiet parts are both error-colored; otherwise the title uses
    // onSurface and the icon and value use onSurfaceVariant.
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    val quiet = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
    // The clickable label joins title and value with a space when a value exists, so the row is
    // announced as one button carrying both.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.nowMenuRow)
            .ocClickable(
                (if (value == null) title else "$title $value"),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // No content description, since the row's clickable label already names the action.
        Icon(ocIcon(icon), contentDescription = null, Modifier.size(24.dp), tint = quiet)
        // Weighting the text column gives it the space left after the icon, so a long value wraps
        // within the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = tint)
            if (value != null) {
                Text(value, style = MaterialTheme.typography.bodyMedium, color = quiet)
            }
        }
    }
}

/** A Go to row — only shown when the target was resolved. */
@Composable
private fun GoToMenuRow(
    icon: OcIcon,
    label: OcStr,
    target: GoToTarget?,
    onGoTo: (GoToTarget) -> Unit,
    tap: () -> Unit,
) {
    // Returns without drawing anything when the target is absent, so no dead row appears.
    if (target == null) return
    MenuItemRow(icon = icon, title = ocString(label), value = null, onClick = { tap(); onGoTo(target) })
}

/** The Download row; its label and state text come from the download slots. */
@Composable
private fun DownloadMenuRow(
    item: PlayableItem,
    downloads: DownloadSlots,
    tap: () -> Unit,
) {
    // No entry for this item id means no download row at all.
    val entry = downloads.entry(item.id) ?: return
    // The state text is passed as the quiet value; a null value leaves only the entry's label.
    val value = downloads.stateText(item.id)
    MenuItemRow(icon = OcIcon.download, title = entry.label, value = value, onClick = { tap(); downloads.toggle(item) })
}
