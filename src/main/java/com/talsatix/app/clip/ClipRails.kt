/*
 * Renders clip content in Compose: a circular ring for a home clip, and the library's Clips
 * segment, which lists clip rows. Both open the story viewer the same way: they build a deck, pass
 * it to stories.prepare with a ClipFrom origin, call showViewer, then navigate. A ring navigates
 * through actions.openScreen, and a row pushes Screen.Clip. The ring's size comes from
 * LocalClipSlot when a surface sets one. The segment's layout follows ClipsController.state, and
 * clipClock formats clip lengths for both the ring's label and the row subtitle.
 */
package com.talsatix.app.clip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talsatix.app.home.HomeActions
import com.talsatix.app.search.ChoiceRow
import com.talsatix.app.store.ClipsController
import com.talsatix.app.store.ClipsState
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.app.ui.LibraryEmpty
import com.talsatix.app.ui.RowShell
import com.talsatix.shared.catalog.ClipCard
import com.talsatix.shared.clip.ClipDeck
import com.talsatix.shared.clip.ClipDeckEntry
import com.talsatix.shared.clip.ClipRow
import com.talsatix.shared.clip.homeDeck
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The ring slot's width, when the surface provides one; the cover circle is sized from it,
 * less the ring and its gap. Null means the default circle.
 */
val LocalClipSlot = compositionLocalOf<Dp?> { null }

/** A show's clip ring: the cover circled by a ring, outlined when played, tertiary when new. */
@Composable
fun ClipRingView(
    clip: ClipCard,
    /** The cards the viewer's deck is built from. */
    cards: List<ClipCard>,
    played: Boolean,
    actions: HomeActions,
    stories: ClipStories,
    seen: ClipSeenStore,
) {
    val target = clip.target
    val colors = MaterialTheme.colorScheme
    // A null or blank show name falls back to the clip's title, so the ring never shows an empty
    // label.
    val name = clip.show?.takeIf { it.isNotBlank() } ?: clip.title
    // This text labels the ring for accessibility, but only when it is clickable; the played flag
    // picks between the seen and new wording.
    val desc = ocString(
        if (played) OcStr.clip_ring_seen else OcStr.clip_ring_new,
        name,
        clipClock(clip.durationMs),
    )
    val ringColor = if (played) colors.outline else colors.tertiary
    val ringWidth = OcDimens.clipRingStroke
    // The gap sits between the ring and the cover.
    val coverIn = OcDimens.clipRingGap + ringWidth

    val slot = LocalClipSlot.current
    // With a slot, the cover is the slot width less the ring and gap on both sides, clamped to
    // 64..88 dp; for example, a 100 dp slot with a 6 dp coverIn gives 88 dp, and a 70 dp slot
    // gives 58 dp, raised to 64 dp.
    val cover = slot?.minus(coverIn * 2)?.coerceIn(64.dp, 88.dp) ?: OcDimens.clipCircle
    // Without a slot, the column is the default circle plus one gap on each side.
    val width = slot ?: (OcDimens.clipCircle + OcDimens.gap * 2)
    val sized = Modifier.width(width)

    // The lambda is remembered against every value it captures, so a change in any of them builds
    // a new one instead of reusing stale state.
    val open = remember(stories, cards, seen, clip, target, actions) {
        {
            // The home deck is built from the cards and the seen set, opened at this clip's code.
            // Preparing comes before showViewer and navigation, the same order the library rows
            // use.
            stories.prepare(homeDeck(cards, seen.seen, clip.code), ClipFrom.HOME)
            stories.showViewer()
            // The target is a captured local val, so this check smart-casts it; the lambda is only
            // attached when target is non-null anyway.
            if (target != null) actions.openScreen(target)
        }
    }

    Column(
        // Only rings with a target are tappable.
        (if (target != null) sized.ocClickable(desc, Role.Button, open) else sized)
            .ocTestId("home.clips.ring"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The ring is drawn around the cover, in the padding reserved for it.
        Box(
            Modifier
                .size(cover + coverIn * 2)
                .drawBehind {
                    // The radius is pulled in by half the stroke width so the centered stroke
                    // stays inside the box; for example, a 100 px box with a 4 px stroke gives
                    // radius 48, and the stroke spans 46..50.
                    val px = ringWidth.toPx()
                    drawCircle(ringColor, radius = (size.minDimension - px) / 2f, style = Stroke(px))
                }
                .padding(coverIn),
        ) {
            // The cover is clipped to a circle at the cover size and fills the area inside the
            // ring's padding.
            Artwork(clip.artwork, null, Modifier.size(cover).clip(CircleShape))
        }
        // Long names wrap to two lines, then end with an ellipsis.
        Text(name, style = MaterialTheme.typography.bodySmall,
            color = colors.onBackground, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The library's Clips segment, rendering the [ClipsController]'s state. */
@Composable
fun ClipsSegment(
    clips: ClipsController,
    stories: ClipStories,
    state: LazyListState,
    signIn: () -> Unit,
    push: (Screen) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Box(Modifier.fillMaxSize().ocTestId("library.clips")) {
        // Binding the state to s lets the Rows branch read rows and nextCursor through a smart
        // cast.
        when (val s = clips.state) {
            // While loading, an empty box holds the space; no indicator is drawn.
            ClipsState.Loading -> Box(Modifier.fillMaxSize())
            // Guests see a centered prompt with a sign-in button that calls signIn.
            ClipsState.Guest -> Column(
                Modifier.fillMaxSize().padding(OcDimens.screenPadding * 2),
                verticalArrangement = Arrangement.spacedBy(OcDimens.gap, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    ocString(OcStr.library_clips_sign_in),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = colors.onSurfaceVariant,
                )
                // The minimum height keeps the button at least the touch-target size.
                Button(signIn, modifier = Modifier.sizeIn(minHeight = OcDimens.minTouch)) {
                    Text(ocString(OcStr.you_sign_in))
                }
            }
            // When clips are unavailable, only a message is shown, with no action.
            ClipsState.Unavailable -> Column(
                Modifier.fillMaxSize().padding(OcDimens.screenPadding * 2),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    ocString(OcStr.library_clips_unavailable),
                    style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center,
                    color = colors.onSurfaceVariant,
                )
            }
            is ClipsState.Rows -> {
                // An empty row list shows the library's empty view instead of a list.
                if (s.rows.isEmpty()) {
                    LibraryEmpty(null, ocString(OcStr.library_clips_empty))
                } else {
                    LazyColumn(Modifier.fillMaxSize(), state,
                        contentPadding = PaddingValues(vertical = OcDimens.smallGap)) {
                        // Keys are derived from the row code, so codes must be unique among the
                        // rows, because LazyColumn rejects duplicate keys.
                        items(s.rows, key = { "CLIPS:${it.code}" }, contentType = { "CLIPS" }) { row ->
                            ClipRowView(row) {
                                // The deck is the listed rows, opened at this one.
                                val entries = s.rows.map { ClipDeckEntry(it.code, it.title, it.artwork, it.lengthMs) }
                                // The opening index is the first row equal to the tapped one; for
                                // example, tapping b in a, b, c builds a three-entry deck opened
                                // at index 1.
                                stories.prepare(ClipDeck(entries, s.rows.indexOf(row)), ClipFrom.LIBRARY)
                                stories.showViewer()
                                // Navigation comes after the viewer is prepared and shown, so the
                                // pushed screen follows the same order as the home ring.
                                push(Screen.Clip(row.code))
                            }
                        }
                        // Keyed and typed apart from the clip rows.
                        if (s.nextCursor != null) {
                            // The more row appears only while a next cursor exists, and tapping it
                            // asks the controller for the next page.
                            item(key = "CLIPS:more", contentType = "CLIPS:more") {
                                val more = ocString(OcStr.library_clips_more)
                                Box(Modifier.fillMaxWidth()
                                    .padding(horizontal = OcDimens.screenPadding)) {
                                    // The same text is passed as both the label and the
                                    // description.
                                    ChoiceRow(more, more, false, Role.Button, { clips.more() })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** A clip row: its title, the source and length as the subtitle, and its artwork. */
@Composable
internal fun ClipRowView(row: ClipRow, onOpen: () -> Unit) = RowShell(
    row.title,
    listOfNotNull(row.source, clipClock(row.lengthMs)).joinToString(" · "),
    row.artwork,
    true, false, onOpen, null,
)
