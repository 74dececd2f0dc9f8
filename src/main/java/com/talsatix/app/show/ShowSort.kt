/*
 * Shows the current show sort order as a pill that opens a bottom sheet of other orders, plus a
 * season divider heading. The pill keeps only whether the sheet is open. The chosen order belongs
 * to the caller, which passes it in as current and receives picks through onPick, so the pill
 * changes only when the caller passes a new value.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.talsatix.app.search.ChoiceRow
import com.talsatix.app.search.Pill
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.show.SHOW_SORT_CHOICES
import com.talsatix.shared.show.ShowSort
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The when covers every ShowSort value with no else branch, so a new value will not compile until
 * it gets a string here. OTHER reuses the string that also titles the sheet.
 */
@Composable
private fun sortName(sort: ShowSort): String =
    ocString(when (sort) {
        ShowSort.SERIES -> OcStr.show_sort_series
        ShowSort.NEWEST -> OcStr.show_sort_newest
        ShowSort.OLDEST -> OcStr.show_sort_oldest
        ShowSort.OTHER -> OcStr.show_sort_aria
    })

/** The sort-order pill; opens a bottom sheet of sort choices built from the
 *  shared [ChoiceRow]. */
@Composable
fun ShowSortPill(
    current: ShowSort,
    onPick: (ShowSort) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // Saveable, so an open sheet stays open when the activity is recreated.
    var isOpen by rememberSaveable { mutableStateOf(false) }
    val sort = ocString(OcStr.search_sort)
    val name = sortName(current)
    // Screen readers hear the generic sort label followed by the current choice, while the pill
    // shows only the choice.
    Pill(
        label = name,
        spoken = "$sort, $name",
        role = Role.Button,
        on = false,
        state = null,
        modifier = modifier,
        compact = compact,
        onClick = { isOpen = true },
    )
    if (isOpen) {
        OcBottomSheet(onDismissRequest = { isOpen = false }) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = OcDimens.screenPadding)
                    .padding(bottom = OcDimens.screenPadding),
            ) {
                Text(
                    text = ocString(OcStr.show_sort_aria),
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // One radio row for each entry of SHOW_SORT_CHOICES, in that list's order. Only
                // the row equal to current is marked selected.
                SHOW_SORT_CHOICES.forEach { choice ->
                    val label = sortName(choice)
                    // A pick closes the sheet and then reports the choice. Picking the order that
                    // is already current still calls onPick.
                    ChoiceRow(
                        label = label,
                        spoken = label,
                        selectedRow = choice == current,
                        role = Role.RadioButton,
                        onClick = { isOpen = false; onPick(choice) },
                    )
                }
            }
        }
    }
}

/** A season divider heading. */
@Composable
fun SeasonHeading(season: Int, modifier: Modifier = Modifier) {
    // The season number is placed into the localized heading as plain toString text, so 3 appears
    // as "3".
    Text(
        text = ocString(OcStr.show_season_head, season.toString()),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
    )
}
