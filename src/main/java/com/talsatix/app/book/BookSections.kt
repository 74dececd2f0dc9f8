/*
 * Renders the sections of a book detail screen with Compose: a centred hero with cover, title,
 * author, a meta line and genre badges; a play/resume row; a percentage progress line; an about
 * block; and the chapter list in two layouts. Two shared helpers keep these consistent: clock
 * formats second counts for resume labels and chapter durations, and Track draws the filled bar
 * used both by the book progress line and by the current chapter's row. Playback state arrives as
 * a BookResume. Its positionMs is divided by 1000 into whole seconds before clock sees it, and its
 * chapterIndex is matched against each ChapterRow.index to pick the current chapter. Taps and
 * queue choices are passed on to BookActions callbacks rather than handled here.
 */
package com.talsatix.app.book
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.ui.Artwork
import com.talsatix.shared.catalog.BookPage
import com.talsatix.shared.catalog.hoursMinutes
import com.talsatix.ui.locale.LocalOcLocale
import com.talsatix.ui.strings.OcPlural
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocPlural
import com.talsatix.ui.strings.ocString
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.MemberIconButton
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.shared.book.BookResume
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.ui.unit.Dp
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.ui.ExpandableText
import com.talsatix.app.ui.LocalDetailSlots
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Icon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.chapterMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import com.talsatix.app.ui.GenreChip
import com.talsatix.shared.catalog.BookGenre

/**
 * Separator placed between the duration, language and chapter-count parts of the hero's meta line;
 * it appears only between parts that are present.
 */
private const val SEP = " · "
private const val ABOUT_LINES = 4
/**
 * Cap on genre badges in the hero; later genres in the list are dropped, not wrapped onto more
 * lines.
 */
private const val MAX_HERO_GENRES = 4
private const val PERCENT = 100
private const val MS_PER_SECOND = 1000L
private const val SECONDS_PER_MINUTE = 60
private const val MINUTES_PER_HOUR = 60

/** `2:07` / `1:02:07` from a second count; negative input reads as zero. */
fun clock(totalSeconds: Long): String {
    // Clamping first keeps every later division and modulo non-negative, so a negative count
    // prints as 0:00.
    val s = totalSeconds.coerceAtLeast(0)
    // Hours divide by 3600, the product of the two constants.
    val h = s / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR)
    // Worked example: 3727 s gives h = 1, m = (3727 / 60) % 60 = 62 % 60 = 2, sec = 7, so the
    // result is 1:02:07. With 127 s, h = 0, m = 2, sec = 7, so the result is 2:07.
    val m = (s / SECONDS_PER_MINUTE) % MINUTES_PER_HOUR
    val sec = s % SECONDS_PER_MINUTE
    // Minutes are zero-padded only when an hour field precedes them, so a short time reads 2:07
    // rather than 02:07.
    return if (h > 0) {
        "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    } else {
        "$m:${sec.toString().padStart(2, '0')}"
    }
}

/**
 * Centred hero column. Each optional piece (author, meta line, narration label, genre row) is left
 * out entirely when its data is absent, so no empty gaps remain. The chapter count comes from the
 * caller, not from the page.
 */
@Composable
fun BookHero(
    book: BookPage,
    chapterCount: Int,
    modifier: Modifier = Modifier,
) {
    val onSurface = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    // Null when the book has no total, which removes duration from the meta line. hoursMinutes
    // splits the total, and the minutes-only string is used when the hour part is zero.
    val durationMins = book.totalSeconds?.let { total ->
        val t = hoursMinutes(total)
        if (t.h > 0) ocString(OcStr.book_hours_minutes, t.h.toString(), t.m.toString())
        else ocString(OcStr.book_minutes, t.m.toString())
    }
    // A zero or negative count yields no chapter part, so the meta line never shows a zero-chapter
    // phrase.
    val chapters = if (chapterCount > 0) {
        ocPlural(OcPlural.book_chapter_count, chapterCount, chapterCount)
    } else {
        null
    }
    // Resolved through the current locale so that the language name follows the app's language.
    // listOfNotNull below drops it if it is null.
    val langLabel = LocalOcLocale.current.displayLanguage(book.language)
    // Duration, language and chapter count on one line; hidden when all are absent.
    val meta = listOfNotNull(durationMins, langLabel, chapters).joinToString(SEP).ifEmpty { null }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The cover carries no content description; the title below, marked as a heading, is what
        // accessibility services announce.
        Artwork(
            url = book.cover,
            contentDescription = null,
            modifier = Modifier
                .size(OcDimens.bookHeroCover)
                .clip(RoundedCornerShape(OcDimens.cardCorner)),
        )
        // Marked as a heading so screen-reader users can jump to it; up to three lines, ellipsized
        // after that.
        Text(
            text = book.title,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = OcDimens.stationHeroGap)
                .semantics { heading() },
        )
        book.author?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyLarge,
                color = onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = OcDimens.smallGap / 2),
            )
        }
        meta?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = OcDimens.smallGap / 2),
            )
        }
        // Only the presence of a narration URL matters here; the URL itself is not used, and only
        // a fixed label is shown.
        if (book.aiNarrationUrl != null) {
            Text(
                text = ocString(OcStr.book_ai_narration),
                style = MaterialTheme.typography.labelLarge,
                color = primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = OcDimens.smallGap / 2),
            )
        }
        // For example, six genres give the first four as badges; with no genres the whole FlowRow
        // is skipped.
        val showGenres = book.genres.take(MAX_HERO_GENRES)
        if (showGenres.isNotEmpty()) {
            // FlowRow wraps badges onto further centred lines when they don't fit the width, with
            // smallGap spacing in both directions.
            FlowRow(
                modifier = Modifier.padding(top = OcDimens.gap),
                horizontalArrangement = Arrangement.spacedBy(
                    OcDimens.smallGap,
                    alignment = Alignment.CenterHorizontally,
                ),
                verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
            ) {
                showGenres.forEach { genre ->
                    BadgeContainer(modifier = Modifier.padding(0.dp)) {
                        Text(
                            text = genre.name,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(
                                horizontal = OcDimens.smallGap,
                                vertical = 2.dp,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/** Filled pill behind a badge: onSurfaceVariant at 12% alpha. */
@Composable
private fun BadgeContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // CircleShape on a box that is wider than it is tall draws fully rounded ends, which gives the
    // pill look.
    Box(
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f),
                shape = CircleShape,
            ),
    ) { content() }
}

/**
 * The hero Play button: "Play" at the start, or "Resume Chapter" plus the current
 * section and position once started. The favourite toggle, when there is a member
 * control, and then the download slot sit beside it.
 *
 * @param resume where playback is up to, or `null` before it has started.
 * @param actions the book's actions.
 * @param download the download affordance shown at the end of the row.
 */
@Composable
fun BookPlay(
    resume: BookResume?,
    actions: BookActions,
    modifier: Modifier = Modifier,
    download: @Composable () -> Unit = {},
) {
    // Resume example: positionMs 754500 becomes 754 s by integer division, and clock gives 12:34
    // for the label together with sectionNumber. Milliseconds are dropped, not rounded.
    val title = when (resume) {
        null -> ocString(OcStr.book_play)
        else -> ocString(
            OcStr.book_resume_chapter,
            resume.sectionNumber.toString(),
            clock(resume.positionMs / 1000),
        )
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the play button take all width left over after the optional favourite
        // button and the download slot. The same string serves as visible text and accessibility
        // label.
        PrimaryPlayButton(
            text = title,
            label = title,
            onClick = actions.playHero,
            modifier = Modifier.weight(1f),
            testId = "book.play",
        )
        val member = actions.member
        // The favourite toggle exists only when the actions supply a member control; otherwise the
        // row holds just play and download.
        if (member != null) {
            MemberIconButton(
                control = member,
                onLabel = ocString(OcStr.book_remove_favorite),
                offLabel = ocString(OcStr.book_add_favorite),
                modifier = Modifier.ocTestId("book.favourite"),
            )
        }
        // Invoked last so the download control sits at the end of the row; the default lambda
        // draws nothing.
        download()
    }
}

/**
 * The thin progress line with a percentage readout beside it.
 *
 * @param fraction 0…1.
 */
@Composable
fun BookProgressLine(
    fraction: Float,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // toInt truncates, so 0.456 shows 45 and 0.999 shows 99. The clamp keeps out-of-range
    // fractions such as 1.2 or -0.1 at 100 and 0.
    val percent = (fraction * 100).toInt().coerceIn(0, 100)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = OcDimens.screenPadding)
            .ocTestId("book.progress"),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The track is hidden from accessibility; the readout beside it carries the value.
        Track(
            fraction = fraction,
            height = OcDimens.bookProgressTrack,
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {},
        )
        // The percentage text is the only accessible description of progress, because the track's
        // semantics are cleared.
        Text(
            text = ocString(OcStr.episode_page_progress, percent.toString()),
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
    }
}

/** Rounded track filled from the start to [fraction], clamped to 0..1. */
@Composable
private fun Track(fraction: Float, height: Dp, modifier: Modifier = Modifier) {
    val c = MaterialTheme.colorScheme
    // The outer box is the full-width unfilled track. Clipping to CircleShape rounds both it and
    // the fill inside.
    Box(
        modifier
            .height(height)
            .clip(CircleShape)
            .background(c.outlineVariant),
    ) {
        // The fill covers that share of the parent width: 0.25 fills a quarter. The clamp stops a
        // fraction above 1 from overflowing the track and a negative one from being passed to
        // fillMaxWidth.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .background(c.tertiary),
        )
    }
}

/**
 * The heading is always drawn; the description appears only when present, collapsed to four lines
 * with read-more and show-less labels.
 */
@Composable
fun BookAbout(book: BookPage) {
    Column(verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        SectionHeading(ocString(OcStr.book_about))
        book.description?.let { ExpandableText(it, lines = 4, more = ocString(OcStr.show_read_more), less = ocString(OcStr.show_show_less)) }
    }
}

/**
 * Chapter list of the book page: a heading row with the chapter count, then
 * one row per chapter on a rounded card, separated by hairline dividers. The
 * chapter matching [resume] is marked current and gets its resume position in
 * seconds; each row shows its download state when download slots are present.
 */
@Composable
fun BookChapters(
    rows: List<ChapterRow>,
    actions: BookActions,
    itemIds: List<String> = emptyList(),
    resume: BookResume? = null,
    bookTitle: String? = null,
    bookCover: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    // Download slots come from the composition; when none are provided, every row gets a null
    // download text and shows no download line.
    val downloads = LocalDetailSlots.current.downloads
    Column(
        verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        ) {
            Text(
                ocString(OcStr.book_chapters),
                style = MaterialTheme.typography.titleLarge,
                color = colors.onBackground,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // The count shown is the number of rows passed in, not a field of the book.
            Text(
                "${rows.size}",
                style = MaterialTheme.typography.bodyMedium,
                color = colors.onSurfaceVariant,
            )
        }
        // Clip is applied before background so the card colour follows the rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = OcDimens.screenPadding)
                .clip(RoundedCornerShape(OcDimens.cardCorner))
                .background(colors.surfaceContainer),
        ) {
            // A hairline is drawn before every row except the first, so n rows get n - 1 dividers
            // inside the card.
            rows.forEachIndexed { index, row ->
                if (index > 0) {
                    Box(
                        Modifier.fillMaxWidth().height(OcDimens.stationHairline)
                            .background(colors.outlineVariant),
                    )
                }
                // Matching uses row.index, the chapter's own index, not its position in rows, so a
                // filtered or reordered list still marks the right chapter.
                val isCurrent = resume != null && resume.chapterIndex == row.index
                // Only the current row gets a position; for example, positionMs 61000 becomes 61
                // s. The extra null check lets Kotlin smart-cast resume.
                val rowPos = if (isCurrent && resume != null) resume.positionMs / 1000L else null
                // The callbacks capture row.index. The download text is looked up by that same
                // index in itemIds, and getOrNull passes null to stateText when itemIds is
                // shorter, as with the default empty list.
                BookChapterRow(
                    row = row,
                    current = isCurrent,
                    positionSeconds = rowPos,
                    onPlay = { actions.playChapter(row.index) },
                    onQueue = { actions.queueChapter(row.index, it) },
                    downloadText = downloads?.stateText(itemIds.getOrNull(row.index)),
                    bookTitle = bookTitle,
                    bookCover = bookCover,
                )
            }
        }
    }
}

/** One chapter row: numbered/playing badge, title + duration, download label, progress. */
@Composable
private fun BookChapterRow(
    row: ChapterRow,
    current: Boolean,
    positionSeconds: Long?,
    onPlay: () -> Unit,
    onQueue: (QueueWhere) -> Unit,
    downloadText: String?,
    bookTitle: String? = null,
    bookCover: String? = null,
) {
    val cs = MaterialTheme.colorScheme
    // Spoken label for the row's play action, built from the chapter number and title.
    val partLabel = ocString(OcStr.book_play_part, row.number.toString(), row.title)
    // One menu model serves both the row's itemMenu modifier and the trailing ItemMenuButton, so
    // both offer the same queue options.
    val menu = chapterMenu(row.title, onQueue, artwork = bookCover, subtitle = bookTitle)
    val nowLabel = ocString(OcStr.np_label)
    // Progress bar for the playing chapter, otherwise plain duration.
    val dur = row.seconds?.takeIf { it > 0 }
    // The position is capped at the duration: a position of 700 s in a 600 s chapter becomes 600,
    // so the bar stays full and the text reads 10:00 / 10:00.
    val progress = if (current && positionSeconds != null && dur != null) {
        positionSeconds.coerceAtMost(dur.toLong())
    } else {
        null
    }
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = OcDimens.bookChapterRowMin)
            .padding(start = OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The inner row carries the play click, the menu and the now-playing state, while the menu
        // button stays a sibling outside it.
        Row(
            Modifier.weight(1f).itemMenu(menu, partLabel, Role.Button, onPlay)
                .ocTestId("row")
                .then(
                    // Announces the currently playing chapter.
                    if (current) Modifier.semantics { stateDescription = nowLabel } else Modifier,
                )
                .padding(vertical = OcDimens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Badge: a play icon on the primary colour for the current chapter, otherwise the
            // chapter number in tabular figures so that digits line up between rows.
            Box(
                Modifier.size(OcDimens.bookChapterBadge).clip(CircleShape)
                    .background(
                        if (current) cs.primary else cs.surfaceContainerHigh,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (current) {
                    Icon(
                        ocIcon(OcIcon.play), contentDescription = null,
                        Modifier.size(OcDimens.discBadgeIcon), tint = cs.onPrimary,
                    )
                } else {
                    Text(
                        row.number.toString(),
                        style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
                        color = cs.onBackground,
                    )
                }
            }
            Column(Modifier.weight(1f)) {
                Text(
                    row.title, style = MaterialTheme.typography.titleSmall,
                    color = if (current) cs.primary else cs.onBackground,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
                if (downloadText != null) {
                    Text(
                        downloadText, style = MaterialTheme.typography.labelMedium,
                        color = cs.primary, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Progress appears only for the current chapter with a known, positive duration;
                // in that case the trailing duration further down is hidden.
                if (progress != null && dur != null) {
                    Row(
                        Modifier.padding(top = OcDimens.smallGap / 2),
                        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // For example, 150 s into a 600 s chapter gives a fraction of 0.25.
                        Track(
                            fraction = (progress.toFloat() / dur),
                            height = OcDimens.bookChapterTrack,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "${clock(progress)} / ${clock(dur.toLong())}",
                            style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
                            color = cs.onSurfaceVariant,
                        )
                    }
                }
            }
            // The plain duration shows when there is no progress line. A 0-second chapter still
            // prints 0:00 here, because this reads row.seconds, not dur.
            if (progress == null) {
                row.seconds?.let {
                    Text(
                        clock(it.toLong()), style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                        color = cs.onSurfaceVariant,
                    )
                }
            }
        }
        // Outside the clickable inner row, so tapping it opens the menu without starting playback.
        ItemMenuButton(menu)
    }
}

/**
 * Flat chapter layout with no card, badge or progress bar: a "Chapter n" caption, title, optional
 * download text and duration. A null onQueue is passed straight to chapterMenu.
 */
@Composable
internal fun ChapterLine(
    row: ChapterRow,
    current: Boolean,
    onPlay: () -> Unit,
    onQueue: ((QueueWhere) -> Unit)?,
    downloadText: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    val rowModel = chapterMenu(row.title, onQueue)
    val nowLabel = ocString(OcStr.np_label)
    // The whole row plays the part; the trailing ⋮ opens the part menu and is a sibling, so
    // taps on it never bubble into the row's play action. Download status rides at the
    // chapter's info level.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label here is the same chapter-number-plus-title string that BookChapterRow uses,
        // and the current chapter gets the same now-playing state description.
        Row(
            modifier =
                Modifier
                    .weight(1f)
                    .itemMenu(
                        rowModel,
                        label = ocString(OcStr.book_play_part, row.number.toString(), row.title),
                        role = Role.Button,
                        onClick = onPlay,
                    ).ocTestId("row")
                    .then(if (current) Modifier.semantics { stateDescription = nowLabel } else Modifier),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The caption repeats the chapter number above the title because this layout has
                // no number badge.
                Text(
                    text = ocString(OcStr.book_chapter, row.number.toString()),
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurfaceVariant,
                )
                Text(
                    text = row.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (current) colors.primary else colors.onBackground,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                downloadText?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.labelMedium,
                        color = colors.primary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The duration is shown whenever seconds is known, including 0, since this layout
            // never shows progress.
            row.seconds?.let {
                Text(
                    text = clock(it.toLong()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        // Given the same model as the row so that the button and the row's menu stay in step.
        ItemMenuButton(rowModel)
    }
}

private fun headingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

@Composable
private fun FlowRowScope.genreChips(genres: List<BookGenre>) {
    for (genre in genres) {
        GenreChip(genre.name)
    }
}

// Empty block for clearAndSetSemantics: the progress line exposes no semantics of its own.
private fun clearSemantics(semantics: SemanticsPropertyReceiver) {
}

private fun chaptersHeadingSemantics(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

/**
 * Forwards the chapter's own index, not its position in a list, together with the chosen queue
 * placement.
 */
private fun queueChapterSelection(actions: BookActions, row: ChapterRow, where: QueueWhere) {
    actions.queueChapter(row.index, where)
}

/**
 * Sets both the selected flag and the now-playing state description on the given receiver.
 */
private fun currentChapterSemantics(nowLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.selected = true
    semantics.stateDescription = nowLabel
}

private fun chapterLineSemantics(nowLabel: String, semantics: SemanticsPropertyReceiver) {
    semantics.selected = true
    semantics.stateDescription = nowLabel
}
