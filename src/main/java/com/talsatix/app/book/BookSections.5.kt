package com.talsatix.app.book

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.chapterMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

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
    val partLabel = ocString(OcStr.book_play_part, row.number.toString(), row.title)
    val menu = chapterMenu(row.title, onQueue, bookCover = bookCover, bookTitle = bookTitle)
    val nowLabel = ocString(OcStr.np_label)
    // Progress bar for the playing chapter, otherwise plain duration.
    val dur = row.seconds?.takeIf { it > 0 }
    // Progress shows only for the playing chapter with a known position and a positive duration,
    // so a zero or missing duration can't reach the division below. The position is capped at the
    // duration, so 130 s into a 120 s chapter shows 120 / 120 and a full bar.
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
        // Weight lets this clickable row take the free width while the menu button keeps its size.
        // The button sits outside this row, so tapping it does not trigger onPlay.
        Row(
            itemMenu(
                Modifier.weight(1f), menu, partLabel,
                role = Role.Button, onClick = onPlay,
            )
                .ocTestId("row")
                .then(
                    // Announces the currently playing chapter.
                    if (current) Modifier.semantics { contentDescription = nowLabel } else Modifier,
                )
                .padding(vertical = OcDimens.smallGap),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(OcDimens.bookChapterBadge).clip(CircleShape)
                    .background(
                        if (current) cs.primary else cs.surfaceContainerHigh,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description because the row's semantics already announce the
                // playing chapter.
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
            // Weight gives the title the remaining width, keeping the trailing duration visible
            // when the title wraps.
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
                // dur is checked again because a non-null progress does not smart-cast dur for the
                // compiler.
                if (progress != null && dur != null) {
                    Row(
                        Modifier.padding(top = OcDimens.smallGap / 2),
                        horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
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
            // The progress line already shows the total, so the plain duration appears only
            // without it. A zero duration still shows here, since only dur filters it out.
            if (progress == null) {
                row.seconds?.let {
                    Text(
                        clock(it.toLong()), style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                        color = cs.onSurfaceVariant,
                    )
                }
            }
        }
        // The same menu built above is used here and for the row itself.
        ItemMenuButton(menu)
    }
}
