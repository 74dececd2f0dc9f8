// The notifications screen: the inbox list with its rows, ages, item menu and where an item leads.
package com.talsatix.app.notify

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.link.LinkInbox
import com.talsatix.app.link.LinkRequest
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.DetailNotice
import com.talsatix.app.ui.DetailSkeleton
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.nav.WebDecision
import com.talsatix.shared.notify.AgeUnit
import com.talsatix.shared.notify.InboxItem
import com.talsatix.shared.notify.ageOf
import com.talsatix.shared.platform.ocNowMs
import com.talsatix.shared.sync.Reachability
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.SiteOpener
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.net.URI

/**
 * The inbox: [prefsRow] on top, then "Mark all as read" and the items, newest first, with "Load
 * more" while the server has further pages. Tapping an item marks it read and opens its target
 * (see [open]); its menu offers "Mark as read". A failed write or an item that opens nothing shows
 * [toast] `inbox_action_failed`. Offline with nothing loaded, the screen says so.
 */
@Composable
fun NotificationsScreen(
    inbox: InboxController,
    deepLinks: LinkInbox,
    reach: Reachability,
    onNav: (Screen) -> Unit,
    toast: (OcStr) -> Unit,
    prefsRow: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read again each time the screen enters composition and when the connection comes back.
    LaunchedEffect(reach) { if (reach != Reachability.DOWN) inbox.open() }
    // Keyed on the count, so each new failure toasts once.
    val failures = inbox.failures
    LaunchedEffect(failures) { if (failures > 0) toast(OcStr.inbox_action_failed) }

    val opener = LocalSiteOpener.current
    val menuFor = remember { mutableStateOf<InboxItem?>(null) }
    val items: List<Any> = inbox.items
    Box(modifier.fillMaxSize().ocTestId("inbox.root")) {
        LazyColumn(Modifier.fillMaxSize()) {
            item { prefsRow() }
            when {
                items.isNotEmpty() -> Unit
                inbox.phase == InboxPhase.OFFLINE || (reach == Reachability.DOWN && inbox.phase != InboxPhase.LOADING) ->
                    item { DetailNotice(null, ocString(OcStr.inbox_offline), inbox::open, retryId = "inbox.retry") }
                inbox.phase == InboxPhase.LOADING || inbox.phase == InboxPhase.IDLE ->
                    item { DetailSkeleton(Modifier.ocTestId("inbox.loading")) }
                inbox.phase == InboxPhase.ERROR ->
                    item { DetailNotice(null, ocString(OcStr.inbox_error), inbox::open, retryId = "inbox.retry") }
                else -> item { DetailNotice(null, ocString(OcStr.inbox_empty), null) }
            }
            if (items.isNotEmpty()) {
                if (inbox.unread > 0) {
                    item {
                        val markAll = remember(inbox) { MarkAllReadAction(inbox) }
                        TextButton(
                            onClick = markAll,
                            modifier = Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("inbox.mark_all"),
                        ) { Text(ocString(OcStr.inbox_mark_all)) }
                    }
                }
                val row = ItemRowContent(items, inbox, opener, deepLinks, onNav, menuFor)
                items(
                    count = items.size,
                    key = ItemKeyAt({ (it as InboxItem).id }, items),
                    contentType = ItemContentTypeAt(DefaultItemKey, items),
                ) { index -> row(this, index) }
                if (inbox.hasMore) {
                    item {
                        val more = remember(inbox) { MoreAction(inbox) }
                        TextButton(
                            onClick = more,
                            enabled = !inbox.loadingMore,
                            modifier = Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("inbox.more"),
                        ) { Text(ocString(OcStr.inbox_load_more)) }
                    }
                }
            }
        }
    }

    // The item menu: marking read is its one action, offered only while the item is unread.
    val menuItem = menuFor.value
    if (menuItem != null) {
        val close = remember { { menuFor.value = null } }
        OcBottomSheet(onDismissRequest = close, title = menuItem.title) {
            val label = ocString(OcStr.inbox_mark_read)
            if (!menuItem.read) {
                Text(
                    label,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .ocClickable(label, Role.Button) { close(); inbox.markRead(menuItem.id) }
                        .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap)
                        .ocTestId("inbox.menu.read"),
                )
            }
        }
    }
}

/**
 * One inbox row: an unread dot, the title (bold while unread) and its age; a tap runs [onOpen],
 * the trailing button of an unread item [onMenu].
 */
@Composable
fun InboxRow(item: InboxItem, onOpen: () -> Unit, onMenu: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val age = ageText(item.createdAtMs, ocNowMs())
    val unreadLabel = ocString(OcStr.inbox_unread)
    // The spoken label names unread items, so the state is never carried by the dot alone.
    val spoken = if (item.read) "${item.title}, $age" else "$unreadLabel, ${item.title}, $age"
    Row(
        Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).ocTestId("inbox.row.${item.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .weight(1f)
                .ocClickable(spoken, Role.Button, onClick = onOpen)
                .padding(start = OcDimens.screenPadding, top = OcDimens.smallGap, bottom = OcDimens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(OcDimens.inboxDot)) {
                if (!item.read) Box(Modifier.fillMaxSize().background(colors.primary, CircleShape))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (item.read) FontWeight.Normal else FontWeight.SemiBold,
                    color = colors.onBackground,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(age, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            }
        }
        // The menu's one action is marking read, so a read item offers no menu.
        if (!item.read) {
            val menuLabel = ocString(OcStr.inbox_row_menu)
            Box(
                Modifier.size(OcDimens.minTouch).ocClickable(menuLabel, Role.Button, onClick = onMenu),
                contentAlignment = Alignment.Center,
            ) {
                Icon(ocIcon(OcIcon.more), contentDescription = null, tint = colors.onSurfaceVariant)
            }
        }
    }
}

/** How long ago [atMs] was at [nowMs], in its largest whole unit ("Just now", "5 min ago"…). */
@Composable
fun ageText(atMs: Long, nowMs: Long): String {
    val age = ageOf(atMs, nowMs)
    val count = age.count.toString()
    return when (age.unit) {
        AgeUnit.NOW -> ocString(OcStr.inbox_age_now)
        AgeUnit.MINUTES -> ocString(OcStr.inbox_age_minutes, count)
        AgeUnit.HOURS -> ocString(OcStr.inbox_age_hours, count)
        AgeUnit.DAYS -> ocString(OcStr.inbox_age_days, count)
        AgeUnit.WEEKS -> ocString(OcStr.inbox_age_weeks, count)
        AgeUnit.MONTHS -> ocString(OcStr.inbox_age_months, count)
        AgeUnit.YEARS -> ocString(OcStr.inbox_age_years, count)
    }
}

/**
 * Opens where an inbox item leads: a native screen as an app link through [links] (so the frame
 * closes the player and sheets first), a site page without a native screen as a page through
 * [push], another site in the browser through [opener]. A link that opens nothing counts as a
 * failed action on [inbox]; an item with no link ([target] null) does nothing more.
 */
internal fun open(
    target: WebDecision?,
    opener: SiteOpener,
    links: LinkInbox,
    push: (Screen) -> Unit,
    inbox: InboxController,
) {
    when (target) {
        null -> Unit
        is WebDecision.Native -> links.post(LinkRequest(target.screen, null))
        is WebDecision.Load -> {
            val uri = runCatching { URI(target.url) }.getOrNull()
            val path = uri?.rawPath?.takeIf { it.isNotEmpty() }
            if (path == null) inbox.actionFailed()
            else push(Screen.Page(path + (uri.rawQuery?.let { "?$it" } ?: "")))
        }
        is WebDecision.Browser -> if (!opener.openUrl(target.url, true)) inbox.actionFailed()
        WebDecision.Blocked -> inbox.actionFailed()
    }
}
