/*
 * Compose UI for the search results options: a horizontally scrolling row of pills plus a
 * grid/list toggle, and the bottom sheets for sort and filters. The row reads sort, verified flag
 * and filter count from controller.ui.options and styles each pill from them. A saveable string
 * key in ResultOptionsRow decides which sheet, if any, is shown. Each sheet writes through the
 * controller's setSort, setFilter or clearFilters and then clears that key to close itself. The
 * filters sheet has two levels, switched by its own local state: a list of facets, then one
 * facet's values.
 */
package com.talsatix.app.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.HScrollRow
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.ViewModeState
import com.talsatix.app.ui.ViewToggle
import com.talsatix.shared.search.FilterKind
import com.talsatix.shared.search.SearchSort
import com.talsatix.shared.search.SearchTab
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The results options row (sort, verified and filters pills plus the view toggle) and the
 * option bottom sheets (sort, filters).
 */

@Composable
private fun sortLabel(sort: SearchSort): String = ocString(
    when (sort) {
        SearchSort.RELEVANCE -> OcStr.search_relevance
        SearchSort.POPULARITY -> OcStr.search_popularity
        SearchSort.NEWEST -> OcStr.search_newest
    }
)

@Composable
private fun kindLabel(kind: FilterKind, tab: SearchTab): String = ocString(
    when (kind) {
        // Genre maps to the category string on the podcast tab and to the genre string on every
        // other tab.
        FilterKind.GENRE -> if (tab == SearchTab.PODCAST) OcStr.search_category else OcStr.search_genre
        FilterKind.COUNTRY -> OcStr.search_country
        FilterKind.LANGUAGE -> OcStr.search_language
    }
)

/**
 * One option pill — colored-fill on [on], labeled [label]/spoken [spoken], announced as [role], and a
 * [state] toggle when [state] is non-null (the Verified pill).
 */
@Composable
fun Pill(
    label: String,
    spoken: String,
    role: Role,
    on: Boolean,
    state: Boolean?,
    selected: Boolean? = null,
    testId: String? = null,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    val primary = MaterialTheme.colorScheme.primary
    val surfaceVariant = MaterialTheme.colorScheme.surfaceVariant
    val onPrimary = MaterialTheme.colorScheme.onPrimary
    val onVariant = MaterialTheme.colorScheme.onSurfaceVariant
    // Resolved before the semantics block. It stays null whenever state is null, so pills with no
    // toggle state get no state text.
    val stateTxt = state?.let { ocString(if (it) OcStr.surf_on else OcStr.surf_off) }
    var m = modifier
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(if (on) primary else surfaceVariant)
        .ocClickable(spoken, role, onClick)
    if (testId != null) m = m.ocTestId(testId)
    // Compact chips get a narrower horizontal padding than regular pills.
    m = m.semantics(mergeDescendants = false) {
        // Pills that pass no selected value get no selected semantics, rather than selected =
        // false.
        if (selected != null) this.selected = selected
        if (state != null) {
            // stateTxt is non-null here because it comes from the same non-null state.
            // ToggleableState(true) is On and ToggleableState(false) is Off.
            stateDescription = stateTxt ?: ""
            toggleableState = ToggleableState(state)
        }
    }.padding(horizontal = if (compact) 2.dp else OcDimens.screenPadding)
    Box(modifier = m, contentAlignment = Alignment.Center) {
        Text(
            text = label,
            color = if (on) onPrimary else onVariant,
            style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
            // Clip (no ellipsis) on compact chips.
            overflow = if (compact) TextOverflow.Clip else TextOverflow.Ellipsis,
            softWrap = !compact,
            maxLines = 1,
        )
    }
}

/** The results options row: sort + verified + filters pills (scrollable) + the grid/list view toggle. */
@Composable
fun ResultOptionsRow(controller: ResultsController, view: ViewModeState) {
    val ui = controller.ui
    // Saved across configuration changes, so an open sheet reopens after rotation. The empty
    // string means no sheet is shown.
    var sheet by rememberSaveable { mutableStateOf("") } // "", "sort", "filters"

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        HScrollRow(
            contentPadding = PaddingValues(start = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            modifier = Modifier.weight(1f),
        ) {
            val sortHead = ocString(OcStr.search_sort)
            val sortVal = sortLabel(ui.options.sort)
            // The label joins head and value with a colon; the spoken text joins them with a
            // comma. The pill is filled only when the sort differs from RELEVANCE.
            Pill(
                label = "$sortHead: $sortVal", spoken = "$sortHead, $sortVal", role = Role.Button,
                on = ui.options.sort != SearchSort.RELEVANCE, state = null,
                testId = null, onClick = { sheet = "sort" },
            )
            val verified = ocString(OcStr.search_verified)
            // Both on and state mirror the verified flag, so the checkbox pill is filled and
            // announced On exactly when it is set. A tap sends the negated current value to the
            // controller.
            Pill(
                label = verified, spoken = verified, role = Role.Checkbox,
                on = ui.options.verified, state = ui.options.verified,
                onClick = { controller.setVerified(!ui.options.verified) },
            )
            val count = ui.options.filterCount
            val filtersHead = ocString(OcStr.search_filters)
            // With two active filters, the text is the filters head followed by "(2)". With zero,
            // it is the head alone and the pill stays unfilled.
            val filtersTxt = if (count > 0) "$filtersHead ($count)" else filtersHead
            Pill(
                label = filtersTxt, spoken = filtersTxt, role = Role.Button, on = count > 0,
                state = null, testId = "search.filters", onClick = { sheet = "filters" },
            )
        }
        // The toggle is outside HScrollRow, which takes weight(1f), so it stays pinned at the
        // row's end while the pills scroll.
        ViewToggle(
            mode = view.mode, onSwitch = view::set,
            modifier = Modifier
                .padding(start = OcDimens.smallGap, end = OcDimens.screenPadding)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(MaterialTheme.colorScheme.surfaceVariant),
        )
    }

    // Only one sheet shows at a time. Picking a sort applies it and then clears the key;
    // dismissing only clears the key.
    when (sheet) {
        "sort" -> SortSheet(ui.options.sort, { controller.setSort(it); sheet = "" }, { sheet = "" })
        "filters" -> FiltersSheet(controller, { sheet = "" })
    }
}

/** One selectable choice row in an options sheet. */
@Composable
fun ChoiceRow(label: String, spoken: String, selectedRow: Boolean, role: Role, onClick: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    val onBg = MaterialTheme.colorScheme.onBackground
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .ocClickable(spoken, role, onClick)
            .semantics(mergeDescendants = false) {
                // Selected semantics are set only for radio rows. Button rows use selectedRow for
                // text color alone.
                if (role == Role.RadioButton) selected = selectedRow
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            color = if (selectedRow) primary else onBg,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun SortSheet(current: SearchSort, onPick: (SearchSort) -> Unit, onDismiss: () -> Unit) {
    OcBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
        ) {
            Text(
                ocString(OcStr.search_sort_by),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge,
            )
            // One radio row per SearchSort entry, in declaration order; the entry equal to current
            // is marked selected.
            SearchSort.entries.forEach { s ->
                val label = sortLabel(s)
                ChoiceRow(label, label, s == current, Role.RadioButton, { onPick(s) })
            }
        }
    }
}

/**
 * The filters sheet — tap a facet row to open its scrollable value list; picking a value sets
 * the filter and dismisses the sheet.
 */
@Composable
private fun FiltersSheet(controller: ResultsController, onDismiss: () -> Unit) {
    val ui = controller.ui
    // null = main filters list; else the facet being drilled into.
    var open by remember { mutableStateOf<FilterKind?>(null) }
    OcBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = OcDimens.screenPadding)
                .padding(bottom = OcDimens.screenPadding),
        ) {
            // The delegated var is copied to a local because Kotlin cannot smart-cast a delegated
            // property to non-null.
            val drilled = open
            if (drilled == null) {
                // ── main: the three facet rows, each drilling in. ──
                Text(
                    ocString(OcStr.search_filters),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
                val all = ocString(OcStr.search_tab_all)
                // The facet order is fixed here and does not depend on the FilterKind declaration
                // order.
                listOf(FilterKind.GENRE, FilterKind.COUNTRY, FilterKind.LANGUAGE).forEach { kind ->
                    val opts = ui.facets.of(kind)
                    val selected = ui.options.filter(kind)
                    // A facet is hidden only when it has no options and no selection. A selected
                    // value stays listed even if its option list is empty.
                    if (opts.isEmpty() && selected == null) return@forEach // nothing to show yet
                    val head = kindLabel(kind, ui.tab)
                    // If the selected value matches an option, that option's label is shown. If it
                    // matches none, the raw value is shown. If nothing is selected, the "all" text
                    // is shown.
                    val cur = selected?.let { v -> opts.firstOrNull { it.value == v }?.label ?: v } ?: all
                    ChoiceRow(
                        "$head: $cur", "$head, $cur", selected != null, Role.Button, { open = kind },
                    )
                }
                // Shown only while at least one filter is active. It clears every filter and
                // closes the sheet.
                if (ui.options.filterCount > 0) {
                    val clear = ocString(OcStr.search_clear_filters)
                    ChoiceRow(clear, clear, false, Role.Button, {
                        controller.clearFilters()
                        onDismiss()
                    })
                }
            } else {
                // ── drilled: one facet's value list, single-select, tap to set and dismiss. ──
                Text(
                    kindLabel(drilled, ui.tab),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                )
                val all = ocString(OcStr.search_tab_all)
                val currentVal = ui.options.filter(drilled)
                // The "all" row removes this facet's filter and is selected when no value is set.
                ChoiceRow(all, all, currentVal == null, Role.RadioButton, {
                    controller.setFilter(drilled, null)
                    onDismiss()
                })
                // Each value applies immediately and closes the sheet. Closing removes
                // FiltersSheet from composition, so the remembered facet is dropped and the sheet
                // reopens on the main list.
                ui.facets.of(drilled).forEach { facet ->
                    ChoiceRow(facet.label, facet.label, facet.value == currentVal, Role.RadioButton, {
                        controller.setFilter(drilled, facet.value)
                        onDismiss()
                    })
                }
            }
        }
    }
}
