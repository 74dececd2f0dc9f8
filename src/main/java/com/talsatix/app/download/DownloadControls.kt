/*
 * Compose controls that show the download state of one item or a whole book and turn a tap into an
 * add, remove or retry on DownloadsControls. Each control looks up its rows in DownloadsUi,
 * derives a DownloadAction from them, and builds localized state words plus a spoken label that
 * names what the tap does. Single-item controls share stateText and downloadActionKey, while the
 * three book controls share rememberBookDownloadModel, which narrows ui.rows to the chapters' ids
 * and summarizes them. In the shown ADD branches, the add itself runs inside the block handed to
 * controller.startManual, and messages about refusals or lack of room go out through
 * controller.say.
 */
package com.talsatix.app.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.bookSummary
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Stroke width shared by the book ring and the single-item rings.
 */
private val RING_STROKE = 2.5.dp
/**
 * Subtracted from the book button's diameter so its ring sits inside the clipped circle rather
 * than on its edge.
 */
private val RING_INSET = 8.dp

// The spoken label for what a tap on an item's control does; shared by the plate and the glyph.
internal fun downloadActionKey(action: DownloadAction): OcStr =
  when (action) {
    DownloadAction.ADD -> OcStr.downloads_download
    DownloadAction.REMOVE -> OcStr.downloads_remove
    DownloadAction.RETRY -> OcStr.downloads_retry
  }

/** A row's state as words. */
@Composable
private fun stateText(row: DownloadRow?, ui: DownloadsUi, unmetered: Boolean): String {
  // Percent is only asked for when a row exists; with no row, null goes to downloadLabelKey and
  // later formats as 0.
  val percent = if (row != null) percentFor(ui, row) else null
  // wifiHeld is true only when a row exists and its item id is in ui.wifiWait, so an item that is
  // not yet in the working set never reads as held.
  val key =
    downloadLabelKey(
      row = row,
      percent = percent,
      waiting = ui.waitingForNetwork,
      unmetered = unmetered,
      wifiHeld = row != null && ui.wifiWait.contains(row.item.id),
    )
  // `downloads_progress` is the only one of these with a placeholder in it.
  return if (key == OcStr.downloads_progress) ocString(key, (percent ?: 0).toString())
  else ocString(key)
}

/**
 * What a download button reads as next to itself. Null when there is no item id or the item is not
 * in the working set.
 */
@Composable
fun downloadStateText(itemId: String?, ui: DownloadsUi, unmetered: Boolean): String? {
  if (itemId == null) return null
  val row = ui.rowOf(itemId) ?: return null
  return stateText(row, ui, unmetered)
}

/** The message to show for a refused manual add, or null when there is nothing to say. */
private fun feedback(add: DownloadAdd): OcStr? =
  when (add) {
    // Only these two refusals carry a message; success, a live refusal and any other result map to
    // null and nothing is said.
    DownloadAdd.REFUSED_DISK_FULL -> OcStr.downloads_no_space
    DownloadAdd.REFUSED_STREAM_ONLY -> OcStr.downloads_stream_only
    else -> null
  }

/** A full-width tappable bar: a download glyph and the state words. */
@Composable
private fun DownloadPlate(text: String, label: String, onClick: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme

  // Clip comes before background so the fill takes the rounded shape, and ocClickable comes before
  // padding so the padded edge is also tappable.
  Row(
    modifier =
      modifier
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(colors.surfaceVariant)
        .ocClickable(label, Role.Button, onClick)
        .padding(horizontal = OcDimens.screenPadding),
    horizontalArrangement = Arrangement.spacedBy(OcDimens.smallGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // No content description here, because the Row's ocClickable already supplies the spoken label
    // for the whole plate.
    Icon(
      painter = ocIcon(OcIcon.download),
      contentDescription = null,
      modifier = Modifier.size(OcDimens.smallGap * 3),
      tint = colors.onSurfaceVariant,
    )

    // weight(1f) gives the text all the width the icon leaves, so long state words wrap instead of
    // pushing the icon out.
    Text(
      text,
      modifier = Modifier.weight(1f).padding(vertical = OcDimens.smallGap),
      color = colors.onSurfaceVariant,
      style = MaterialTheme.typography.labelLarge,
    )
  }
}

/**
 * One item's download control: its state words, with a tap that adds, removes or retries through
 * [DownloadsControls].
 */
@Composable
fun DownloadButton(
  item: PlayableItem,
  ui: DownloadsUi,
  controller: DownloadsControls,
  unmetered: Boolean,
  modifier: Modifier = Modifier,
  /** Compact draws a small text plate instead of the full-width bar. */
  compact: Boolean = false,
) {
  // Keyed on the fields downloadable reads rather than on the whole item.
  val add = remember(item.id, item.source) { downloadable(item) }
  if (add == DownloadAdd.REFUSED_LIVE) return // Live items get no control at all.

  // A stream-only item cannot be downloaded, so it gets a note instead of a button.
  if (add == DownloadAdd.REFUSED_STREAM_ONLY) {
    Text(
      ocString(OcStr.downloads_stream_only),
      modifier = modifier.padding(vertical = OcDimens.smallGap),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium,
    )
    return
  }

  // With no row, downloadAction decides from null. label is the visible state and action_label is
  // the spoken description of the tap.
  val row = ui.rowOf(item.id)
  val action = downloadAction(row)
  val label = stateText(row, ui, unmetered)
  val action_label = ocString(downloadActionKey(action))

  // Keyed on action so that, once a download finishes or fails, the remembered lambda is rebuilt
  // and does not dispatch the stale action.
  val onClick =
    remember(action, controller, item) {
      {
        when (action) {
          DownloadAction.ADD ->
            controller.startManual(listOf(item)) {
              controller.addManual(item) { result ->
                feedback(result)?.let { controller.say(it) }
              }
            }
          DownloadAction.REMOVE -> controller.remove(listOf(item.id))
          DownloadAction.RETRY -> controller.retry(item.id)
        }
      }
    }

  when {
    // done is derived from the action: a REMOVE action marks the download as finished, and that is
    // what colors the compact plate primary.
    compact -> DownloadTextPlate(label, action_label, done = action == DownloadAction.REMOVE, onClick = onClick, modifier)
    else -> DownloadPlate(label, action_label, onClick, modifier.fillMaxWidth())
  }
}

/**
 * Words in a small plate that fits a crowded row. A finished download, whose tap removes it, reads
 * in the primary color.
 */
@Composable
private fun DownloadTextPlate(text: String, label: String, done: Boolean, onClick: () -> Unit, modifier: Modifier) {
  val colors = MaterialTheme.colorScheme

  val content = colors.onSurface
  val content_color = if (done) colors.primary else content

  // Unlike DownloadPlate, this plate pads on both axes and centers its text, so its size follows
  // the words and not the row width.
  Box(
    modifier =
      modifier
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(colors.surfaceVariant)
        .ocClickable(label, Role.Button, onClick)
        .padding(horizontal = OcDimens.smallGap, vertical = OcDimens.smallGap),
    contentAlignment = Alignment.Center,
  ) {
    Text(text, color = content_color, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
  }
}

/**
 * Builds the state shared by the three book controls: a chapter summary, the state words, a spoken
 * label, the action and a tap handler.
 */
@Composable
private fun rememberBookDownloadModel(
  chapters: List<PlayableItem>,
  ui: DownloadsUi,
  controller: DownloadsControls,
): BookDownloadModel {
  // The id set is remembered per chapter list, but mine is filtered again on each composition so
  // it follows ui.rows. Rows for items outside the book are dropped.
  val ids = remember(chapters) { chapters.mapTo(hashSetOf()) { it.id } }
  val mine = ui.rows.filter { it.item.id in ids }
  val summary = bookSummary(mine)
  val action = bookDownloadAction(summary, chapters.size)
  val labelKey = bookDownloadLabelKey(summary, chapters.size, ui.waitingForNetwork)

  // Nothing finished yet and some queued chapter is held for Wi-Fi.
  val held = summary.done == 0 && mine.any { it.state == DownloadState.QUEUED && it.item.id in ui.wifiWait }
  // held wins over labelKey. For example, a book with no finished chapters and one queued chapter
  // in wifiWait reads as waiting for Wi-Fi, whatever the label key says.
  val text =
    when {
      held -> ocString(OcStr.auto_downloads_waiting_wifi)
      // Only book progress takes two arguments; with 2 of 5 chapters done, it is given "2" and
      // "5".
      labelKey == OcStr.downloads_book_progress ->
        ocString(labelKey, summary.done.toString(), summary.total.toString())
      else -> ocString(labelKey)
    }
  val label = ocString(when (action) {
    DownloadAction.ADD -> OcStr.downloads_download_book
    DownloadAction.REMOVE -> OcStr.downloads_remove_book
    DownloadAction.RETRY -> OcStr.downloads_retry
  })

  // mine is part of the key because REMOVE and RETRY act on the rows captured in it, not on the
  // chapter list.
  val onClick =
    remember(action, controller, chapters, mine) {
      {
        when (action) {
          DownloadAction.ADD ->
            controller.startManual(chapters) {
              controller.addBook(chapters)
              // The room check runs after addBook has been called, and the no-space message is
              // said only when hasRoomForBook returns false.
              if (!controller.hasRoomForBook()) controller.say(OcStr.downloads_no_space)
            }
          // Removes only chapters that have rows; chapters never added are not passed.
          DownloadAction.REMOVE -> controller.remove(mine.map { it.item.id })
          // Retries each failed chapter separately and leaves queued or finished ones alone.
          DownloadAction.RETRY -> mine.filter { it.state == DownloadState.FAILED }.forEach { controller.retry(it.item.id) }
        }
      }
    }

  return BookDownloadModel(summary, text, label, action, onClick)
}

/**
 * Full-width bar for a whole book; it draws nothing when bookDownloadable rejects the chapter
 * list.
 */
@Composable
fun BookDownloadButton(
  chapters: List<PlayableItem>,
  ui: DownloadsUi,
  controller: DownloadsControls,
  modifier: Modifier = Modifier,
) {
  if (!bookDownloadable(chapters)) return

  val model = rememberBookDownloadModel(chapters, ui, controller)

  DownloadPlate(model.text, model.label, model.onClick, modifier.fillMaxWidth())
}

/**
 * Round glyph control for a whole book, sized to OcDimens.nowPrimary and sharing the same model
 * and tap handler as the bar.
 */
@Composable
fun BookDownloadIconButton(
  chapters: List<PlayableItem>,
  ui: DownloadsUi,
  controller: DownloadsControls,
  modifier: Modifier = Modifier,
) {
  if (!bookDownloadable(chapters)) return

  val model = rememberBookDownloadModel(chapters, ui, controller)

  val colors = MaterialTheme.colorScheme
  val summary = model.summary
  val active = summary.active > 0
  // Guards the empty case: a total of 0 gives 0f instead of dividing by zero. 3 done of 4 gives
  // 0.75.
  val progress = remember(summary) { { if (summary.total == 0) 0f else summary.done.toFloat() / summary.total } }

  Box(
    modifier =
      modifier
        .size(OcDimens.nowPrimary)
        .clip(CircleShape)
        .background(colors.surfaceContainerHigh)
        .ocClickable(model.label, Role.Button, model.onClick),
    contentAlignment = Alignment.Center,
  ) {
    // Checked in order: any active chapter shows the ring and stop glyph even if some have failed,
    // then a failure shows the alert, then a REMOVE action shows the check.
    when {
      active -> {
        CircularProgressIndicator(
          progress = progress,
          modifier = Modifier.size(OcDimens.nowPrimary - RING_INSET),
          color = colors.primary,
          strokeWidth = RING_STROKE,
          trackColor = colors.outlineVariant,
        )
        Icon(
          painter = ocIcon(OcIcon.stop),
          contentDescription = null,
          modifier = Modifier.size(OcDimens.icon),
          tint = colors.onSurfaceVariant,
        )
      }
      summary.failed > 0 ->
        Icon(
          painter = ocIcon(OcIcon.alert),
          contentDescription = null,
          modifier = Modifier.size(OcDimens.icon),
          tint = colors.error,
        )
      model.action == DownloadAction.REMOVE ->
        Icon(
          painter = ocIcon(OcIcon.check_filled),
          contentDescription = null,
          modifier = Modifier.size(OcDimens.icon),
          tint = colors.primary,
        )
      else ->
        Icon(
          painter = ocIcon(OcIcon.download),
          contentDescription = null,
          modifier = Modifier.size(OcDimens.icon),
          tint = colors.onSurfaceVariant,
        )
    }
  }
}

@Composable
fun BookDownloadStatus(
  chapters: List<PlayableItem>,
  ui: DownloadsUi,
  controller: DownloadsControls,
  modifier: Modifier = Modifier,
) {
  if (!bookDownloadable(chapters)) return

  val model = rememberBookDownloadModel(chapters, ui, controller)
  // Only shown while a chapter is active or has failed; an idle or finished book shows no status
  // line.
  if (model.summary.active == 0 && model.summary.failed == 0) return

  Text(
    model.text,
    modifier = modifier,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.labelMedium,
  )
}

/** A single-glyph download control for an item, for places without room for a bar. */
@Composable
fun DownloadIconButton(item: PlayableItem, ui: DownloadsUi, controller: DownloadsControls, modifier: Modifier = Modifier) {
  // Any refusal means there is no control to draw.
  if (downloadable(item) != null) return

  // percent here only picks the glyph; the progress ring below computes it again inside its
  // lambda.
  val row = ui.rowOf(item.id)
  val action = downloadAction(row)
  val percent = if (row != null) percentFor(ui, row) else null
  val glyph = downloadGlyph(row, percent)

  val colors = MaterialTheme.colorScheme
  val size = OcDimens.icon
  val label = ocString(downloadActionKey(action))

  val onClick =
    remember(action, controller, item) {
      {
        when (action) {
          DownloadAction.ADD ->
            controller.startManual(listOf(item)) {
              controller.addManual(item) { result ->
                feedback(result)?.let { controller.say(it) }
              }
            }
          DownloadAction.REMOVE -> controller.remove(listOf(item.id))
          DownloadAction.RETRY -> controller.retry(item.id)
        }
      }
    }

  // The spoken label names the action, not the state, since this control shows no words.
  Box(modifier.ocClickable(label, Role.Button, onClick), contentAlignment = Alignment.Center) {
    when (glyph) {
      // One glyph per state.
      DownloadGlyph.NONE ->
        Icon(painter = ocIcon(OcIcon.download), contentDescription = null, modifier = Modifier.size(size), tint = colors.onSurfaceVariant)

      DownloadGlyph.QUEUED -> // Indeterminate spinner while queued.
        CircularProgressIndicator(modifier = Modifier.size(size), color = colors.primary, strokeWidth = RING_STROKE)

      // Computes the fraction inside the lambda from percentFor, with 0 when there is no row; a
      // percent of 42 draws 0.42 of the ring.
      DownloadGlyph.PROGRESS ->
        CircularProgressIndicator(
          progress = { (row?.let { percentFor(ui, it) } ?: 0) / 100f },
          modifier = Modifier.size(size),
          color = colors.primary,
          strokeWidth = RING_STROKE,
          trackColor = colors.surfaceVariant,
        )

      DownloadGlyph.DONE ->
        Icon(painter = ocIcon(OcIcon.check_filled), contentDescription = null, modifier = Modifier.size(size), tint = colors.primary)

      DownloadGlyph.FAILED ->
        Icon(painter = ocIcon(OcIcon.alert), contentDescription = null, modifier = Modifier.size(size), tint = colors.error)
    }
  }
}
