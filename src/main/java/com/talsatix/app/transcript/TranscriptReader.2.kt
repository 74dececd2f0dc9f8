package com.talsatix.app.transcript

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.reportTextFocus
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import com.talsatix.ui.strings.ocTexts

@Composable
private fun SearchHeader(
    searching: Boolean,
    query: String,
    hitCount: Int,
    hitAt: Int,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onQuery: (String) -> Unit,
    onStep: (Boolean) -> Unit,
) {
    /* Resting, only a search button shows at the end of the row. Searching, the
     * field takes the row, with the match count and hit navigation below it. */
    val openSearchLabel = ocString(OcStr.transcript_search)
    if (!searching) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            ReaderIcon(OcIcon.search, openSearchLabel, onClick = onOpen)
        }
        // Returning here keeps the FocusRequester and focus effect out of composition while search
        // is closed, so they are created fresh when it opens.
        return
    }

    /* The field takes focus as soon as the search bar appears. */
    val focus = remember { FocusRequester() }
    // The effect keys on Unit, so it runs once each time the search branch enters composition, not
    // on every query change. Reopening search focuses the field again.
    LaunchedEffect(Unit) { focus.requestFocus() }

    val closeSearchLabel = ocString(OcStr.transcript_close_search)
    val nextLabel = ocString(OcStr.transcript_next)
    val previousLabel = ocString(OcStr.transcript_previous)
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth().focusRequester(focus).reportTextFocus(),
            placeholder = { Text(openSearchLabel, style = MaterialTheme.typography.bodyLarge) },
            trailingIcon = {
                IconButton(onClick = onClose) {
                    OcGlyph(OcIcon.close, contentDescription = closeSearchLabel, size = OcDimens.iconMedium)
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onStep(true) }),
            singleLine = true,
        )
        // The count row needs at least two non-blank characters. For example, " a " trims to "a"
        // and shows no row.
        if (query.trim().length >= 2) {
            val texts = ocTexts()
            val matches =
                matchesLabel(
                    hitAt + 1,
                    hitCount,
                    { c, n -> texts.get(OcStr.transcript_matches, c, n) },
                    { c -> texts.get(OcStr.transcript_many_matches, c) },
                    texts.get(OcStr.transcript_no_matches),
                )
            Row(
                horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    matches,
                    modifier =
                        Modifier.weight(1f).semantics(mergeDescendants = false) {
                            // Polite lets accessibility services announce count changes without
                            // cutting off current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                    style = MaterialTheme.typography.labelLarge,
                )
                // Stepping buttons show only when there is at least one hit to move between.
                if (hitCount > 0) {
                    // The down chevron with turned = true serves as the previous button and steps
                    // backward.
                    ReaderIcon(OcIcon.chevron_down, previousLabel, turned = true) { onStep(false) }
                    ReaderIcon(OcIcon.chevron_down, nextLabel) { onStep(true) }
                }
            }
        }
    }
}
