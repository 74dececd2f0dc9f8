/*
 * Shows a bottom sheet that tracks the posting of photos one at a time and lets the user cancel. A
 * null state means nothing is posted, so the sheet is not shown. Dismissing the sheet and pressing
 * cancel both call the same onCancel callback.
 */
package com.talsatix.app.web

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
fun PostPhotoSheet(
  state: PostPhotoUi?,
  onCancel: () -> Unit,
) {
  // Returning early leaves the sheet out of composition, so clearing the state closes it.
  if (state == null) return
  // Swiping the sheet away counts as a cancel, not just a hide.
  OcBottomSheet(onDismissRequest = onCancel, title = ocString(OcStr.post_photos_title)) {
    Column(
      modifier = Modifier.padding(bottom = OcDimens.screenPadding).ocTestId("web.photos"),
    ) {
      // The heading semantics let screen readers jump to this title.
      Text(
        ocString(OcStr.post_photos_title),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onBackground,
        modifier =
          Modifier
            .padding(horizontal = OcDimens.screenPadding)
            .semantics { heading() },
      )
      Spacer(Modifier.height(OcDimens.smallGap))
      // The index and total are passed in this order, which must match the order of the format
      // arguments in the string.
      Text(
        ocString(OcStr.post_photos_progress, state.index, state.total),
        style = MaterialTheme.typography.bodyLarge,
        color = MaterialTheme.colorScheme.onBackground,
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
      )
      Spacer(Modifier.height(OcDimens.gap))
      // For example, index 3 of 5 gives 2/5 = 0.4. An index of 0 is clamped to 0, and a total of 0
      // becomes a divisor of 1, so the bar shows empty instead of NaN.
      LinearProgressIndicator(
        // Share of photos already finished; index is 1-based for the one in progress.
        progress = { (state.index - 1).coerceAtLeast(0).toFloat() / state.total.coerceAtLeast(1) },
        modifier =
          Modifier
            .padding(horizontal = OcDimens.screenPadding)
            .fillMaxWidth()
            .height(4.dp),
      )
      Spacer(Modifier.height(OcDimens.gap))
      SearchButton(
        text = ocString(OcStr.post_photos_cancel),
        onClick = onCancel,
        modifier = Modifier.ocTestId("web.photos.cancel"),
      )
    }
  }
}
