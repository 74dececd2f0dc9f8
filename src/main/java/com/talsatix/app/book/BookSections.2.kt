package com.talsatix.app.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.MemberIconButton
import com.talsatix.app.ui.PrimaryPlayButton
import com.talsatix.shared.book.BookResume
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    // The position is turned into whole seconds before clock formats it for the resume label.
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
        // The title doubles as the content description, so screen readers announce the section and
        // position too. weight(1f) gives the button whatever width the favourite and download
        // slots leave.
        PrimaryPlayButton(
            text = title,
            contentDescription = title,
            onClick = actions.playHero,
            modifier = Modifier.weight(1f),
            testTag = "book.play",
        )
        // Copied into a local so the null check smart-casts; a property read through another
        // object can't be smart-cast.
        val member = actions.member
        if (member != null) {
            MemberIconButton(
                member = member,
                removeDescription = ocString(OcStr.book_remove_favorite),
                addDescription = ocString(OcStr.book_add_favorite),
                modifier = Modifier.ocTestId("book.favourite"),
            )
        }
        // Placed last so the download slot always ends the row.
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
    // toInt() truncates and coerceIn clamps, so 0.999 reads 99, 1.2 reads 100 and -0.1 reads 0.
    // The track itself still gets the raw fraction.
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
        Text(
            text = ocString(OcStr.episode_page_progress, percent.toString()),
            style = MaterialTheme.typography.labelMedium,
            color = colors.onSurfaceVariant,
        )
    }
}
