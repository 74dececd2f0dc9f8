package com.talsatix.app.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.LocalCanOpen
import com.talsatix.app.ui.GridTile
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.ItemMenuRequest
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.app.ui.entityMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.search.ResultKind
import com.talsatix.shared.search.SearchRow
import com.talsatix.shared.search.rowScreen
import com.talsatix.shared.store.RecordKind
import com.talsatix.ui.platform.LocalSiteOpener
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Remembered opener: the native screen when there is one and it can open, else the site. */
@Composable
fun rememberRowOpener(
    push: (Screen) -> Unit,
    logOpened: (SearchRow) -> Unit,
): (SearchRow) -> Unit {
    val site = LocalSiteOpener.current
    val canOpen = LocalCanOpen.current
    // Keyed on every captured value, so a new opener is built whenever any of them changes. A
    // caller passing a fresh lambda on each recomposition gets a new opener each time.
    return remember(site, canOpen, push, logOpened) {
        { row: SearchRow ->
            logOpened(row)
            // The tap has already been logged at this point, so it is recorded whether it opens
            // natively or on the site.
            val screen = rowScreen(row)
            // A screen that exists but cannot open falls back to the site, just like a row with no
            // screen.
            if (screen != null && canOpen(screen)) push(screen) else site.open(row.sitePath)
        }
    }
}

/** One result row: artwork tile, title, an optional verified badge and a subline.
 * [menu], when set, makes it a long-press target. */
@Composable
fun SearchRowItem(
    row: SearchRow,
    menu: ItemMenuRequest? = null,
    onClick: () -> Unit,
) {
    // Rows without a native screen open on the site instead.
    val sub = if (rowScreen(row) != null) row.meta else ocString(OcStr.home_opens_site)
    // The accessibility label joins the non-null parts, for example "Title, meta", or just "Title"
    // when sub is null.
    Row(
        modifier = Modifier.fillMaxWidth()
            .itemMenu(menu, listOfNotNull(row.title, sub).joinToString(", "), Role.Button, onClick)
            .ocTestId("row")
            .heightIn(min = OcDimens.rowMinHeight)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.rowPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Stations get a circular tile and their slug; other kinds pass a null slug.
        OcArtworkTile(
            url = row.image,
            title = row.title,
            markSlug = row.slug.takeIf { row.kind == ResultKind.STATION },
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                row.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (row.verified) {
                Text(
                    ocString(OcStr.search_verified),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // sub is null only when the row has a native screen and no meta.
            if (sub != null) {
                Text(
                    sub,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** The result's long-press menu; null when it has no native screen. */
@Composable
fun searchMenu(row: SearchRow): ItemMenuRequest? {
    // This is the same rowScreen test the opener uses, so rows that open on the site never get a
    // menu.
    rowScreen(row) ?: return null
    // There is no else branch, so adding a ResultKind will not compile until it is mapped here.
    val kind = when (row.kind) {
        ResultKind.STATION -> RecordKind.STATION
        ResultKind.PODCAST -> RecordKind.SHOW
        ResultKind.BOOK -> RecordKind.BOOK
    }
    return entityMenu(
        kind = kind, id = row.id, slug = row.slug, title = row.title,
        artwork = row.image, subtitle = row.meta,
    )
}

/** The result as a full-width row with its menu button. */
@Composable
fun SearchResultRow(row: SearchRow, onClick: () -> Unit) {
    // Built once and passed to both the long-press target and the button, so both act on the same
    // request.
    val menu = searchMenu(row)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the row item the remaining width, and the menu button keeps its own
        // size at the end.
        Box(modifier = Modifier.weight(1f)) { SearchRowItem(row, menu, onClick = onClick) }
        ItemMenuButton(menu)
    }
}

/** Whether a result kind renders as a grid tile; every kind does. */
fun resultAsTile(kind: ResultKind): Boolean = when (kind) {
    // There is no else branch, so a new ResultKind must be decided here explicitly.
    ResultKind.STATION, ResultKind.PODCAST, ResultKind.BOOK -> true
}

/** The result as a grid tile. */
@Composable
fun SearchResultTile(row: SearchRow, onClick: () -> Unit) {
    // Rows without a native screen open on the site instead.
    val sub = if (rowScreen(row) != null) row.meta else ocString(OcStr.home_opens_site)
    GridTile(
        row.title,
        row.image,
        listOfNotNull(row.title, sub).joinToString(", "),
        row.kind == ResultKind.STATION,
        true,
        onClick,
        null,
        "",
        markSlug = row.slug.takeIf { row.kind == ResultKind.STATION },
        menu = searchMenu(row),
    )
}

/** Full-width muted note line. */
@Composable
fun SearchNote(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        // Same horizontal padding as SearchRowItem.
        modifier = modifier.fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
    )
}

/** The note a first page shows while it loads. */
@Composable
fun loadingNote() = SearchNote(ocString(OcStr.search_searching))

/** The note of a search that found nothing. */
@Composable
fun noResultsNote() = SearchNote(ocString(OcStr.search_no_results))

/** The hint under [noResultsNote] when options narrow the search. */
@Composable
fun adjustSearchNote() = SearchNote(ocString(OcStr.search_try_adjusting))

/** The note under the rows while a further page loads. */
@Composable
fun loadingMoreNote() = SearchNote(ocString(OcStr.home_loading))

/** Rounded full-width action button. */
@Composable
fun SearchButton(
    text: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    val scheme = MaterialTheme.colorScheme
    Box(
        // Same horizontal padding as the row items.
        modifier = modifier
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The clip comes before the background and the click, so both the fill and the touch area
        // follow the rounded shape. The outer padding stays outside the coloured area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(if (primary) scheme.primary else scheme.surfaceVariant)
                .ocClickable(text, role = Role.Button, onClick = onClick)
                .padding(horizontal = OcDimens.screenPadding),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text,
                style = MaterialTheme.typography.labelLarge,
                color = if (primary) scheme.onPrimary else scheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
