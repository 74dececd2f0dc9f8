/*
 * Builds the Compose pieces of a show page: a header with artwork, title, author and follow/play
 * buttons, an about block with notes and a website link, a row of sort and filter pills, and two
 * empty-list messages. Every composable takes its data as parameters, mostly from ShowPage and its
 * podcast, and hands taps back through caller-supplied callbacks such as ShowActions,
 * MemberControl, onSort, onFilter, onSaved and onShowAll. Filter pills build the toggled
 * ShowFilter and pass it up, so the caller owns filter and saved state and must recompose with the
 * new values. Font scale from LocalDensity picks the header button layout, and LocalDetailSlots
 * decides whether the Downloaded pill exists.
 */
package com.talsatix.app.show

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.search.Pill
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocToggleable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.LocalDetailSlots
import com.talsatix.app.ui.MemberControl
import com.talsatix.shared.show.ShowFilter
import com.talsatix.shared.show.ShowPage
import com.talsatix.shared.show.ShowSort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Artwork square edge. */
private val HeaderArtwork = 120.dp

/** Font scale above which the header buttons stack full width. */
private const val LARGE_FONT = 1.3f

/**
 * Show header: square 120dp artwork beside the title (up to 4 lines), the author (a network
 * link) and the unplayed count. The Follow/Following + Play buttons sit side by side at default
 * font scale and stack full width above [LARGE_FONT].
 */
@Composable
fun ShowHeader(
    page: ShowPage,
    unplayed: Int,
    member: MemberControl?,
    canPlay: Boolean,
    actions: ShowActions,
    onNetwork: ((String) -> Unit)? = null,
    isPrivate: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    // The podcast supplies the artwork URL, the title and the optional author used below.
    val podcast = page.show.podcast

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.screenPadding), verticalAlignment = Alignment.Top) {
            // A null contentDescription makes screen readers skip the image; the title Text beside
            // it carries the show's name.
            Artwork(
                url = podcast.image,
                contentDescription = null,
                modifier = Modifier.size(HeaderArtwork).clip(RoundedCornerShape(OcDimens.cardCorner)),
            )
            // Weight 1f lets this column take whatever width the fixed 120dp artwork and the gap
            // leave, so long titles wrap and ellipsize instead of pushing the row wider.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    podcast.title,
                    color = colors.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                    overflow = TextOverflow.Ellipsis,
                    // Caps very long titles at four lines.
                    maxLines = 4,
                )
                // The author line appears only when the podcast has an author; onNetwork may be
                // null and is passed through unchanged.
                podcast.author?.let { NetworkLink(it, onNetwork) }
                // A count of zero or less hides the line entirely; for example, 3 is formatted as
                // the string "3" into the localized unplayed text.
                if (unplayed > 0) {
                    Text(
                        ocString(OcStr.show_page_unplayed_count, unplayed.toString()),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // The button content is a lambda taking a Modifier so the same content can go into either
        // the Column or the Row below with layout-specific modifiers. With no member and isPrivate
        // false it emits nothing; if both apply, both children get the same modifier, so in the
        // Row they split the weighted width.
        @Suppress("LambdaNotUsedLazily")
        val follow: @Composable (Modifier) -> Unit = { m ->
            if (member != null) FollowButton(member, ocString(OcStr.show_following), ocString(OcStr.show_follow), m)
            if (isPrivate) PrivateFeedLabel(m)
        }

        // With canPlay false nothing is emitted and the follow slot gets the row to itself. The
        // label follows the current sort: NEWEST gives Play latest, and any other sort gives Play
        // from start. Both labels trigger the same playHero action.
        @Suppress("LambdaNotUsedLazily")
        val play: @Composable (Modifier) -> Unit = { m ->
            if (canPlay) {
                SecondaryButton(
                    ocString(if (page.sort == ShowSort.NEWEST) OcStr.show_play_latest else OcStr.show_play_start),
                    actions.playHero,
                    m,
                )
            }
        }

        // Buttons: side by side at default font scale; stack full width above LARGE_FONT.
        val largeFont = LocalDensity.current.fontScale > LARGE_FONT
        // The comparison is strict. At fontScale 1.5 the buttons stack; at exactly 1.3 they stay
        // side by side.
        if (largeFont) {
            Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                follow(Modifier.fillMaxWidth())
                play(Modifier.fillMaxWidth())
            }
        } else {
            // Follow takes the leftover width through its weight; Play gets a plain Modifier, so
            // it sizes to its own label.
            Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap), verticalAlignment = Alignment.Top) {
                follow(Modifier.weight(1f))
                play(Modifier)
            }
        }
    }
}

/** Muted lock + label marking a private feed. */
@Composable
private fun PrivateFeedLabel(modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the Text next to it already states the private
        // label.
        Icon(painter = ocIcon(OcIcon.lock), contentDescription = null, tint = colors.onSurfaceVariant)
        Text(
            ocString(OcStr.personal_private_label),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Primary (filled) member control — Follow / Following. The label reflects the state. */
@Composable
private fun FollowButton(control: MemberControl, onLabel: String, offLabel: String, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    // The same label string is shown and given to ocToggleable, so the spoken label always matches
    // the visible state.
    val label = if (control.on) onLabel else offLabel
    // Modifier order matters: clip comes before background so the fill follows the rounded
    // corners, and padding comes after the toggle modifier so the padded area is still part of the
    // tap target.
    Box(
        modifier
            .heightIn(min = OcDimens.minTouch)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.primary)
            .ocToggleable(label = label, on = control.on, onToggle = control.toggle)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = colors.onPrimary, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}

/** Tonal secondary control — Play latest / Play from start. */
@Composable
private fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier) {
    val colors = MaterialTheme.colorScheme
    // This uses the same modifier chain as FollowButton, but with a surfaceVariant fill and a
    // plain click with Button semantics instead of a toggle.
    Box(
        modifier
            .heightIn(min = OcDimens.minTouch)
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(colors.surfaceVariant)
            .ocClickable(label = text, role = Role.Button, onClick = onClick)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Show notes clamped to 3 lines with a Read more toggle, followed by the website link. Without
 * notes, the link sits alone at the end of a row.
 */
@Composable
fun ShowAbout(page: ShowPage, actions: ShowActions) {
    val colors = MaterialTheme.colorScheme
    val show = page.show
    // The link is null when the show has no website. Otherwise it is a composable lambda built
    // once here and placed either after the notes or alone.
    val link = show.website?.let { web ->
        @Composable {
            val label = ocString(OcStr.show_website)
            Text(
                label,
                modifier =
                Modifier.ocClickable(
                    label = "$label. ${ocString(OcStr.common_opens_browser)}",
                    role = Role.Button,
                    onClick = remember(actions, web) { { actions.openWeb(web) } },
                ),
                color = colors.primary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
    Column(Modifier.padding(top = OcDimens.gap)) {
        val description = show.description
        // With notes present, the link goes in ExpandableText's trailing slot. With neither notes
        // nor a website, the Column holds only its top padding.
        if (description != null) {
            ExpandableText(
                text = description,
                lines = 3,
                more = ocString(OcStr.show_read_more),
                less = ocString(OcStr.show_show_less),
                trailing = link,
            )
        } else if (link != null) {
            // Arrangement.End with full width pushes the lone link to the trailing edge, inside
            // the screen padding.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = OcDimens.screenPadding),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) { link() }
        }
    }
}

/**
 * Sort + filter pills. Filter changes go through [onFilter]; a null [saved] hides the Saved
 * pill. The wide layout keeps them on one weighted row; compact wraps.
 */
@Composable
fun ShowFilterRow(
    sort: ShowSort,
    filter: ShowFilter,
    onSort: (ShowSort) -> Unit,
    onFilter: (ShowFilter) -> Unit,
    saved: Boolean? = null,
    wide: Boolean = false,
    onSaved: (Boolean) -> Unit = {},
) {
    // The labels are read once and shared by both layouts below.
    val unplayed = ocString(OcStr.show_page_filter_unplayed)
    val downloadedLabel = ocString(OcStr.show_page_filter_downloaded)
    val savedLabel = ocString(OcStr.show_page_filter_saved)
    // The Downloaded pill only shows when the platform provides a downloads slot.
    val canDownload = LocalDetailSlots.current.downloads != null
    // Both branches emit the same pills in the same order under the same conditions. Only the
    // container, spacing and minimum height differ, so a change to one branch usually needs the
    // same change in the other.
    if (wide) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
                .padding(top = OcDimens.smallGap, bottom = OcDimens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            verticalAlignment = Alignment.Top,
        ) {
            // Every pill shares this modifier, so the present pills split the row equally. For
            // example, with all four shown, each gets a quarter of the width after three
            // half-smallGap gaps, and none is shorter than minTouch.
            val cell = Modifier
                .weight(1f)
                .heightIn(min = OcDimens.minTouch)
            ShowSortPill(sort, onSort, cell)
            // Keying on filter rebuilds the lambda whenever the filter changes, so a tap always
            // toggles from the current value. For example, unplayed false sends
            // filter.withUnplayed(true).
            val onUnplayed = remember(onFilter, filter) { { onFilter(filter.withUnplayed(!filter.unplayed)) } }
            Pill(
                unplayed,
                unplayed,
                Role.Checkbox,
                on = filter.unplayed,
                state = filter.unplayed,
                modifier = cell,
                onClick = onUnplayed,
            )
            if (canDownload) {
                val onDownloaded = remember(onFilter, filter) { { onFilter(filter.withDownloaded(!filter.downloaded)) } }
                Pill(
                    downloadedLabel,
                    downloadedLabel,
                    Role.Checkbox,
                    on = filter.downloaded,
                    state = filter.downloaded,
                    modifier = cell,
                    onClick = onDownloaded,
                )
            }
            // A null saved removes the pill, while true or false shows it in that state. Inside
            // the initializer the name onSaved still refers to the parameter, because a Kotlin
            // local is not in scope within its own initializer; the new local then shadows the
            // parameter for the Pill call.
            if (saved != null) {
                val onSaved = remember(onSaved, saved) { { onSaved(!saved) } }
                Pill(
                    savedLabel,
                    savedLabel,
                    Role.Checkbox,
                    on = saved,
                    state = saved,
                    modifier = cell,
                    testId = "show.filter.saved",
                    onClick = onSaved,
                )
            }
        }
    } else {
        // FlowRow moves pills that don't fit onto a new line, and the weights spread the pills
        // across each line separately.
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
                .padding(top = OcDimens.smallGap, bottom = OcDimens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        ) {
            // Weighted so the pills in each row share the width evenly.
            val cell = Modifier.weight(1f)
            ShowSortPill(sort, onSort, cell)
            // The reasoning is the same as in the wide branch: keying on filter keeps the toggle
            // tied to the current filter value.
            val onUnplayed = remember(onFilter, filter) { { onFilter(filter.withUnplayed(!filter.unplayed)) } }
            Pill(
                unplayed,
                unplayed,
                Role.Checkbox,
                on = filter.unplayed,
                state = filter.unplayed,
                modifier = cell,
                onClick = onUnplayed,
            )
            if (canDownload) {
                val onDownloaded = remember(onFilter, filter) { { onFilter(filter.withDownloaded(!filter.downloaded)) } }
                Pill(
                    downloadedLabel,
                    downloadedLabel,
                    Role.Checkbox,
                    on = filter.downloaded,
                    state = filter.downloaded,
                    modifier = cell,
                    onClick = onDownloaded,
                )
            }
            if (saved != null) {
                // Here too the initializer reads the onSaved parameter, and the result shadows it
                // for the Pill below.
                val onSaved = remember(onSaved, saved) { { onSaved(!saved) } }
                Pill(
                    savedLabel,
                    savedLabel,
                    Role.Checkbox,
                    on = saved,
                    state = saved,
                    modifier = cell,
                    testId = "show.filter.saved",
                    onClick = onSaved,
                )
            }
        }
    }
}

/** Shown when no episode matches the filters, with a one-tap Show all. */
@Composable
fun NoMatch(onShowAll: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val showAll = ocString(OcStr.show_page_show_all)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            ocString(OcStr.show_page_no_match),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge,
        )
        // The visible text doubles as the accessibility label, and the tap calls onShowAll
        // directly without a remember wrapper.
        Text(
            showAll,
            modifier = Modifier.ocClickable(label = showAll, role = Role.Button, onClick = onShowAll),
            color = colors.primary,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

/** Shown when the podcast has no episodes. */
@Composable
fun NoEpisodes() {
    // Unlike NoMatch, this offers no action, only the padded message.
    Text(
        ocString(OcStr.show_no_episodes),
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}
