package com.talsatix.app.book

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ItemMenuButton
import com.talsatix.app.ui.chapterMenu
import com.talsatix.app.ui.itemMenu
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
internal fun ChapterLine(
    row: ChapterRow,
    current: Boolean,
    onPlay: () -> Unit,
    onQueue: ((QueueWhere) -> Unit)?,
    downloadText: String? = null,
) {
    val colors = MaterialTheme.colorScheme
    // One model feeds both the row's itemMenu and the trailing ItemMenuButton, so both open the
    // same chapter menu.
    val rowModel = chapterMenu(row.title, onQueue)
    // The semantics block below is not a composable scope, so the "now playing" label is resolved
    // here first.
    val nowLabel = ocString(OcStr.np_label)
    // The whole row plays the part; the trailing ⋮ opens the part menu and is a sibling, so
    // taps on it never bubble into the row's play action. Download status rides at the
    // chapter's info level.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets this clickable part take all space left over after the menu button. Only
        // the current chapter gets a stateDescription; other rows add an empty Modifier.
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
            // Taking the remaining width keeps the duration pinned to the end while long titles
            // wrap.
            Column(modifier = Modifier.weight(1f)) {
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
                // A null downloadText adds no line, so the row keeps its two-line height.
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
            // A chapter without a length shows no duration.
            row.seconds?.let {
                Text(
                    text = clock(it.toLong()),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        ItemMenuButton(rowModel)
    }
}
