/*
 * Shows a bottom sheet that explains location use before any request is made, with a title, an
 * optional body and two buttons. The caller decides what each choice does, because CONTINUE, NOT
 * NOW and dismissal each go straight to their own callback.
 */
package com.talsatix.app.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.search.SearchButton
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The explain-first sheet for location: a title, an explanation and two choices, CONTINUE and
 * NOT NOW.
 *
 * [body] is the explanation text; it defaults to the Nearby one.
 */
@Composable
fun LocationExplainSheet(
    onContinue: () -> Unit,
    onNotNow: () -> Unit,
    onDismiss: () -> Unit,
    body: OcStr? = OcStr.nearby_explain_body,
) {
  // Dismissing the sheet calls onDismiss, which is kept apart from onNotNow so the two can be
  // handled differently.
  OcBottomSheet(
      onDismissRequest = onDismiss,
      title = ocString(OcStr.nearby_explain_title),
  ) {
    // A single scrolling column sized to its content.
    Column(
        modifier =
            Modifier.verticalScroll(rememberScrollState()).padding(bottom = OcDimens.screenPadding),
    ) {
      // The same title string is given to OcBottomSheet and drawn again here as titleLarge text.
      Text(
          ocString(OcStr.nearby_explain_title),
          style = MaterialTheme.typography.titleLarge,
          color = MaterialTheme.colorScheme.onBackground,
          modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
      )
      Spacer(Modifier.height(OcDimens.smallGap))
      // Passing null for body drops the explanation but keeps both spacers, so the buttons sit
      // smallGap plus gap below the title.
      if (body != null) Text(
          ocString(body),
          style = MaterialTheme.typography.bodyLarge,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          modifier = Modifier.padding(horizontal = OcDimens.screenPadding),
      )
      Spacer(Modifier.height(OcDimens.gap))
      // The ocTestId tags let tests find each button by these ids.
      SearchButton(
          ocString(OcStr.nearby_explain_continue),
          onContinue,
          primary = true,
          modifier = Modifier.ocTestId("nearby.explain.continue"),
      )
      SearchButton(
          ocString(OcStr.nearby_explain_not_now),
          onNotNow,
          modifier = Modifier.ocTestId("nearby.explain.notnow"),
      )
    }
  }
}
