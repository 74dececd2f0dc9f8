/*
 * Builds the shared browse-screen pieces, where each list part is added to a caller's lazy list
 * through `LazyListScope` extensions and each count is shown as locale-formatted digits.
 * `countCard` turns every item into a `CountRow` through the caller's lambdas, and each row uses
 * `formatCount` for the visible number and `countedText` for its accessibility label. `SortChips`
 * converts a `GenreSort` to a string key for the generic `ChipRow` and converts the chosen key
 * back with `GenreSort.valueOf`. `topTiles` pairs genres into rows, and `TopTile` picks each
 * tile's colour from its position in the full list. `ScrollTopOnChange` keeps the last key in
 * saveable state, so a changed filter or sort sends the list back to its first item.
 */
package com.talsatix.app.browse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.search.SearchNote
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.LocalOcColors
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.HScrollRow
import com.talsatix.app.ui.reportTextFocus
import com.talsatix.shared.browse.GenreChip
import com.talsatix.shared.theme.WaveColors
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import java.util.Locale

/**
 * Shared browse chrome: the filter field, sort chips, count-list headings and rows, the lazy
 * count card, the no-matches note, the top-genre tiles and the scroll-to-top effect.
 */

private const val POPULAR = "POPULAR"
/**
 * These two keys are compared with `sort.name` and passed back to `GenreSort.valueOf`, so they
 * must match `GenreSort` entry names exactly, or selecting a chip throws
 * `IllegalArgumentException`.
 */
private const val AZ = "AZ"

/** Replaces the first occurrence of the plain [count] in [text] with its [formatted] form. */
fun withFormattedCount(
    text: String,
    count: Int,
    formatted: String,
): String = text.replaceFirst(count.toString(), formatted)

/** A pluralised noun with the locale-formatted count embedded. */
@Composable
fun countedText(
    noun: CountNoun,
    count: Int,
): String {
    // The locale is read here so the formatted digits follow the app's own locale setting.
    val locale = LocalOcLocale.current
    val text = ocPlural(noun.plural, count, count)
    // Keyed on count and locale, so the number is formatted again only when one of them changes.
    val formatted = remember(count, locale) { formatCount(count, locale) }
    // The plural text holds the count as plain digits, and those digits are swapped for the locale
    // form: if `formatCount` gave "1,200" for 1200, then "1200 stations" becomes "1,200 stations".
    // If the plain digits are not found, the text comes back unchanged.
    return withFormattedCount(text, count, formatted)
}

// ── FilterField ──────────────────────────────────────────────────────────────

/** The rounded filter field: the search key hides the keyboard, the trailing button clears the text
 *  while there is any. */
@Composable
fun FilterField(
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    testId: String? = "browse.filter",
) {
    val colors = MaterialTheme.colorScheme
    val keyboard = LocalSoftwareKeyboardController.current
    // Used as the clear button's content description.
    val clear = ocString(OcStr.search_clear)
    // A null `testId` adds no test tag at all, rather than an empty one.
    val fieldModifier =
        modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = 0.dp)
            .then(if (testId != null) Modifier.ocTestId(testId) else Modifier)
            .reportTextFocus()
    // The field is controlled: it shows only `value`, so typing and clearing take effect only once
    // the caller stores the new text and passes it back.
    TextField(
        value = value,
        onValueChange = onChange,
        modifier = fieldModifier,
        placeholder = { Text(placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        leadingIcon = { Icon(ocIcon(OcIcon.search), contentDescription = null) },
        trailingIcon = {
            if (value.isNotEmpty()) {
                // Clearing goes through `onChange` like typing does, so the caller sees the empty
                // string and the clear button then disappears on its own.
                IconButton(onClick = { onChange("") }) {
                    Icon(ocIcon(OcIcon.close), clear)
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(OcDimens.filterCorner),
        colors =
            TextFieldDefaults.colors(
                focusedContainerColor = colors.surfaceVariant,
                unfocusedContainerColor = colors.surfaceVariant,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                focusedPlaceholderColor = colors.onSurfaceVariant,
                unfocusedPlaceholderColor = colors.onSurfaceVariant,
                focusedLeadingIconColor = colors.onSurfaceVariant,
                unfocusedLeadingIconColor = colors.onSurfaceVariant,
                focusedTrailingIconColor = colors.onSurfaceVariant,
                unfocusedTrailingIconColor = colors.onSurfaceVariant,
            ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
    )
}

// ── chip row (sort) ──────────────────────────────────────────────────────────

/** A horizontally scrolling row of single-select chips; `idOf` maps a chip key to its test id. */
@Composable
fun ChipRow(
    chips: List<ChipSpec>,
    selected: String,
    idOf: (String) -> String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours are read once per composition and shared by every chip in the row.
    val colors = MaterialTheme.colorScheme
    // A selected chip's label is drawn in the `onAccent` colour over the tertiary fill.
    val dark = Color(LocalOcColors.current.onAccent)
    HScrollRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    ) {
        // Selection is plain key equality, so no chip shows as selected when `selected` matches no
        // key.
        chips.forEach { chip ->
            val on = chip.key == selected
            // Clipping comes before `background` so the fill takes the rounded shape, and the
            // border uses the same shape. `ocClickable` sits before the padding, so the whole
            // chip, padding included, is the touch target. The `selected` semantics let
            // accessibility services read out which tab is active.
            val chipModifier =
                Modifier
                    .clip(RoundedCornerShape(OcDimens.chipCorner))
                    .background(if (on) colors.tertiary else Color.Transparent)
                    .border(
                        BorderStroke(OcDimens.countHairline, if (on) colors.tertiary else colors.outline),
                        RoundedCornerShape(OcDimens.chipCorner),
                    ).ocClickable(label = chip.label, role = Role.Tab) { onSelect(chip.key) }
                    .ocTestId(idOf(chip.key))
                    .semantics { this.selected = on }
                    .padding(horizontal = OcDimens.screenPadding)
            // The label is kept to one line, so a chip grows wider with its text instead of
            // wrapping.
            Box(modifier = chipModifier, contentAlignment = Alignment.Center) {
                Text(
                    text = chip.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (on) dark else colors.onSurface,
                    maxLines = 1,
                )
            }
        }
    }
}

/** The Popular / A–Z genre sort chips over the shared [ChipRow]. */
@Composable
fun SortChips(
    sort: GenreSort,
    onSort: (GenreSort) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Labels come from `ocString`, so the list is rebuilt on each composition and follows the
    // current language.
    val chips =
        listOf(
            ChipSpec(POPULAR, ocString(OcStr.count_sort_popular)),
            ChipSpec(AZ, ocString(OcStr.count_sort_az)),
        )
    // For example, `GenreSort` AZ gives "AZ", which matches the second chip's key.
    val selected = sort.name
    // Remembered without keys because the mapping never changes. Any key other than AZ gets the
    // popular test id.
    val idOf: (String) -> String = remember { { if (it == AZ) "browse.sort.az" else "browse.sort.popular" } }
    // Remembered on `onSort`, so a new callback from the caller replaces the lambda and no stale
    // one is kept. The string keys only come from the chip list above, so `valueOf` always
    // receives a known name.
    val onSelectNamed: (String) -> Unit = remember(onSort) { { onSort(GenreSort.valueOf(it)) } }
    ChipRow(
        chips = chips,
        selected = selected,
        idOf = idOf,
        onSelect = onSelectNamed,
        modifier = modifier,
    )
}

// ── generic count list ───────────────────────────────────────────────────────

/** A heading with an optional trailing column label. */
@Composable
fun CountHeading(
    title: String,
    columnLabel: String?,
    modifier: Modifier = Modifier,
) {
    // The row has the same screen padding as the count cards, so headings line up with the card
    // edges.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // `weight(1f)` gives the title all leftover width, so a long title is cut with an ellipsis
        // while the column label stays at the end.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier =
                Modifier.weight(1f).then(
                    // An empty title is not marked as a heading.
                    if (title.isEmpty()) Modifier else Modifier.semantics { heading() },
                ),
        )
        // Without a column label, the title takes the whole row width.
        if (columnLabel != null) {
            Text(
                text = columnLabel,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}

/** Rounds the top corners of the first row and the bottom corners of the last row of a card. */
private fun cardShape(
    first: Boolean,
    last: Boolean,
): RoundedCornerShape {
    // With a single item, both flags are true and all four corners are rounded. A middle row gets
    // 0.dp everywhere and stays a plain rectangle, so the rows join up as one card.
    val top = if (first) OcDimens.countCardCorner else 0.dp
    val bottom = if (last) OcDimens.countCardCorner else 0.dp
    // The arguments run top-start, top-end, bottom-end, bottom-start, so each edge gets its two
    // matching corners.
    return RoundedCornerShape(top, top, bottom, bottom)
}

/** One card row: an optional code badge, the name, the formatted count and a chevron, with a
 *  hairline below every row but the last and a combined accessibility label. */
@Composable
fun CountRow(
    leading: String?,
    name: String,
    count: Int,
    noun: CountNoun,
    first: Boolean,
    last: Boolean,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // This pluralised text goes only into the accessibility label, while the row itself shows just
    // the bare number.
    val countedLabel = countedText(noun, count)
    val locale = LocalOcLocale.current
    val shownCount = remember(count, locale) { formatCount(count, locale) }
    val hairlineColor = colors.outlineVariant
    val hairline = OcDimens.countHairline
    // The outer Box adds the screen inset, so the clipped and filled row inside sits inset from
    // the screen edges.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // `clip` must come before `background` for the card corners to be rounded. The click label
        // joins the name and counted text, for example "Jazz, 1,200 stations". Every row gets the
        // same "row" test id.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .clip(cardShape(first, last))
                .background(colors.surface)
                .heightIn(min = OcDimens.countRowMin)
                .ocClickable(label = "$name, $countedLabel", role = Role.Button, onClick = onClick)
                .ocTestId("row")
                .drawBehind {
                    // The stroke is centred half its width above the bottom edge, so all of it
                    // lies inside the row. For a 1px hairline, the line runs at `size.height`
                    // minus 0.5. The last row skips it so the card's rounded bottom has no line.
                    if (!last) {
                        drawLine(
                            color = hairlineColor,
                            start = Offset(0f, size.height - hairline.toPx() / 2),
                            end = Offset(size.width, size.height - hairline.toPx() / 2),
                            strokeWidth = hairline.toPx(),
                        )
                    }
                }
        // This padding is applied after the clickable, so it lies inside the touch area and insets
        // the content from the card edges.
        Row(
            modifier = rowModifier.padding(horizontal = OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            // The badge only appears when the caller gave a `leading` code.
            if (leading != null) {
                CodeBadge(leading)
            }
            // The name takes the leftover width, which pushes the count and chevron to the end of
            // the row.
            Text(
                text = name,
                style = MaterialTheme.typography.bodyLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = shownCount,
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
                maxLines = 1,
            )
            // The chevron has no description because the row's combined label already speaks for
            // the whole row.
            Icon(ocIcon(OcIcon.chevron), contentDescription = null, tint = colors.onSurfaceVariant)
        }
    }
}

/** The rounded uppercase code badge. */
@Composable
private fun CodeBadge(code: String) {
    // The minimum width and height keep short codes at a steady badge size, and longer codes widen
    // it.
    val colors = MaterialTheme.colorScheme
    val badgeModifier =
        Modifier
            .widthIn(min = OcDimens.countBadgeWidth)
            .heightIn(min = OcDimens.countBadgeHeight)
            .clip(RoundedCornerShape(OcDimens.countBadgeCorner))
            .background(colors.surfaceVariant)
    // Horizontal padding keeps a long code from touching the rounded edges.
    Box(modifier = badgeModifier.padding(horizontal = 4.dp), contentAlignment = Alignment.Center) {
        // `Locale.ROOT` makes the uppercasing the same on every device, whatever its locale, such
        // as a Turkish one with its own casing rules.
        Text(
            text = code.uppercase(Locale.ROOT),
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/** Emits one [CountRow] per item, keyed by [keyPrefix] and [key]; the first and last rows close the
 *  card's rounded corners. */
fun <T> LazyListScope.countCard(
    keyPrefix: String,
    items: List<T>,
    key: (T) -> String,
    noun: CountNoun,
    name: (T) -> String,
    count: (T) -> Int,
    leading: ((T) -> String)? = null,
    onClick: (T) -> Unit,
) {
    // Lazy list keys must be unique across the whole list, so the prefix keeps two cards whose
    // items share a key from clashing. Two items with the same key in one card would still clash.
    // The shared content type lets rows be reused between cards.
    items(
        count = items.size,
        key = { "$keyPrefix:${key(items[it])}" },
        contentType = { "count" },
    ) { index ->
        val item = items[index]
        // `first` and `last` come from the index, so a one-item card is both and has all corners
        // rounded. An empty list emits no rows.
        CountRow(
            leading = leading?.invoke(item),
            name = name(item),
            count = count(item),
            noun = noun,
            first = index == 0,
            last = index == items.lastIndex,
            onClick = { onClick(item) },
        )
    }
}

/** The no-matches note for the trimmed filter [text]. */
fun LazyListScope.noMatches(text: String) {
    // The fixed key means at most one note can be added to the list.
    item(key = "nomatch", contentType = "note") {
        // The filter text is trimmed before it is put into the message, so leading and trailing
        // spaces are not shown.
        SearchNote(ocString(OcStr.count_no_matches, text.trim()))
    }
}

/** Genre tiles laid out two per row; a lone last tile keeps half the row's width. */
fun LazyListScope.topTiles(
    genres: List<GenreChip>,
    onClick: (GenreChip) -> Unit,
) {
    // Pairs the genres, so 5 genres give rows of 2, 2 and 1.
    val rows = genres.chunked(2)
    // Each lazy item is a whole row of tiles, keyed by row index. `IntrinsicSize.Min` together
    // with each tile's `fillMaxHeight` gives both tiles the taller tile's height. The bottom gap
    // is left off the last row.
    items(
        count = rows.size,
        key = { "tiles:$it" },
        contentType = { "tiles" },
    ) { r ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = OcDimens.screenPadding)
                    .padding(bottom = if (r == rows.lastIndex) 0.dp else OcDimens.topTileGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.topTileGap),
        ) {
            // `r * 2 + j` gives the genre's position in the original list, so the second tile of
            // row 2 gets index 5.
            rows[r].forEachIndexed { j, genre ->
                TopTile(
                    genre = genre,
                    index = r * 2 + j,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = { onClick(genre) },
                )
            }
            // An empty weighted Box fills the missing slot, so a lone tile keeps half the width
            // instead of stretching across the row.
            if (rows[r].size == 1) {
                Box(Modifier.weight(1f))
            }
        }
    }
}

/** A genre tile tinted with the wave colour picked by its position. */
@Composable
private fun TopTile(
    genre: GenreChip,
    index: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Remembered without keys, so the colour list is built once for each tile's composition.
    val waves = remember { WaveColors.byId.values.toList() }
    // The index wraps around the colour list: with 3 colours, index 4 uses the colour at position
    // 1. `WaveColors.byId` must not be empty, or the remainder by zero throws.
    val tint = Color(tileTint(LocalOcColors.current.surface, waves[index % waves.size].first, 0.2f))
    // The same counted text is shown on the tile and used in its accessibility label.
    val counted = countedText(CountNoun.STATIONS, genre.count)
    Column(
        modifier =
            modifier
                .heightIn(min = OcDimens.topTileMin)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(tint)
                .ocClickable(label = "${genre.name}, $counted", role = Role.Button, onClick = onClick)
                .ocTestId("browse.toptile")
                .padding(OcDimens.gap),
        verticalArrangement = Arrangement.Center,
    ) {
        // A genre name may take two lines before it is cut with an ellipsis.
        Text(
            text = genre.name,
            style = MaterialTheme.typography.titleMedium,
            color = colors.onSurface,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = counted,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── scroll-to-top on filter change ───────────────────────────────────────────

/** Scrolls [state] back to the top whenever [key] changes. The last seen key is saved, so the first
 *  composition and a restored one keep the current scroll position. */
@Composable
fun ScrollTopOnChange(
    key: Any,
    state: LazyListState,
) {
    // The key is kept as a string so it can be saved, which means two keys with the same
    // `toString` count as unchanged.
    var seen by rememberSaveable { mutableStateOf(key.toString()) }
    // The effect restarts whenever the key's string form changes.
    LaunchedEffect(key.toString()) {
        // On the first composition, and after state is restored, `seen` already equals the key, so
        // the scroll position is kept.
        if (seen != key.toString()) {
            seen = key.toString()
            // `scrollToItem` jumps straight to the first item without animating.
            state.scrollToItem(0)
        }
    }
}
