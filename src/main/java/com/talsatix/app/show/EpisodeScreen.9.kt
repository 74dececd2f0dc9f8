/*
 * Helpers for the episode detail screen, all built on Compose. episodeSections adds one lazy-list
 * item per section and forwards every piece of page state and every callback, unchanged, to
 * sectionContent. saveNote stores a bookmark note and then leaves editing mode. The remaining
 * helpers set a spoken description for accessibility, supply an empty draw block, and fill a lazy
 * shelf with recommendation cards that open a show when tapped.
 */
package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.talsatix.app.library.SavedController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.DetailSlots
import com.talsatix.shared.catalog.CatalogPodcast
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.show.EpisodeRecord

/** Adds one list item per section, keyed and typed by the section's name. */
private fun LazyListScope.episodeSections(
    sections: List<EpisodeSection>,
    listening: EpisodePageState,
    record: EpisodeRecord,
    place: EpisodePlace,
    upNext: () -> Unit,
    inQueue: Boolean,
    saved: SavedController?,
    isSaved: Boolean,
    item: PlayableItem,
    playback: PlaybackPort,
    slots: DetailSlots,
    share: () -> Unit,
    embedded: Boolean,
    linkStart: Long?,
    notes: Notes,
    generating: (String, Int?) -> Unit,
    onTime: (Long) -> Unit,
    bookmarks: List<Bookmark>,
    editing: MutableState<Bookmark?>,
    openShow: () -> Unit,
    play: () -> Unit,
    controller: EpisodeController?,
    push: (Route) -> Unit,
    openSite: (url: String) -> Unit,
    onLink: (key: String) -> Unit,
    playBookmark: (Bookmark) -> Unit,
) {
    // The section name serves as both key and content type, so every section name must be unique.
    // Lazy lists reject a duplicate key.
    sections.forEach { section ->
        item(key = section.name, contentType = section.name) {
            // The arguments are passed by position in sectionContent's own order, which differs
            // from this function's parameter order. Any change must follow sectionContent's
            // signature.
            sectionContent(
                section,
                share,
                record,
                openShow,
                listening,
                place,
                linkStart,
                play,
                embedded,
                item,
                playback,
                inQueue,
                upNext,
                isSaved,
                saved,
                slots,
                notes,
                generating,
                onLink,
                controller,
                push,
                openSite,
                onTime,
                bookmarks,
                playBookmark,
                editing,
            )
        }
    }
}

/**
 * Saves `note` on `bookmark` through the saved controller, when there is one, and stops editing.
 */
private fun saveNote(saved: SavedController?, bookmark: Bookmark, editing: MutableState<Bookmark?>, note: String) {
    // With no controller, the note is silently dropped.
    saved?.setNote(bookmark.id, note)
    // Editing still ends, whether or not a note was saved.
    setEditing(editing, null)
}

/** Labels the play block for TalkBack with its spoken description. */
private fun setSpokenDescription(spoken: String, semantics: SemanticsPropertyReceiver) {
    // Assigning here replaces any earlier content description set on this receiver.
    semantics.contentDescription = spoken
}

/** An empty draw block for the play block's progress indicator. */
private fun emptyDrawScope(scope: DrawScope) = Unit

/**
 * Fills the recommendations shelf: per show, a fixed-width cover over the show's name and, when the
 * catalog has it, its author. A tap opens that show.
 */
private fun recommendationsShelf(
    shows: List<CatalogPodcast>,
    cardWidth: Dp,
    open: (CatalogPodcast) -> Unit,
    colors: ColorScheme,
    shelf: LazyListScope,
) {
    // Keys get an "r:" prefix, so show id 42 becomes "r:42". This keeps shelf keys apart from
    // other keys in the same list. Show ids must still be unique within the shelf. All cards share
    // one content type, so their compositions can be reused.
    shelf.items(
        shows,
        key = { "r:${it.id}" },
        contentType = { "recommendation" },
    ) { show ->
        Column(
            modifier = Modifier.width(cardWidth).ocClickable(show.title, Role.Button) { open(show) },
            verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
        ) {
            // The cover is a square of cardWidth on each side. Its description is null because
            // ocClickable already labels the whole card with the title.
            Artwork(
                artwork = show.image,
                null,
                modifier = Modifier.size(cardWidth).clip(RoundedCornerShape(OcDimens.cardCorner)),
            )
            // Long titles are cut to two lines and end in an ellipsis.
            Text(
                text = show.title,
                style = MaterialTheme.typography.titleSmall,
                color = colors.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The author line appears only when the catalog has an author. Without it the card is
            // shorter, and the remaining items keep half of smallGap between them.
            show.author?.let { author ->
                Text(
                    text = author,
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
