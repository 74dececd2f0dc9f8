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

private const val SEP = " · "
private const val ABOUT_LINES = 4
private const val MAX_HERO_GENRES = 4
private const val PERCENT = 100
private const val MS_PER_SECOND = 1000L
private const val SECONDS_PER_MINUTE = 60
private const val MINUTES_PER_HOUR = 60

/** `2:07` / `1:02:07` from a second count; negative input reads as zero. */
fun clock(totalSeconds: Long): String {
    // Negative input is clamped so the output never shows a minus sign. For example, 3727 s gives
    // h=1, m=2, sec=7, shown as "1:02:07", and 127 s gives "2:07".
    val s = totalSeconds.coerceAtLeast(0)
    val h = s / (SECONDS_PER_MINUTE * MINUTES_PER_HOUR)
    // Minutes wrap at 60 because whole hours are split off above. Without the wrap, 3727 s would
    // show 62 minutes.
    val m = (s / SECONDS_PER_MINUTE) % MINUTES_PER_HOUR
    val sec = s % SECONDS_PER_MINUTE
    // The hour segment appears only when non-zero. The leading field is never padded, so 7 s reads
    // "0:07".
    return if (h > 0) {
        "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
    } else {
        "$m:${sec.toString().padStart(2, '0')}"
    }
}

@Composable
fun BookHero(
    book: BookPage,
    chapterCount: Int,
    modifier: Modifier = Modifier,
) {
    val onSurface = MaterialTheme.colorScheme.onSurfaceVariant
    val primary = MaterialTheme.colorScheme.primary
    // A null total leaves the duration out of the meta line. Under an hour, only minutes are
    // shown.
    val durationMins = book.totalSeconds?.let { total ->
        val t = hoursMinutes(total)
        if (t.h > 0) ocString(OcStr.book_hours_minutes, t.h.toString(), t.m.toString())
        else ocString(OcStr.book_minutes, t.m.toString())
    }
    // A count of zero or below is omitted rather than shown as "0 chapters".
    val chapters = if (chapterCount > 0) {
        ocPlural(OcPlural.book_chapter_count, chapterCount, chapterCount)
    } else {
        null
    }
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
        // The cover has no description because the title text below already names the book for
        // screen readers.
        Artwork(
            model = book.cover,
            contentDescription = null,
            modifier = Modifier
                .size(OcDimens.bookHeroCover)
                .clip(RoundedCornerShape(OcDimens.cardCorner)),
        )
        // Marked as a heading so screen readers can jump straight to the title.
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
        // The label shows only when an AI narration URL exists; the URL itself is never displayed.
        if (book.aiNarrationUrl != null) {
            Text(
                text = ocString(OcStr.book_ai_narration),
                style = MaterialTheme.typography.labelLarge,
                color = primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = OcDimens.smallGap / 2),
            )
        }
        // Only the first four genres, in list order, are shown to keep the hero compact. The rest
        // are dropped.
        val showGenres = book.genres.take(MAX_HERO_GENRES)
        if (showGenres.isNotEmpty()) {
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
                            text = genre,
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
    // CircleShape on a wider-than-tall box gives fully rounded ends, which forms the pill.
    Box(
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.12f),
                shape = CircleShape,
            ),
    ) { content() }
}
