package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.AutoSizeLabel
import com.talsatix.app.ui.HScrollRow
import com.talsatix.app.ui.ocTestTag
import com.talsatix.shared.player.NowPage
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Stable, page-identity-keyed tab test id (survives a localized or reordered label). */
fun pageTestId(page: NowPage): String =
    when (page) {
        // These ids must equal what the idOf lambda in NowTabs builds from the enum name. For
        // example, TRANSCRIPT gives "np.tab.transcript" in both places.
        NowPage.ARTWORK -> "np.tab.artwork"
        NowPage.CHAPTERS -> "np.tab.chapters"
        NowPage.TRANSCRIPT -> "np.tab.transcript"
        NowPage.NOTES -> "np.tab.notes"
    }

/** Localized page label. */
@Composable
fun pageLabel(page: NowPage): String =
    ocString(
        when (page) {
            NowPage.ARTWORK -> OcStr.np_tab_artwork
            NowPage.CHAPTERS -> OcStr.np_tab_chapters
            NowPage.TRANSCRIPT -> OcStr.np_tab_transcript
            NowPage.NOTES -> OcStr.np_tab_notes
        },
    )

/**
 * The Now Playing page tab row: a rounded track with one tab per page the caller passes and the
 * selected tab as a filled pill. With [compact] the tabs form an equal-width strip.
 */
@Composable
fun NowTabs(
    pages: List<NowPage>,
    selected: NowPage,
    compact: Boolean,
    onSelect: (NowPage) -> Unit,
    modifier: Modifier = Modifier,
) =
    TabTrack(
        pages = pages,
        selected = selected,
        labelOf = { pageLabel(it) },
        // Key by the page's identity (its localized label can repeat), so every tab is
        // individually addressable by automation regardless of label or track order.
        idOf = remember { { page: NowPage -> "np.tab.${page.name.lowercase()}" } },
        compact = compact,
        onSelect = onSelect,
        modifier = modifier,
    )

/**
 * Generic track. The selected tab is found by equality, so a selected value absent from pages
 * leaves every tab unfilled, and an empty list draws only the empty track.
 */
@Composable
fun <T> TabTrack(
    pages: List<T>,
    selected: T,
    compact: Boolean,
    labelOf: @Composable (T) -> String,
    idOf: (T) -> String,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The surfaceContainer colour is used for both the track fill and the row's edge colour, so
    // the edges blend into the track.
    val cs = MaterialTheme.colorScheme
    val track =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(cs.surfaceContainer)
    // The selected pill is a solid accent fill with an OnPrimary label; the rest sit on the track.
    HScrollRow(
        modifier = modifier.then(track),
        contentPadding = PaddingValues(horizontal = OcDimens.tabInset),
        verticalAlignment = Alignment.CenterVertically,
        equalWidth = compact,
        edgeColor = cs.surfaceContainer,
    ) {
        // Tabs appear in the order of pages.
        pages.forEach { page ->
            val on = page == selected
            // One interaction source per tab, remembered across recompositions; with indication
            // set to null there is no ripple, so the accent fill of the selected pill is the only
            // visual feedback on tap.
            val pill = remember { MutableInteractionSource() }
            // Clip comes before background so the accent fill takes the rounded pill shape.
            // Padding comes after clickable so the whole padded pill is the tap target, and merged
            // semantics expose the tab and its label as one node.
            Box(
                modifier =
                    Modifier
                        .then(if (compact) Modifier.weight(1f) else Modifier)
                        .clip(RoundedCornerShape(OcDimens.tabPillCorner))
                        .background(if (on) cs.primary else Color.Transparent)
                        .clickable(
                            interactionSource = pill,
                            indication = null,
                            onClick = { onSelect(page) },
                        ).padding(horizontal = OcDimens.bracketPadding, vertical = OcDimens.bracketPadding)
                        .ocTestTag(idOf(page))
                        .semantics(mergeDescendants = true) {},
                contentAlignment = Alignment.Center,
            ) {
                val textStyle =
                    TextStyle(
                        fontSize = OcDimens.smallLabelText,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.SemiBold,
                    )
                // In compact mode each tab takes an equal weighted share of the row, and its label
                // is held to one centred line.
                if (compact) {
                    Text(
                        text = labelOf(page),
                        color = if (on) cs.onPrimary else cs.onSurface,
                        style = textStyle,
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    AutoSizeLabel(
                        text = labelOf(page),
                        modifier = Modifier.fillMaxWidth(),
                        value = 1f,
                        fillWidth = true,
                        color = if (on) cs.onPrimary else cs.onSurface,
                        style = textStyle,
                        maxLines = 1,
                        cellAlign = Alignment.CenterHorizontally,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
