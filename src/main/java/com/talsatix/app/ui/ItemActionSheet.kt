package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.ItemActionId
import com.talsatix.shared.player.ItemExtra
import com.talsatix.shared.player.ItemKind
import com.talsatix.shared.player.ItemReason
import com.talsatix.shared.player.ItemTarget
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.shared.player.itemActions
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Core actions the sheet labels itself; every other row comes from the caller and follows them.
private val COMMON_IDS = setOf(
    ItemActionId.PLAY_NEXT,
    ItemActionId.ADD_TO_QUEUE,
    ItemActionId.FAVOURITE,
    ItemActionId.UNFAVOURITE,
    ItemActionId.FOLLOW,
    ItemActionId.UNFOLLOW,
    ItemActionId.SHARE,
)

/**
 * The header artwork is fixed at 48dp, independent of the row touch target.
 */
private val HEADER_ART = 48.dp

/**
 * Builds a sheet request. Caller rows outside [COMMON_IDS] are handed to the core as extras
 * (unavailable when they carry a reason text).
 */
fun itemMenuRequest(
    kind: ItemKind,
    playable: PlayableItem?,
    title: String,
    shareUrl: String? = null,
    favourite: Boolean? = null,
    following: Boolean? = null,
    member: ItemMember? = null,
    extraRows: List<ItemExtraRow> = emptyList(),
    artwork: String? = null,
    subtitle: String? = null,
): ItemMenuRequest {
    // ItemTarget is built from positional arguments, so their order must match its constructor.
    // Caller rows with common ids never become extras, and any non-null reasonText maps to
    // NOT_AVAILABLE. The two trailing flags are true when a caller row uses the SHARE or PLAY_NEXT
    // id.
    val target = ItemTarget(
        kind,
        playable,
        title,
        shareUrl,
        favourite,
        following,
        extraRows.filter { !COMMON_IDS.contains(it.id) }
            .map { ItemExtra(it.id, if (it.reasonText != null) ItemReason.NOT_AVAILABLE else null) },
        extraRows.any { it.id == ItemActionId.SHARE },
        extraRows.any { it.id == ItemActionId.PLAY_NEXT },
    )
    return ItemMenuRequest(target, member, extraRows, artwork, subtitle)
}

/**
 * The per-row `⋮` overflow button. Renders nothing when [request] is null or no host is in
 * scope. [modifier] positions it; the ≥48dp touch target is applied here.
 */
@Composable
fun ItemMenuButton(request: ItemMenuRequest?, modifier: Modifier = Modifier) {
    // Both checks return before anything is emitted, so a missing host or request leaves no empty
    // touch target.
    val host = LocalItemMenu.current ?: return
    if (request == null) return
    val title = ocString(OcStr.item_menu, request.target.title)
    // The caller's modifier comes first, so it positions the button while this call fixes the
    // touch-target size.
    Box(
        modifier
            .size(OcDimens.minTouch)
            .ocClickable(title, Role.Button) { host.open(request) },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description because the clickable's label already names the button.
        Icon(
            painter = ocIcon(OcIcon.more),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * The modal bottom sheet: header (artwork + title + optional subtitle), then a row per action
 * from [itemActions]. Every enabled row is a ≥48dp clickable(Role.Button) labelled row;
 * a disabled row shows its reason as text, never colour alone.
 */
@Composable
fun ItemActionSheet(
    request: ItemMenuRequest,
    signedIn: Boolean,
    queuedIds: Set<String>,
    shareable: Boolean,
    onQueue: (PlayableItem, QueueWhere) -> Unit,
    onMember: (ItemMember, Boolean) -> Unit,
    onShare: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val target = request.target
    // Visibility and enablement come from itemActions using sign-in state and the current queue
    // ids. This filter only removes Share.
    val actions = itemActions(target, signedIn, queuedIds).filter {
        // Without backend shareability, keep Share only when a caller row supplies it.
        when (it.id) {
            // A caller SHARE row keeps the Share action even when shareable is false. Its click is
            // then the caller's own, not target.shareUrl.
            ItemActionId.SHARE -> shareable || request.extraRows.any { r -> r.id == ItemActionId.SHARE }
            else -> true
        }
    }
    // The live badge is only a fallback. A caller subtitle takes precedence, and a blank one hides
    // the subtitle line with no badge.
    val subtitle = request.subtitle ?: if (target.kind == ItemKind.STATION)
        ocString(OcStr.queue_live_badge) else null

    // Rows after the common block get a divider above them.
    val commonCount = actions.count { COMMON_IDS.contains(it.id) }
    OcBottomSheet(onDismissRequest = onDismiss, title = target.title) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding)
        ) {
            // Header — artwork + title (+ subtitle). Read-only (no click target).
            Row(
                Modifier.fillMaxWidth().padding(bottom = OcDimens.smallGap),
                horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OcArtworkTile(
                    url = request.artwork, title = target.title,
                    size = HEADER_ART,
                )
                Column(Modifier.weight(1f)) {
                    Text(target.title, style = MaterialTheme.typography.titleMedium, color = scheme.onBackground,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (!subtitle.isNullOrBlank()) {
                        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = scheme.onSurfaceVariant,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            HorizontalDivider(color = scheme.outlineVariant)

            // shown counts only rendered rows, because rows skipped by continue never reach
            // shown++. The divider check assumes itemActions lists the common ids first. For
            // example, with 3 common and 2 caller rows, the divider is drawn before the 4th row.
            // With no common rows, or no rows after them, no divider is drawn.
            var shown = 0
            for (action in actions) {
                // Resolve the row's label + click from the core id, except caller rows whose
                // click is the caller's; a non-core id without a caller row is skipped.
                val extra = request.extraRows.firstOrNull { it.id == action.id }
                val label = when (action.id) {
                    ItemActionId.PLAY_NEXT -> ocString(OcStr.queue_play_next)
                    ItemActionId.ADD_TO_QUEUE -> ocString(OcStr.queue_add)
                    ItemActionId.FAVOURITE -> ocString(OcStr.item_favourite)
                    ItemActionId.UNFAVOURITE -> ocString(OcStr.item_unfavourite)
                    ItemActionId.FOLLOW -> ocString(OcStr.item_follow)
                    ItemActionId.UNFOLLOW -> ocString(OcStr.item_unfollow)
                    ItemActionId.SHARE -> ocString(OcStr.item_share)
                    else -> extra?.label ?: continue
                }
                // A caller row's reasonText takes precedence over the sign-in reason derived from
                // the core action.
                val reasonText = extra?.reasonText
                    ?: if (action.reason == ItemReason.SIGN_IN) ocString(OcStr.item_sign_in_reason) else null
                // The sheet is dismissed before the action runs. A caller row's click replaces the
                // core handling entirely. A null playable, member or shareUrl leaves the click as
                // a dismiss only.
                val onClick: () -> Unit = {
                    onDismiss()
                    if (extra != null) extra.onClick() else when (action.id) {
                        ItemActionId.PLAY_NEXT -> target.playable?.let { onQueue(it, QueueWhere.NEXT) }
                        ItemActionId.ADD_TO_QUEUE -> target.playable?.let { onQueue(it, QueueWhere.END) }
                        ItemActionId.FAVOURITE, ItemActionId.FOLLOW ->
                            request.member?.let { onMember(it, true) }
                        ItemActionId.UNFAVOURITE, ItemActionId.UNFOLLOW ->
                            request.member?.let { onMember(it, false) }
                        ItemActionId.SHARE -> target.shareUrl?.let { onShare(target.title, it) }
                        else -> Unit
                    }
                }
                // Divider between the common actions and the caller's rows.
                if (shown == commonCount && commonCount > 0) {
                    // Half the small gap above and below keeps the divider spacing equal to one
                    // small gap overall.
                    HorizontalDivider(Modifier.padding(vertical = OcDimens.smallGap / 2), color = scheme.outlineVariant)
                }
                shown++
                SheetActionRow(
                    label = label, icon = actionIcon(action.id), flip = action.id == ItemActionId.MOVE_UP,
                    reason = reasonText, enabled = action.enabled, onClick = onClick,
                )
            }
        }
    }
}

/**
 * This when has no else branch, so every new ItemActionId needs an icon here for the file to
 * compile.
 */
private fun actionIcon(id: ItemActionId): OcIcon = when (id) {
    ItemActionId.PLAY_NEXT -> OcIcon.chapter_next
    ItemActionId.ADD_TO_QUEUE -> OcIcon.queue
    ItemActionId.FAVOURITE -> OcIcon.heart
    ItemActionId.UNFAVOURITE -> OcIcon.heart_filled
    ItemActionId.FOLLOW -> OcIcon.plus
    ItemActionId.UNFOLLOW -> OcIcon.check_filled
    ItemActionId.SHARE -> OcIcon.share
    ItemActionId.DOWNLOAD -> OcIcon.download
    ItemActionId.GO_TO -> OcIcon.chevron
    ItemActionId.GO_TO_SHOW -> OcIcon.headphones
    ItemActionId.REMOVE, ItemActionId.NOT_NOW, ItemActionId.STOP_AFTER -> OcIcon.trash
    ItemActionId.MOVE_NEXT -> OcIcon.chapter_next
    ItemActionId.MOVE_UP, ItemActionId.MOVE_DOWN -> OcIcon.chevron_down      // MOVE_UP is flipped
    ItemActionId.SAVE, ItemActionId.UNSAVE, ItemActionId.PIN, ItemActionId.UNPIN -> OcIcon.bookmark
    ItemActionId.SUGGEST -> OcIcon.radio
    ItemActionId.MARK_PLAYED, ItemActionId.MARK_UNPLAYED -> OcIcon.check_filled
}


@Composable
private fun SheetActionRow(
    label: String,
    icon: OcIcon,
    flip: Boolean,
    reason: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val base = Modifier
        .fillMaxWidth()
        .sizeIn(minHeight = OcDimens.minTouch)
    // A disabled row is marked disabled for accessibility, with `reason` (when present) as its
    // state description; the reason is shown as text only when the row is disabled.
    val rowMod = if (enabled) base.ocClickable(label, Role.Button, onClick = onClick)
    else base.semantics(mergeDescendants = true) { disabled(); if (reason != null) stateDescription = reason }
    val tint = if (enabled) scheme.onBackground else scheme.onSurfaceVariant
    Row(rowMod.padding(vertical = OcDimens.smallGap), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = ocIcon(icon),
            contentDescription = null,                 // the Row's semantics own the label
            modifier = Modifier.size(OcDimens.icon).let { if (flip) it.rotate(180f) else it },
            tint = if (enabled) scheme.onSurfaceVariant else scheme.onSurfaceVariant.copy(alpha = 0.6f),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(label, color = tint, style = MaterialTheme.typography.bodyLarge)
            // The reason is shown only for a disabled row. An enabled row with a reason shows just
            // its label.
            if (reason != null && !enabled) {
                Text(reason, color = scheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// CompositionLocal a screen provides to open a menu without threading the host through every
// card/block. Null where no host is provided — [itemMenu] then degrades to a bare clickable.
val LocalItemMenu = staticCompositionLocalOf<ItemMenuOpener?> { null }

/**
 * Wire an item row/cell into the menu host: a tap runs [onClick], a long-press opens the sheet,
 * and queue + open-menu custom actions are exposed to accessibility services. Without a
 * [request] or a host in scope this degrades to a bare `ocClickable`.
 */
@Composable
fun Modifier.itemMenu(
    request: ItemMenuRequest?,
    label: String,
    role: Role = Role.Button,
    onClick: () -> Unit,
): Modifier {
    val opener = LocalItemMenu.current
    /**
     * With no request or no host, only the plain click is wired, with no long-press and no custom
     * actions.
     */
    if (request == null || opener == null) return ocClickable(label, role, onClick = onClick)
    val openMenu = ocString(OcStr.item_menu, request.target.title)
    val moveNext = ocString(OcStr.queue_play_next)
    val add = ocString(OcStr.queue_add)
    /**
     * This is null when the request is not queueable, which disables both fallback queue actions.
     */
    val playable = request.target.playable.takeIf { request.queueable }
    // A caller row with the same id replaces the core queue action, so assistive services run
    // the row's own click. Otherwise the base queue action is used.
    val playNextAction = remember(request) { request.extraRows.firstOrNull { it.id == ItemActionId.PLAY_NEXT }?.onClick }
        ?: playable?.let { pb -> remember(opener, pb) { { opener.queue(pb, QueueWhere.NEXT) } } }
    val addAction = remember(request) { request.extraRows.firstOrNull { it.id == ItemActionId.ADD_TO_QUEUE }?.onClick }
        ?: playable?.let { pb -> remember(opener, pb) { { opener.queue(pb, QueueWhere.END) } } }
    /**
     * Keyed on opener and request so a new request opens the new sheet rather than a stale one.
     */
    val openAction = remember(opener, request) { { opener.open(request) } }
    return ocClickable(
        label,
        role,
        longLabel = openMenu,
        onLongClick = openAction,
        onClick = onClick,
    )
        .semantics {
            customActions = buildList {
                // Queue actions are offered only for queueable items. The open-menu action is
                // always added.
                if (request.queueable) {
                    playNextAction?.let {
                        // Returning true reports the custom action as handled to the accessibility
                        // service.
                        add(CustomAccessibilityAction(moveNext) { it(); true })
                    }
                    addAction?.let {
                        add(CustomAccessibilityAction(add) { it(); true })
                    }
                }
                // "Open menu" — the full sheet for assistive-technology users.
                add(CustomAccessibilityAction(openMenu) { opener.open(request); true })
            }
        }
}

/**
 * Null where no screen provides a controller, so readers must handle its absence.
 */
val LocalLibraryController = staticCompositionLocalOf<LibraryController?> { null }

@Composable
fun rememberItemMenuHost(
    library: LibraryController?,
    slots: DetailSlots,
    enqueue: ((PlayableItem, QueueWhere, (EnqueueResult) -> Unit) -> Unit)?,
): ItemMenuHost {
    // The request state is remembered without keys, so an open sheet survives the host being
    // rebuilt. Only the controller and host wrapper change with library, slots or enqueue.
    val state = remember { mutableStateOf<ItemMenuRequest?>(null) }
    return remember(library, slots, enqueue) {
        val controller = object : ItemMenuOpener {
            // Opening only sets the state. The sheet appears wherever that state is read.
            override fun open(request: ItemMenuRequest) { state.value = request }
            override fun queue(item: PlayableItem, where: QueueWhere) {
                // A null enqueue makes queue a no-op. The result is reported to slots together
                // with the same where that was requested.
                enqueue?.invoke(item, where) { r -> slots.enqueued(r, where) }
            }
        }
        ItemMenuHost(state, controller, library, slots)
    }
}
