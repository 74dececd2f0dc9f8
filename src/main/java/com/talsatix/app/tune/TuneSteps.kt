/*
 * Renders the steps of a tuning flow: country choice, an artist pool grid, topic rows, song
 * choice, head-to-head duels and a mix preview with save and ride buttons. Each step reads a
 * TuneUi snapshot and reports taps only through TuneController calls such as chooseCountry,
 * togglePick, toggleTopic, pickSong, vote, save and ride. The steps keep no state of their own
 * beyond remembered callbacks, so every change reaches the screen as a new snapshot and a
 * recomposition. Loading is driven by status enums: deck-based steps show a politely announced
 * loading line until READY and then draw from ui.deck, while the mix step draws from ui.preview.
 * Shared pieces such as PickCount dots, ToggleRow, TuneAvatar and the wave outline keep picked
 * items looking alike and announcing their state alike.
 */
package com.talsatix.app.tune

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talsatix.app.home.waveLabel
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.stationLogoFallback
import com.talsatix.shared.catalog.stationPlayable
import com.talsatix.shared.taste.DeckArtist
import com.talsatix.shared.taste.DeckSide
import com.talsatix.shared.taste.DeckSong
import com.talsatix.shared.taste.PreviewCard
import com.talsatix.shared.taste.Reason
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.ocCountryName
import com.talsatix.ui.platform.ocDefaultLocaleTag
import com.talsatix.ui.playback.LocalPlayback
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import kotlin.math.floor

/**
 * Screen heading in the headline style and on-background colour, shared by every step here.
 */
@Composable
private fun Title(text: String) =
    Text(text, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.headlineSmall)

/**
 * Secondary paragraph text; the optional modifier lets callers add semantics such as a live
 * region.
 */
@Composable
private fun Body(text: String, modifier: Modifier = Modifier) =
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
        modifier = modifier,
    )

/**
 * Localized display name of an ISO country code, for the default locale.
 */
private fun countryName(code: String): String =
    ocCountryName(ocDefaultLocaleTag(), code)

/**
 * Country selection step: lists the available countries by localized name;
 * picking one hands it to `chooseCountry`.
 */
@Composable
fun CountryStep(ui: TuneUi, controller: TuneController) {
    Title(ocString(OcStr.tune_roots_heading))
    // The loading line appears only while the deck is LOADING and no countries have arrived yet.
    // Once any country codes exist, the list is drawn even if loading continues; an empty list in
    // any other status draws nothing after the needs line.
    if (ui.deckStatus == DeckStatus.LOADING && ui.countries.isEmpty()) {
        Body(ocString(OcStr.tune_loading), Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        return
    }
    // Country is required: there is no option to skip this step.
    Body(ocString(OcStr.tune_roots_needs))
    // Localized names, sorted by the localized label so the order matches what the
    // user sees.
    val named = ui.countries.map { code -> code to countryName(code) }.sortedBy { it.second }
    // sortedBy compares plain Kotlin Strings char by char, not with locale collation, so accented
    // names can land after unaccented ones. Each row's click lambda is remembered per controller
    // and code, so recomposition reuses it instead of creating a new one.
    named.forEach { (code, name) ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .ocClickable(name, Role.Button, onClick = remember(controller, code) { { controller.chooseCountry(code) } })
                .padding(horizontal = OcDimens.screenPadding),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium)
        }
    }
}

// Draws a row of dots filled up to the count, with a title and an optional line below.
@Composable
fun PickCount(
    count: Int,
    need: Int,
    title: String,
    line: String?,
    modifier: Modifier = Modifier,
) {
    val c = MaterialTheme.colorScheme
    // isTraversalGroup keeps the title and optional line together for screen-reader traversal,
    // since the dots beside them carry no semantics.
    Row(
        modifier = modifier.semantics { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dots are decorative; their semantics are cleared.
        Row(
            modifier = Modifier.clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
            verticalAlignment = Alignment.Top,
        ) {
            // Draws need dots, and the first count of them use the primary colour. For example
            // count 2 and need 3 gives two primary dots and one surfaceContainerHigh dot. A count
            // above need fills every dot without adding more, and need 0 draws no dots.
            repeat(need) { i ->
                Box(
                    modifier = Modifier
                        .size(OcDimens.tuneDot)
                        .clip(CircleShape)
                        .background(if (i < count) c.primary else c.surfaceContainerHigh),
                )
            }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = c.onBackground)
            // TopicCount always passes null here, so only the title shows in the topic step.
            if (line != null) {
                Text(line, style = MaterialTheme.typography.bodySmall, color = c.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun PoolCount(picks: Int) {
    // Three picks is the target. With 1 pick the line is the need plural for 3 - 1 = 2. At 3 or
    // more the nice line replaces it, and the dots stay capped at three.
    val line = if (picks >= 3) ocString(OcStr.tune_pool_nice)
               else ocPlural(OcPlural.tune_pool_need, 3 - picks, 3 - picks)
    PickCount(
        count = picks, need = 3,
        title = ocPlural(OcPlural.tune_pool_picked, picks, picks),
        line = line,
    )
}

/** Count row of the topic step: the sub-line until a topic is picked, then the pick count. */
@Composable
fun TopicCount(topics: Int) {
    // A single dot is the target. The title switches from the step's sub-line to a topic-count
    // plural as soon as one topic is picked.
    val title = if (topics > 0) ocPlural(OcPlural.tune_rail_topics, topics, topics)
                else ocString(OcStr.tune_topics_sub)
    PickCount(count = topics, need = 1, title = title, line = null)
}

/** The loading status line. */
@Composable
private fun Loading() {
    Body(
        text = ocString(OcStr.tune_loading),
        // Announce the status line politely when it appears.
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
    )
}

@Composable
fun PoolStep(
    ui: TuneUi,
    controller: TuneController,
) {
    // Only the literal wave key "roots" enables the country-specific title, row and sub-line.
    val roots = ui.wave == "roots"
    // Null when no country is chosen. In that case even the roots wave falls back to the generic
    // sub-line, which names the wave label.
    val country = ui.country?.let { countryName(it) }

    Title(ocString(if (roots) OcStr.tune_pool_title_roots else OcStr.tune_pool_title))

    // Roots names its country and offers a change button when other countries are available.
    if (roots && country != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                ocString(OcStr.tune_roots_in, country),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.weight(1f),
            )
            if (ui.countries.isNotEmpty()) {
                TuneButton(
                    ocString(OcStr.tune_roots_change),
                    false,
                    true,
                    controller::changeCountry,
                )
            }
        }
    }

    Body(
        if (roots && country != null) ocString(OcStr.tune_pool_sub_roots, country)
        else ocString(OcStr.tune_pool_sub, waveLabel(ui.wave)),
    )

    // IDLE is treated like LOADING, so the loading line shows before any fetch has started.
    when (ui.deckStatus) {
        DeckStatus.IDLE, DeckStatus.LOADING -> Loading()
        DeckStatus.EMPTY -> Body(ocString(OcStr.tune_pool_empty))
        DeckStatus.READY -> {
            // A READY status with a null deck still draws an empty grid rather than the empty
            // message.
            val artists = ui.deck?.artists ?: emptyList()
            // BoxWithConstraints gives the grid its maxWidth, which ArtistGridContent needs to
            // work out the column count.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                ArtistGridContent(artists, ui.picks, ui.wave) { key -> controller.togglePick(key) }
            }
        }
    }
}

/**
 * One tappable artist cell. The picked state gains a wave-gradient ring and a
 * check badge, and the name switches to the on-background colour.
 */
@Composable
private fun ArtistCell(
    artist: DeckArtist,
    picked: Boolean,
    wave: String,
    modifier: Modifier,
    onToggle: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    val state = ocString(if (picked) OcStr.tune_picked else OcStr.tune_not_picked)
    // The Checkbox role plus the key-based test tag let tests and TalkBack address each artist
    // separately. Merging is left off, so the name text and the avatar remain their own nodes.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .ocClickable(artist.name, Role.Checkbox, onToggle)
            .ocTestId("tune.artist.${artist.key}")
            .semantics(mergeDescendants = false) {
                // The toggleable state is derived straight from picked; the spoken word comes from
                // the localized picked or not-picked string read above.
                stateDescription = state
                toggleableState = ToggleableState(picked)
            }
            .padding(horizontal = 0.dp, vertical = OcDimens.smallGap / 2),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap / 2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            // Selected: a gradient ring read from the wave family.
            val ring = if (picked)
                // The ring is set only when picked, yet the padding that follows applies in both
                // states. The avatar keeps the same inner size and does not shift when the ring
                // appears or disappears.
                Modifier.border(OcDimens.tuneRing, waveBrush(wave), CircleShape)
            else Modifier
            TuneAvatar(
                artist.key,
                artist.name,
                artist.image,
                OcDimens.tuneAvatar,
                ring.padding(OcDimens.tuneRing),
            )
            if (picked) {
                // The check badge sits on the avatar's bottom-end corner, over a
                // background-coloured circle that cuts it out from the artwork. Its null
                // description leaves the picked state to the cell's semantics.
                Icon(
                    painter = ocIcon(OcIcon.check_filled),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(OcDimens.tuneCapsuleIcon)
                        .clip(CircleShape)
                        .background(scheme.background),
                    tint = scheme.primary,
                )
            }
        }
        // Long names wrap to two centred lines and are then ellipsized, so every cell in a row
        // keeps a bounded height.
        Text(
            artist.name,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            color = if (picked) scheme.onBackground else scheme.onSurfaceVariant,
        )
    }
}

// A selectable row with a label, an optional detail and a state text.
@Composable
private fun ToggleRow(
    label: String,
    picked: Boolean,
    wave: String,
    onToggle: () -> Unit,
    leading: @Composable () -> Unit,
    detail: String?,
    spoken: String = label,
) {
    val colors = MaterialTheme.colorScheme
    val state = ocString(if (picked) OcStr.tune_picked else OcStr.tune_not_picked)
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // The picked row uses a higher surface container so it stands out even before the wave outline
    // is added.
    val base = Modifier.fillMaxWidth().clip(shape).background(
        if (picked) colors.surfaceContainerHigh else colors.surfaceVariant,
    )
    // The wave outline is added only when picked. Unpicked rows keep the plain clipped background.
    val surface = if (picked) base.waveOutline(wave, shape) else base
    // The click label is spoken, which defaults to label. SongRow overrides it so TalkBack hears
    // both the title and the artist.
    Row(
        modifier = surface
            .ocClickable(spoken, Role.Checkbox, onClick = onToggle)
            .semantics {
                stateDescription = state
                selected = picked
            }
            .padding(horizontal = OcDimens.gap, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 0.dp, vertical = OcDimens.smallGap),
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium, color = colors.onSurface)
            detail?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
            }
        }
        // The visible state word appears only on picked rows. Unpicked rows convey their state
        // through stateDescription and selected alone.
        if (picked) {
            Text(state, style = MaterialTheme.typography.labelLarge, color = colors.onSurface)
        }
    }
}

/** The leading mark of a topic row: one glyph in the body text style. */
@Composable
private fun TopicGlyph(glyph: String) {
    Text(glyph, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
}

@Composable
private fun topicLabel(slug: String): String {
    val res =
        when (slug) {
            "comedy" -> OcStr.tune_topics_label_comedy
            "business" -> OcStr.tune_topics_label_business
            "sports" -> OcStr.tune_topics_label_sports
            "education" -> OcStr.tune_topics_label_education
            "news" -> OcStr.tune_topics_label_news
            "talk" -> OcStr.tune_topics_label_talk
            "religious" -> OcStr.tune_topics_label_religious
            "culture" -> OcStr.tune_topics_label_culture
            else -> null
        }
    // Known slugs use localized strings. Any other slug has its hyphens replaced by spaces and its
    // first letter uppercased, so "true-crime" becomes "True crime".
    return if (res != null) {
        res.ocString()
    } else {
        // Unknown slug: humanize rather than show the raw key.
        slug.replace('-', ' ').replaceFirstChar { it.uppercase() }
    }
}

@Composable
fun TopicsStep(ui: TuneUi, controller: TuneController) {
    Title(OcStr.tune_topics_title.ocString())
    Body(OcStr.tune_topics_sub.ocString())
    when (ui.deckStatus) {
        DeckStatus.IDLE, DeckStatus.LOADING -> Loading()
        DeckStatus.EMPTY -> Body(OcStr.tune_topics_empty.ocString())
        // A READY status with no deck draws no rows. Each row's toggle is remembered per
        // controller and slug, and a row counts as picked when its slug is in ui.topics.
        DeckStatus.READY ->
            (ui.deck?.topics
                ?: emptyList())
                .forEach { slug ->
                    val label = topicLabel(slug)
                    ToggleRow(
                        label = label,
                        picked = slug in ui.topics,
                        wave = ui.wave,
                        onToggle =
                            remember(controller, slug) {
                                { controller.toggleTopic(slug) }
                            },
                        leading = { TopicGlyph("♡") },
                        detail = null,
                    )
                }
    }
}

@Composable
private fun reasonText(reason: Reason?): String? =
    when (reason) {
        // A null reason yields null, which PreviewRow reads as leaving the second line out.
        null -> null
        Reason.SAME_MUSIC -> OcStr.tune_reasons_same_music.ocString()
        Reason.ALSO_LISTEN -> OcStr.tune_reasons_listeners_also.ocString()
        Reason.TASTE -> OcStr.tune_reasons_your_taste.ocString()
        Reason.TRENDING -> OcStr.tune_reasons_on_air_picks.ocString()
        Reason.RISING -> OcStr.tune_reasons_rising.ocString()
        Reason.SESSION -> OcStr.tune_reasons_session_like.ocString()
        Reason.NOVEL -> OcStr.tune_reasons_explore.ocString()
    }

@Composable
fun MixStep(ui: TuneUi) {
    val colors = MaterialTheme.colorScheme
    // Header: wave logo and title.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        WaveGlyph(ui.wave, OcDimens.tuneMixLogo)
        Text(ocString(OcStr.tune_mix_title, waveLabel(ui.wave)), color = colors.onBackground,
            style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
    }
    // "Tuned with" micro-rail.
    if (ui.picks.isNotEmpty() || ui.topics.isNotEmpty()) {
        // The rail appears only when at least one artist or topic is picked. Artist picks take
        // priority, and the topic names are shown only when no artists are picked.
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
            Text(ocString(OcStr.tune_mix_tuned_with), color = colors.onBackground,
                style = MaterialTheme.typography.titleMedium)
            if (ui.picks.isNotEmpty()) {
                // Picks whose key is missing from the deck are dropped, and at most five avatars
                // are shown. The count text below still uses the full picks size.
                val chosen = ui.picks.mapNotNull { k -> ui.deck?.artists?.firstOrNull { it.key == k } }.take(5)
                // Avatars overlap by 12dp. With a 32dp avatar and five chosen, step is 20dp and
                // the box width is 20 × 4 + 32 = 112dp. With none chosen, coerceAtLeast keeps the
                // width at one avatar.
                val step = OcDimens.tunePeekAvatar - 12.dp
                val width = step * (chosen.size - 1).coerceAtLeast(0) + OcDimens.tunePeekAvatar
                // Avatars are decorative; the count text below carries the label.
                Box(Modifier.width(width)
                    .clearAndSetSemantics {}) {
                    // Each avatar is shifted by step times its index. A ring in the background
                    // colour separates each avatar from the one it overlaps.
                    chosen.forEachIndexed { i, a ->
                        TuneAvatar(a.key, a.name, a.image, OcDimens.tunePeekAvatar,
                            Modifier.offset(x = step * i)
                                .border(OcDimens.tuneRing, colors.background, CircleShape))
                    }
                }
                Text(ocPlural(OcPlural.tune_rail_artists, ui.picks.size, ui.picks.size),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
            } else {
                Text(ui.topics.map { topicLabel(it) }.joinToString(", "),
                    style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
            }
        }
    }
    Body(ocString(OcStr.tune_mix_sub))
    // READY draws one PreviewRow per preview card. An empty preview list in READY draws no rows
    // and shows no empty message.
    when (ui.mix) {
        // IDLE shows the loading text as well.
        MixStatus.IDLE, MixStatus.LOADING -> Body(ocString(OcStr.tune_mix_loading),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite })
        MixStatus.EMPTY -> Body(ocString(OcStr.tune_mix_empty))
        MixStatus.READY -> ui.preview.forEach { PreviewRow(it) }
    }
}

@Composable
private fun PreviewRow(card: PreviewCard) {
    val playback = LocalPlayback.current
    // The conversion is remembered per card. A null result marks the station as not playable,
    // which drops both the click and the play icon.
    val item = remember(card) { stationPlayable(card.station, emptyMap()) }
    val cs = MaterialTheme.colorScheme
    val reason = reasonText(card.reason)
    // Accessibility label of the whole row's click target.
    val play = ocString(OcStr.tune_mix_play, card.station.name)
    val base =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(OcDimens.cardCorner))
            .background(cs.surfaceVariant)
    val rowModifier =
        if (item != null) {
            // The row plays a one-item queue starting at index 0. If LocalPlayback provides no
            // player, the safe call makes the tap do nothing.
            base
                // Tapping the row starts playback of this station alone.
                .ocClickable(play, Role.Button) { playback?.play(listOf(item), 0) }
        } else {
            base
        }
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        // The logo is clipped to the card corner. When the main logo cannot be shown, Artwork is
        // given a fallback URL derived from the same logo value.
        Artwork(
            card.station.logo,
            null,
            Modifier.size(OcDimens.tuneMixLogo).clip(RoundedCornerShape(OcDimens.cardCorner)),
            true,
            fallbackUrl = stationLogoFallback(card.station.logo),
        )
        Column(modifier = Modifier.weight(1f).padding(vertical = OcDimens.smallGap)) {
            Text(
                text = card.station.name,
                style = MaterialTheme.typography.titleMedium,
                color = cs.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The reason line is drawn only for cards whose reason maps to a string, limited to
            // one ellipsized line.
            if (reason != null) Text(reason, style = MaterialTheme.typography.bodyMedium, color = cs.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (item != null) {
            // Play hint, shown only when the station can be played.
            Icon(
                ocIcon(OcIcon.play),
                contentDescription = null,
                modifier = Modifier.padding(end = OcDimens.gap).size(OcDimens.icon),
                tint = cs.onSurface,
            )
        }
    }
}

@Composable
internal fun MixNote(ui: TuneUi) {
	// Nothing is shown until the mix has been saved or has failed to save
	val key = when (ui.save) {
		// Only DEVICE, ACCOUNT and FAILED produce a note; every other status leaves the composable
		// before anything is drawn.
		SaveStatus.DEVICE -> OcStr.tune_mix_note_device
		SaveStatus.ACCOUNT -> OcStr.tune_mix_note_account
		SaveStatus.FAILED -> OcStr.tune_mix_failed
		else -> return
	}
	Text(
		text = ocString(key),
		modifier = Modifier.semantics { mixNoteLiveRegion() },
		color = if (ui.save == SaveStatus.FAILED) {
			// A failed save is shown in the error colour, while the success notes use
			// on-background.
			MaterialTheme.colorScheme.error
		} else {
			MaterialTheme.colorScheme.onBackground
		},
		style = MaterialTheme.typography.bodyLarge,
	)
}

@Composable
internal fun RowScope.MixButtons(
	ui: TuneUi,
	controller: com.talsatix.app.tune.TuneController,
	onRide: (String) -> Unit,
) {
	// Once saving reaches a terminal status (success on either target, or failure), the save
	// button is removed entirely and the ride button takes the full row width.
	val saved = ui.save == SaveStatus.DEVICE || ui.save == SaveStatus.ACCOUNT ||
		ui.save == SaveStatus.FAILED
	if (!saved) {
		// While SAVING, the button shows the saving label and is disabled, so a second save cannot
		// be started from here.
		TuneButton(
			text = ocString(
				if (ui.save == SaveStatus.SAVING) OcStr.tune_mix_saving else OcStr.tune_mix_save,
			),
			primary = false,
			enabled = ui.save != SaveStatus.SAVING,
			onClick = controller::save,
			modifier = Modifier.weight(1f),
		)
	}
	// Ride is always enabled, whatever the save status. The caller's onRide is passed on to the
	// controller rather than called directly.
	TuneButton(
		text = ocString(OcStr.tune_mix_ride),
		primary = true,
		enabled = true,
		onClick = { controller.ride(onRide) },
		modifier = Modifier.weight(1f),
		wave = ui.wave,
	)
}

// ── Duel ────────────────────────────────────────────────────────────────────

// Shows the two decks of the current round with a progress row of dots and a
// versus marker; side by side when wide, stacked otherwise.
@Composable
fun DuelStep(ui: TuneUi, controller: TuneController, wide: Boolean) {
    val colors = MaterialTheme.colorScheme
    // Null once round is past the last pair or when there are no pairs. The heading and dots still
    // draw, but no cards appear.
    val pair = ui.pairs.getOrNull(ui.round)
    Title(ocString(OcStr.tune_duel_title))
    // The round is shown 1-based: with round 1 and four pairs the text reads as round 2 of 4.
    Body(ocString(OcStr.tune_duel_sub, ui.round + 1, ui.pairs.size))

    if (ui.pairs.isNotEmpty()) {
        Row(
            modifier = Modifier.fillMaxWidth().clearAndSetSemantics { },
            horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dots up to and including the current round are filled. With round 1 and four pairs,
            // dots 0 and 1 use the primary colour and the other two do not.
            for (i in ui.pairs.indices) {
                Box(
                    Modifier.size(OcDimens.tuneDot).clip(CircleShape)
                        .background(if (i <= ui.round) colors.primary else colors.surfaceContainerHigh)
                )
            }
        }
    }

    // An out-of-range round stops here after the progress row, so no cards or VS marker are drawn.
    pair ?: return
    val choice = ui.votes.getOrNull(ui.round)
    // The VS marker is built once as a composable lambda so both layouts can place it. Its
    // GenericShape traces the full bounding rectangle from the top-left corner, and its semantics
    // are cleared so it is not read aloud.
    val vs = @Composable {
        Text(
            "VS", fontWeight = FontWeight.Black, fontSize = 18.sp, color = colors.secondary,
            modifier = Modifier
                .border(
                    1.dp,
                    colors.secondary,
                    androidx.compose.foundation.shape.GenericShape { size, _ ->
                        lineTo(size.width, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
                    },
                )
                .padding(horizontal = 14.dp, vertical = 10.dp)
                .clearAndSetSemantics { },
        )
    }
    // The stacked argument describes the inside of each card, not the arrangement of the cards.
    // Side-by-side cards get stacked content (avatar above label), while the cards stacked on top
    // of each other each lay out as a row.
    if (wide) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Index 0 is side a and index 1 is side b. The same index goes to DuelCard, where it
            // is compared with the recorded vote for this round.
            DuelCard(pair.a, choice, 0, ui.wave, true, Modifier.weight(1f)) { controller.vote(0) }
            vs()
            DuelCard(pair.b, choice, 1, ui.wave, true, Modifier.weight(1f)) { controller.vote(1) }
        }
    } else {
        DuelCard(pair.a, choice, 0, ui.wave, false, Modifier.fillMaxWidth()) { controller.vote(0) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { vs() }
        DuelCard(pair.b, choice, 1, ui.wave, false, Modifier.fillMaxWidth()) { controller.vote(1) }
    }
}

/** One duelling side: avatar + label + rank. Tapping an un-voted card is the vote — the entire input
 *  here (a plain button); once voted the pair is a receipt: the picked side gets the wave outline,
 *  the rest recede (alpha 0.5). */
@Composable private fun DuelCard(side: DeckSide, choice: Int?, index: Int, wave: String, stacked: Boolean, modifier: Modifier, onVote: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // Before a vote, choice is null, so won is false for both cards and neither card is faded.
    val voted = choice != null
    val won = choice == index
    val picked = ocString(OcStr.tune_picked)  // read here: composition context, not the a11y lambda.
    // The rank line is shown only for positive ranks; a rank of zero or below hides it.
    val rank = if (side.rank > 0) ocString(OcStr.tune_duel_rank, side.rank) else null
    val shape = RoundedCornerShape(OcDimens.cardCorner)
    // The card is clipped first so the background and outline follow the rounded shape. After a
    // vote, only the losing card is faded to half opacity.
    val clickable = modifier.clip(shape)
        .background(if (won) colors.surfaceContainerHigh else colors.surfaceVariant)
        .let { if (won) it.waveOutline(wave, shape) else it }
        .let { if (voted && !won) it.alpha(0.5f) else it }
    // Once voted the card is a receipt, not a control: merged into one node that already announces
    // the pick, so the TalkBack focus isn't re-announced per avatar/label/rank leaf.
    val decorate = if (voted)
        // Voted cards carry no click handler, so tapping them does nothing here. They keep a
        // minimum touch height and merge into one node whose description adds the picked word to
        // the winner's name. Unvoted cards are plain buttons that call onVote.
        clickable.sizeIn(minHeight = OcDimens.minTouch)
            .semantics(mergeDescendants = true) {
                contentDescription = side.name + if (won) ", " + picked else ""
                stateDescription = if (won) picked else ""
            }
    else clickable.ocClickable(side.name, Role.Button, onVote)
    // The requested text alignment is mapped to the column's horizontal alignment, so Center and
    // End move the whole label block and any other value aligns it to the start.
    val label: @Composable (Modifier, TextAlign) -> Unit = { m, align ->
        Column(m, horizontalAlignment = when (align) { TextAlign.Center -> Alignment.CenterHorizontally; TextAlign.End -> Alignment.End; else -> Alignment.Start }) {
            Text(side.name, style = MaterialTheme.typography.titleSmall, textAlign = align, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (rank != null) Text(rank, style = MaterialTheme.typography.labelSmall, color = colors.onSurfaceVariant, textAlign = align)
        }
    }
    // This Column layout uses the full tune avatar size and centres everything, with the check
    // icon below the label on the winning card.
    if (stacked) {
        Column(decorate.padding(OcDimens.gap), verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap), horizontalAlignment = Alignment.CenterHorizontally) {
            TuneAvatar(side.key, side.name, side.image, OcDimens.tuneAvatar)
            label(Modifier, TextAlign.Center)
            if (won) Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.icon), tint = colors.primary)
        }
    } else {
        // This Row layout uses a touch-sized avatar beside a weighted label, so long names take
        // the remaining width before they ellipsize.
        Row(decorate.padding(horizontal = OcDimens.gap, vertical = OcDimens.smallGap), horizontalArrangement = Arrangement.spacedBy(OcDimens.gap), verticalAlignment = Alignment.CenterVertically) {
            TuneAvatar(side.key, side.name, side.image, OcDimens.minTouch)
            label(Modifier.weight(1f), TextAlign.Start)
            if (won) Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.icon), tint = colors.primary)
        }
    }
}

@Composable
fun SongsStep(ui: TuneUi, controller: TuneController) {
    // Only one song can be picked, because picked compares each key with the single ui.song value.
    // A missing deck draws the title and sub-line with no rows.
    Title(ocString(OcStr.tune_songs_title))
    Body(ocString(OcStr.tune_songs_sub))
    (ui.deck?.songs ?: emptyList()).forEach { song ->
        SongRow(song, picked = ui.song == song.key, wave = ui.wave,
            onToggle = remember(controller, song) { { controller.pickSong(song.key) } })
    }
}

@Composable
private fun SongRow(song: DeckSong, picked: Boolean, wave: String, onToggle: () -> Unit) {
    // The leading mark is the title's first character, which is empty for an empty title. The
    // spoken label joins the title and the artist through one localized string.
    ToggleRow(label = song.title, picked = picked, wave = wave, onToggle = onToggle,
        leading = { BasicText(song.title.take(1)) }, detail = song.artist,
        spoken = ocString(OcStr.tune_songs_pick, song.title, song.artist))
}

@Composable
private fun BoxWithConstraintsScope.ArtistGridContent(
    artists: List<DeckArtist>,
    picks: List<String>,
    wave: String,
    onToggle: (String) -> Unit,
) {
    val gap = OcDimens.smallGap
    // Fixed-width cells: `floor(width / cell)` columns (min 3), cell width shared out
    // across the row after the gaps.
    val minCell = OcDimens.tunePoolCell
    // Columns are the whole number of minimum cells that fit, but never fewer than 3. With a 360dp
    // width and an 88dp cell, 360 / 88 = 4.09 gives 4 columns. With 200dp, the 2 that fit are
    // raised to 3.
    val columns = maxOf(3, (maxWidth / minCell).toInt())
    // The gaps between columns are taken out first and the rest is split evenly. With 360dp, 4
    // columns and an 8dp gap, each cell is (360 − 24) / 4 = 84dp, which can be narrower than the
    // minimum cell.
    val cellWidth = (maxWidth - gap * (columns - 1)) / columns
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(gap),
    ) {
        // Artists are split into rows of the column count. A shorter last row keeps the same cell
        // width and is centred by the row's arrangement.
        artists.chunked(columns).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { artist ->
                    val picked = artist.key in picks
                    // Each cell reports its artist key through onToggle, and its picked state
                    // comes from membership of that key in picks.
                    ArtistCell(
                        artist = artist,
                        picked = picked,
                        wave = wave,
                        modifier = Modifier.width(cellWidth),
                        onToggle = { onToggle(artist.key) },
                    )
                }
            }
        }
    }
}

/** TalkBack state of an artist cell: on/off toggle state plus the spoken state description. */
private fun SemanticsPropertyReceiver.artistCellSemantics(picked: Boolean, state: String) {
    toggleableState = if (picked) ToggleableState.On else ToggleableState.Off
    stateDescription = state
}

/** TalkBack state on a toggle row: on/off toggle state plus the spoken state description. */
private fun SemanticsPropertyReceiver.toggleRowSemantics(picked: Boolean, state: String) {
    toggleableState = if (picked) ToggleableState.On else ToggleableState.Off
    stateDescription = state
}

/** Empty semantics block used with `clearAndSetSemantics` in the mix step. */
private fun SemanticsPropertyReceiver.clearMixSemantics() = Unit

private fun SemanticsPropertyReceiver.mixStepLiveRegion() {
    liveRegion = LiveRegionMode.Polite
}

private fun SemanticsPropertyReceiver.mixNoteLiveRegion() {
    // A polite live region announces the save result after any speech in progress, without
    // interrupting it.
    liveRegion = LiveRegionMode.Polite
}

/**
 * "VS" badge between the duel cards. The badge is decorative, so it is fully
 * cleared from the semantics tree and the screen reader does not read it.
 */
@Composable
private fun DuelStepBadge(colors: ColorScheme) {
    // The string is read during composition to fill the visible text. The cleared semantics then
    // keep it from being announced.
    val badgeDescription = ocString(OcStr.tune_duel_vs)
    Box(
        modifier = Modifier
            .size(OcDimens.tuneVs)
            .clip(CircleShape)
            .background(colors.surfaceContainerHigh)
            .clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = badgeDescription,
            style = MaterialTheme.typography.labelLarge,
            color = colors.onSurfaceVariant,
        )
    }
}

/** Labels a duel card with its side; the winning card also gets its state description. */
private fun SemanticsPropertyReceiver.duelCardSemantics(
    side: DeckSide,
    won: Boolean,
    state: String,
) {
    // Every card is labelled with its side's name, but only the winning card receives the passed
    // state description.
    contentDescription = side.name
    if (won) stateDescription = state
}
