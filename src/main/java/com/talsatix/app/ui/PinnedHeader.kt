package com.talsatix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId

/**
 * One pinned, opaque region at the top of a library page. Title and inline action/filter rows are
 * ordinary `content` inside the SAME surface. The hairline below is always laid out and tinted
 * with `background` until the page scrolls. Top and bottom padding of the content is
 * [OcDimens.smallGap].
 */
@Composable
fun PinnedHeader(
    scrolled: Boolean,
    testId: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // The outer background keeps the whole pinned width opaque over content scrolling beneath.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.background)
                // TalkBack swipe/focus order treats this region as one unit.
                .semantics { isTraversalGroup = true }
                .ocTestId(testId),
    ) {
        // Padding sits on this inner column only, so the hairline below stays flush with the
        // header's bottom edge instead of being inset by SmallGap.
        Column(
            modifier =
                Modifier.padding(
                    top = OcDimens.smallGap,
                    bottom = OcDimens.smallGap,
                ),
            content = content,
        )
        // Reserved hairline: always laid out, with a tint that only appears once the page scrolls.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(OcDimens.hairline)
                    .background(
                        if (scrolled) {
                            colors.outlineVariant
                        } else {
                            // Same colour as the surface, so the hairline is invisible yet keeps
                            // its height; toggling `scrolled` never changes header height or
                            // shifts the page.
                            colors.background
                        },
                    ),
        )
    }
}
