/*
 * UI pieces and one playback helper for a show's saved bookmarks. Each bookmark row passes taps to
 * callbacks from the caller: tapping the row calls onPlay, and its trailing button opens a
 * dropdown that closes itself before it forwards edit or remove. The note sheet keeps its draft in
 * local remembered state and passes a cleaned copy out through onSave, from either the Done key or
 * the save button; cancelling calls only onDismiss. The caller owns all bookmark data; these
 * pieces hold only the draft text and each row's menu flag.
 */
package com.talsatix.app.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.player.ActionRow
import com.talsatix.app.player.JumpBack
import com.talsatix.app.show.seekOrPlay
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.app.ui.reportTextFocus
import com.talsatix.shared.library.Bookmark
import com.talsatix.shared.library.cleanNote
import com.talsatix.shared.library.timeLabel
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/*
 * Small building blocks for saved bookmarks — play back, note editing, the
 * share prompt, and the bookmark row. Playing one rewinds from the current
 * place when that show is loaded; a different or unloaded show starts at
 * the bookmark.
 */

/** Start a remembered point: rewind-back when this show is loaded, else a
 *  plain start at the bookmark. Both count a bookmark play. */
fun playBookmark(saved: SavedController, jumpBack: JumpBack, playback: PlaybackPort, item: PlayableItem, b: Bookmark, schedule: (Long, () -> Unit) -> Unit) {
    // The branch depends only on whether the port's playing id equals item.id, and b.positionMs is
    // then applied to item, so b is expected to belong to item.
    val playing = playback.playingId == item.id
    // Logged before either branch runs, with the mode flag, so each call records exactly one play.
    saved.logPlay(b.positionMs, playing)
    if (playing) { // rewind back to the remembered spot
        // The current position is the from-point and the bookmark the target; listening at 30:00
        // with a bookmark at 12:00 passes 1,800,000 and 720,000 ms.
        jumpBack.jump(playback, item.id, playback.positionMs(), b.positionMs, JumpCause.BOOKMARK)
    } else { // a different or unloaded show starts at the bookmark
        // schedule is passed through unchanged; seekOrPlay decides whether and how to use it.
        seekOrPlay(playback, item, b.positionMs, schedule)
    }
}

/** A bookmark's note, or the default label when it has none. */
@Composable
fun noteOrDefault(b: Bookmark): String =
    if (b.note.isEmpty()) ocString(OcStr.saved_bookmark_default) else b.note

/**
 * Note-entry sheet. The field is capped at 280 characters.
 */
@Composable
fun NoteSheet(positionMs: Long, initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // remember has no key, so a new initial passed while the sheet stays composed does not reset
    // the draft.
    var text by remember { mutableStateOf(initial) }
    OcBottomSheet(onDismiss) {
        Column(
            Modifier.fillMaxWidth().imePadding().padding(horizontal = OcDimens.screenPadding).padding(bottom = OcDimens.screenPadding),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap),
        ) {
            // positionMs is used only for this title; it is not passed back through onSave.
            Text(ocString(OcStr.saved_note_title, timeLabel(positionMs)), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
            // Each edit is truncated with take(280), so pasting 300 characters keeps the first
            // 280, counted in UTF-16 chars. cleanNote runs only when saving, so the draft may
            // still hold text it would strip. Done and the save button send the same cleaned
            // value.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(280) },
                modifier = Modifier.fillMaxWidth().reportTextFocus(),
                label = { Text(ocString(OcStr.saved_note_label)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onSave(text.cleanNote()) }),
            )
            // Both buttons sit at the end of the row, cancel first.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(OcDimens.gap, Alignment.End), Alignment.Top) {
                // The minimum height keeps each button at least the standard touch size even with
                // short labels.
                OutlinedButton(onDismiss, Modifier.sizeIn(minHeight = OcDimens.minTouch)) { Text(ocString(OcStr.actions_cancel)) }
                Button(onClick = { onSave(text.cleanNote()) }, modifier = Modifier.sizeIn(minHeight = OcDimens.minTouch)) {
                    Text(ocString(OcStr.saved_note_save))
                }
            }
        }
    }
}

/** Share prompt — the whole episode, or the episode at the given point. */
@Composable
fun ShareChoiceSheet(atLabel: String, onEpisode: () -> Unit, onAt: () -> Unit, onDismiss: () -> Unit) {
    OcBottomSheet(onDismiss) {
        Column(Modifier.padding(bottom = OcDimens.screenPadding)) {
            // Both rows pass a null second argument, and each callback is passed through
            // untouched.
            ActionRow(ocString(OcStr.episode_page_share), null, onEpisode)
            // atLabel arrives already formatted, so the caller decides how the point in time is
            // worded.
            ActionRow(atLabel, null, onAt)
        }
    }
}

/**
 * One bookmark row: [time] [note]. Tapping the row plays it; the trailing
 * ⋮ menu edits the note or removes the bookmark.
 */
@Composable
fun BookmarkLine(b: Bookmark, onPlay: () -> Unit, onEdit: () -> Unit, onRemove: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    val time = timeLabel(b.positionMs)
    val note = noteOrDefault(b)
    // One combined spoken label lets a screen reader announce time and note as a single play
    // action.
    val spoken = ocString(OcStr.saved_bookmark_play, time, note)
    val moreLabel = ocString(OcStr.saved_bookmark_more)
    // Each row remembers its own menu flag, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this inner row is clickable and it takes the remaining width, so the more button
        // stays at the end and tapping it never plays.
        Row(
            Modifier.weight(1f).ocClickable(spoken, Role.Button, onPlay),
            horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(time, color = colors.primary, style = MaterialTheme.typography.titleSmall)
            // The note takes the leftover width and is cut after three lines, while the time label
            // keeps its full width.
            Text(note, Modifier.weight(1f), color = colors.onBackground, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        // This wrapper holds the menu next to the button so the dropdown opens from the button's
        // position.
        Box {
            Box(
                Modifier.ocClickable(moreLabel, Role.Button) { menu = true }.ocTestId("row.more"), contentAlignment = Alignment.Center) {
                // The icon has no description because moreLabel is already set on the clickable
                // box around it.
                Icon(ocIcon(OcIcon.row_more), contentDescription = null, tint = colors.onSurfaceVariant, modifier = Modifier.size(OcDimens.icon))
            }
            // Closing only clears the local flag; the edit and remove callbacks reach the menu
            // unchanged.
            BookmarkMenu(menu, { menu = false }, onEdit, onRemove)
        }
    }
}

/** The bookmark ⋮ menu: edit note / remove bookmark. */
@Composable
fun BookmarkMenu(open: Boolean, onClose: () -> Unit, onEdit: () -> Unit, onRemove: () -> Unit) {
    DropdownMenu(expanded = open, onDismissRequest = onClose) {
        // onClose runs before onEdit, so the menu is already collapsing when the edit sheet opens.
        DropdownMenuItem(text = { Text(ocString(OcStr.saved_edit_note)) }, onClick = { onClose(); onEdit() })
        DropdownMenuItem(text = { Text(ocString(OcStr.saved_remove_bookmark)) }, onClick = { onClose(); onRemove() })
    }
}
