package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.library.bookRecord
import com.talsatix.shared.library.liveStationRecord
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.store.LibraryList
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.log.UiLog
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Contextual primary control: favourite toggle for a live station or a book,
// save toggle for an episode; renders nothing when the needed data is missing.
@Composable
internal fun PrimaryControl(
    kind: Primary,
    item: PlayableItem?,
    showTitle: String?,
    book: BookPage?,
    parts: PlayerParts,
) {
    when (kind) {
        Primary.NONE -> {}

        Primary.FAVOURITE_STATION -> {
            // Each return here leaves the whole composable, so nothing is drawn when the station
            // record or library is missing.
            val record = item?.let { liveStationRecord(it) } ?: return
            val library = parts.library ?: return
            val isFav = library.isMember(LibraryList.FAVOURITE_STATION, record.id)
            PrimaryToggle(
                on = isFav,
                onIcon = OcIcon.heart_filled,
                offIcon = OcIcon.heart,
                contentDescription = ocString(if (isFav) OcStr.station_remove_favorite else OcStr.station_add_favorite),
                onClick = remember(isFav, library, record, item) {
                    {
                        UiLog.i("OcNowPlaying", "live favourite on=${!isFav}")
                        // This passes the explicit target state (!isFav) captured at composition
                        // rather than asking the library to invert whatever it currently holds.
                        library.toggle(LibraryList.FAVOURITE_STATION, record, item.stationSlug, !isFav)
                    }
                },
            )
        }

        Primary.SAVE_EPISODE -> {
            val saved = parts.saved ?: return
            // This effect is placed before the null check on item, so loading starts even when no
            // episode is present. Keyed on saved, it runs again only when a different instance
            // arrives.
            LaunchedEffect(saved) { saved.load() }
            val episode = item ?: return
            val isSaved = saved.ui.isSaved(episode.id)
            PrimaryToggle(
                on = isSaved,
                onIcon = OcIcon.star_filled,    // reused for "saved" on the episode axis
                offIcon = OcIcon.star,
                contentDescription = ocString(if (isSaved) OcStr.saved_remove else OcStr.saved_save_episode),
                onClick = remember(saved, episode, showTitle) {
                    { saved.toggleSaved(episode, showTitle ?: episode.subtitle) }
                },
            )
        }

        Primary.FAVOURITE_BOOK -> {
            val page = book ?: return
            val library = parts.library ?: return
            val isFav = library.isMember(LibraryList.FAVOURITE_BOOK, page.id)
            PrimaryToggle(
                on = isFav,
                onIcon = OcIcon.heart_filled,
                offIcon = OcIcon.heart,
                contentDescription = ocString(if (isFav) OcStr.book_remove_favorite else OcStr.book_add_favorite),
                onClick = remember(library, page, isFav) {
                    { library.toggle(LibraryList.FAVOURITE_BOOK, bookRecord(page), page.slug, !isFav) }
                },
            )
        }
    }
}


/** Contextual toggle: bordered neutral ring + accent-tint when on (favourite /
 *  saved), icon swapped filled-vs-outline. */
@Composable
private fun PrimaryToggle(
    on: Boolean,
    onIcon: OcIcon,
    offIcon: OcIcon,
    contentDescription: String,
    onClick: () -> Unit,
    buttonTestTag: String? = null,
) {
    val accent = OcTheme.colors.accent
    val shape = RoundedCornerShape(4.dp)
    // clip comes first so the tint and ripple-free click area follow the rounded shape. padding
    // comes after clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .clip(shape)
            .background(if (on) accent.copy(alpha = 0.16f) else Color.Transparent)
            .border(1.dp, if (on) accent.copy(alpha = 0.5f) else OcTheme.colors.borderStrong, shape)
            .then(if (buttonTestTag != null) Modifier.testTag(buttonTestTag) else Modifier)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .semantics { this.contentDescription = contentDescription },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the Row's semantics already carry one.
        // This avoids announcing it twice.
        Icon(if (on) onIcon else offIcon, null, tint = if (on) accent else OcTheme.colors.textPrimary, modifier = Modifier.size(16.dp))
    }
}
