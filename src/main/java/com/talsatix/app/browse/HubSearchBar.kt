package com.talsatix.app.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.LocalReducedMotion
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ViewModeState
import com.talsatix.app.ui.ViewToggle
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import kotlinx.coroutines.launch

/**
 * The pill "search" field: a clickable row showing [hint]. It sits at the screen gutter
 * by default, or [inset] = false when the caller has already inset it (for example a
 * `Modifier.weight` cell).
 */
@Composable
fun HubSearchBar(
    hint: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    inset: Boolean = true,
) {
    Row(
        // [inset] off: the caller already insets it.
        (if (inset) modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding) else modifier)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .ocClickable(hint, Role.Button, onClick)
            .ocTestId("hub.search")
            .padding(horizontal = OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ocIcon(OcIcon.search), contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            hint,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The hub top cluster: the pill [HubSearchBar] in its own gutter, followed by an optional
 * filters button ([onJump]) and the [view] toggle. [view] is null on a hub with no
 * toggle; then the search bar just fills the row.
 */
@Composable
fun HubSearchRow(
    hint: String,
    onSearch: () -> Unit,
    view: ViewModeState?,
    modifier: Modifier = Modifier,
    onJump: (() -> Unit)? = null,
) {
    // The row keeps the minimum touch height even when its children are shorter.
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .heightIn(min = OcDimens.minTouch),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HubSearchBar(
            hint,
            onSearch,
            Modifier.weight(1f),
            inset = false,
        )
        if (onJump != null) {
            val jumpLabel = ocString(OcStr.search_filters)
            Box(
                Modifier
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .ocClickable(jumpLabel, Role.Button, onJump)
                    .ocTestId("hub.jump"),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative; jumpLabel is already passed to the Box's ocClickable.
                Icon(
                    ocIcon(OcIcon.sliders),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(OcDimens.smallGap),
                )
            }
        }
        if (view != null) {
            ViewToggle(
                mode = view.mode,
                onSwitch = view::set,
                modifier = Modifier
                    .clip(RoundedCornerShape(OcDimens.cardCorner))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
        }
    }
}

/**
 * Returns a header modifier and a jump action. The action scrolls the list to the item
 * [tail] positions from its end, focuses the header, then moves focus on to the next
 * element so a keyboard/D-pad user reaches the results.
 */
@Composable
fun rememberHubJump(listState: LazyListState, tail: Int): Pair<Modifier, () -> Unit> {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val firstResult = remember { FocusRequester() }
    val reduceMotion = LocalReducedMotion.current
    // The keys rebuild the lambda when any captured value changes, so it never holds a stale
    // scope, list state or motion setting.
    val jump: () -> Unit = remember(scope, listState, tail, reduceMotion, focusManager) {
        {
            scope.launch {
                // Item `tail` positions from the end of the list, never below the first item
                val first = maxOf(0, listState.layoutInfo.totalItemsCount - tail)
                // Both calls suspend, so focus is only requested after the scroll has finished.
                // Reduced motion jumps without animating.
                if (reduceMotion) listState.scrollToItem(first) else listState.animateScrollToItem(first)
                // If the header cannot take focus, for example because the header modifier is not
                // placed, the failure is swallowed so the focus move below still runs.
                runCatching { firstResult.requestFocus() }
                // This moves focus from the header to the next focusable element, which is where
                // keyboard and D-pad users land.
                focusManager.moveFocus(FocusDirection.Next)
            }
        }
    }
    val header = Modifier
        .focusRequester(firstResult)
        .focusable()
    return header to jump
}
