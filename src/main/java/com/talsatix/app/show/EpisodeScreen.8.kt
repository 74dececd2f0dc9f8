package com.talsatix.app.show

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.library.BookmarkLine
import com.talsatix.app.library.SavedController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.transcript.TranscriptSection
import com.talsatix.app.ui.DetailSlots
import com.talsatix.app.ui.MoreOnSite
import com.talsatix.shared.catalog.Notes
import com.talsatix.shared.catalog.episodePath
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.show.EpisodeRecord
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Adds one lazy-list item per page section; each item draws the part picked by its EpisodeSection.
private fun LazyListScope.episodeTopSections(
    sections: List<EpisodeSection>,
    share: () -> Unit,
    record: EpisodeRecord,
    openShow: () -> Unit,
    listening: EpisodePageState,
    place: EpisodePlace,
    linkStart: Long?,
    play: () -> Unit,
    embedded: Boolean,
    playable: PlayableItem?,
    playback: PlaybackPort?,
    inQueue: Boolean,
    upNext: () -> Unit,
    isSaved: Boolean,
    saved: SavedController?,
    slots: DetailSlots,
    notes: Notes?,
    generating: (@Composable () -> Unit)?,
    onLink: (String) -> Unit,
    controller: EpisodeController,
    push: (Screen) -> Unit,
    openSite: (String) -> Unit,
    onTime: (Long) -> Unit,
    bookmarks: List<Bookmark>,
    playBookmark: (Bookmark) -> Unit,
    editing: MutableState<Bookmark?>,
) {
    // Items follow the order of sections, so a section listed twice is drawn twice, and a section
    // that draws nothing still takes a list slot.
    sections.forEach { section ->
        item {
            when (section) {
                EpisodeSection.TOP -> ShareRow(ocString(OcStr.episode_page_share), share)
                EpisodeSection.HERO -> EpisodeHero(record, openShow)
                EpisodeSection.META -> EpisodeMeta(record, listening, place)
                EpisodeSection.PLAY -> {
                    // Only an embedded player that is currently playing this episode shows as playing.
                    val playing = embedded && playable != null && playback?.playingId == playable.id &&
                        playback?.now?.playing == true
                    // The toggle does nothing when there is no playback port, because of the safe
                    // call.
                    PlayBlock(listening, place, linkStart, play, playing) { playback?.toggle() }
                }
                EpisodeSection.ACTIONS -> {
                    // Without a playable the actions row is skipped, and without a saved
                    // controller its save toggle is passed as null.
                    if (playable != null) {
                        ActionsRow(
                            inQueue, upNext,
                            isSaved, saved?.let { controller -> { controller.toggleSaved(playable, record.podcast.title) } },
                            playable, slots.downloads,
                        )
                    }
                }
                // Nothing is drawn here when no generating content is passed in.
                EpisodeSection.GENERATING -> generating?.invoke()
                EpisodeSection.NOTES -> {
                    if (notes != null) Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                        SectionHeading(ocString(OcStr.episode_page_notes))
                        NotesBody(notes, onLink = onLink, onTime = onTime)
                    }
                }
                EpisodeSection.BOOKMARKS -> {
                    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap)) {
                        SectionHeading(ocString(OcStr.saved_bookmarks_title))
                        // The heading is drawn even when there are no bookmarks, and delete does
                        // nothing without a saved controller.
                        bookmarks.forEach { bookmark ->
                            BookmarkLine(
                                bookmark,
                                onPlay = { playBookmark(bookmark) },
                                onEdit = { openBookmarkEditor(bookmark, editing) },
                                onDelete = { saved?.removeBookmark(bookmark.id) },
                            )
                        }
                    }
                }
                EpisodeSection.TRANSCRIPT -> {
                    // Nothing is drawn when the record has no transcript; a tap opens the
                    // transcript screen keyed by show and episode slug.
                    record.transcript?.let { transcript ->
                        TranscriptSection(transcript) {
                            push(
                                Screen.Transcript(
                                    showSlug = record.podcast.slug,
                                    episodeSlug = record.episode.slug,
                                ),
                            )
                        }
                    }
                }
                // Links, like notes, need notes to be present; without them this slot stays empty.
                EpisodeSection.LINKS -> if (notes != null) NotesLinksCard(notes.links, onLink = onLink)
                EpisodeSection.RECOMMENDATIONS -> Recommendations(
                    record.recommendations,
                ) { podcast -> recommendationTap(controller, push, podcast) }
                EpisodeSection.SITE -> MoreOnSite(episodePath(record.podcast.slug, record.episode.slug), openSite)
            }
        }
    }
}
